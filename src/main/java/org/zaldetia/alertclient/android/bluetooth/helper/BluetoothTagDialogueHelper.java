/*
 * Runs a background worker thread that takes Bluetooth requests from the selected accessory one at
 * a time and executes each against the helper's GATT connection. It also passes ping and
 * initialise calls through to that accessory. startQueue stops any earlier worker before starting
 * a new one. The worker and stopQueueProcessing share the queueRequired flag and use runQueue as
 * the wait/notify monitor. An idle worker sleeps until notifyQueue is called or five minutes pass,
 * and it ends itself once no accessory is set.
 */
package org.zaldetia.alertclient.android.bluetooth.helper;

import android.content.Context;

import java.util.Vector;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.bluetooth.BluetoothTaskHelper;
import org.zaldetia.alertclient.android.bluetooth.IBluetoothTagHelper;
import org.zaldetia.alertclient.android.bluetooth.devices.BluetoothAccessoryNotSetException;
import org.zaldetia.alertclient.android.bluetooth.request.BluetoothRequest;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.screen.bluetoothtag.IBluetoothTagScreenListener;

public class BluetoothTagDialogueHelper extends BluetoothTaskHelper {
	
	private Vector<Long> buttonPresses = new Vector<>();
	private final int BUTTON_PRESS_PERIOD = 2000;
	private final int SOS_BUTTON_COUNT = 3;
	// The minimum time (msec) before a user can cause another SOS on the Alert
	private final int MIN_SOS_FREQUENCY = 10000;
	private long lastSos;
	
	private Thread tQueue;
	private boolean queueRequired;
	private final Runnable runQueue;
	private final Object queueLock;
	
	private final int MAX_KEY_NOTIFICATION_RETRIES = 0;
	private int simpleKeyNotificationRetries;

	public BluetoothTagDialogueHelper(IBluetoothTagHelper bluetoothHelper, IBluetoothTagScreenListener screenListener, IClientListener clientListener, Context context) {
		super(bluetoothHelper, screenListener, clientListener, context);
		// The Runnable is built once here and reused by every worker thread that startQueue
		// creates, so its identity is the monitor that notifyQueue signals.
		runQueue = initialiseQueue();
		queueLock = new Object();
	}
	
	public void pingTag() {
		Logger.info("Ping tag");
		
		try {
			// When no accessory is set, the exception is swallowed and the ping does nothing.
			bluetoothHelper.bluetoothAccessory().pingTag();
		}
		catch (BluetoothAccessoryNotSetException e) {
			
		}
	}
	
	public boolean allowPingTag() {
		Logger.trace("Check if find tag is allowed");
		boolean result;
		
		// Ping is allowed only while CONNECTED and only if the accessory reports support; a
		// missing accessory counts as unsupported.
		switch (bluetoothHelper.getConnState()) {
			case CONNECTED:
				try {
					result = bluetoothHelper.bluetoothAccessory().isPingSupported();
				}
				catch (BluetoothAccessoryNotSetException e) {
					result = false;
				}
				break;
			default:
				result = false;
		}
		
		return result;
	}
	
	/**
	 * Initialise the request queue Runnable
	 */
	private Runnable initialiseQueue() {
		return new Runnable() {

			@Override
			public void run() {
				BluetoothRequest request;
				
				// The flag is read again on each pass, so clearing it in stopQueueProcessing ends
				// the loop after the current request or wait.
				while (queueRequired) {
					try {
						// Wait if no Bluetooth requests to process
						request = bluetoothHelper.bluetoothAccessory().nextBluetoothRequest();
						// A null request means the queue is empty; the thread waits up to 300000
						// ms (five minutes) or until notifyQueue wakes it, then polls again.
						if (request == null) {
							synchronized (runQueue) {
								try {
									runQueue.wait(300000);
								}
								catch (InterruptedException e) {
									
								}
							}

						}
						else {
							request.executeRequest(bluetoothHelper.bluetoothGatt());
							
							try {
								// A one second pause after each request spaces out consecutive
								// GATT operations.
								Thread.sleep(1000);
							}
							catch (InterruptedException e) {
								
							}
						}
					}
					catch (BluetoothAccessoryNotSetException e) {
						// Without an accessory there is nothing to poll, so the worker turns
						// processing off and leaves the loop.
						stopQueueProcessing();
						break;
					}
					catch (Exception e) {
						Logger.error("Error processing BT queue", e);
						try {
							// Any other failure is logged and followed by a five second back-off;
							// the loop keeps running.
							Thread.sleep(5000);
						}
						catch (InterruptedException e1) {
							
						}
					}
				}
			}
			
		};
	}
	
	private void stopQueueProcessing() {
		Logger.info("Stop BT queue processing");
		// The flag is cleared before notifying so that a waiting worker wakes and sees false, then
		// the join waits up to 60 s for it to finish.
		queueRequired = false;
		notifyQueue();
		if (tQueue != null) {
			try {
				tQueue.join(60000);
			}
			catch (InterruptedException e) {
				
			}
			
			tQueue = null;
		}
	}
	
	public void notifyQueue() {
		synchronized (runQueue) {
			runQueue.notify();	
		}
	}
	
	/**
	 * Start the queue to process any requests
	 */
	public void startQueue() {
		// Stopping first means each call to startQueue leaves a single worker created by this
		// helper running.
		stopQueueProcessing();
		
		queueRequired = true;
		
		Logger.info("Starting BT request queue processing");
		
		tQueue = new Thread(runQueue, "BT Request Queue");
		tQueue.start();
	}
	
	/**
	 * Initialise the tag
	 */
	public void initialise() {
		try {
			// Initialisation is skipped silently when no accessory is set.
			bluetoothHelper.bluetoothAccessory().initialise();
		}
		catch (BluetoothAccessoryNotSetException e) {
			
		}
	}

}
