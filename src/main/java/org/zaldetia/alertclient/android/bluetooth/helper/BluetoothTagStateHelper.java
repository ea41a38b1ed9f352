/*
 * Watches adapter state broadcasts and can turn the Bluetooth adapter off and on, including a
 * toggle that cycles it off then on and then runs a follow-up step. toggleBluetooth sets a shared
 * flag and a pending state, then disables the adapter, or enables it if it is already off. The
 * receiver re-enables the adapter on STATE_OFF while the flag is set. On STATE_ON it clears the
 * flag, refreshes the connection state and runs the pending step through handleActionAfterToggle.
 * Without a toggle, STATE_ON refreshes the state and reconnects.
 */
package org.zaldetia.alertclient.android.bluetooth.helper;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Timer;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.bluetooth.BluetoothTaskHelper;
import org.zaldetia.alertclient.android.bluetooth.IBluetoothTagHelper;
import org.zaldetia.alertclient.android.bluetooth.misc.BluetoothTagConnectionState;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.screen.bluetoothtag.IBluetoothTagScreenListener;

public class BluetoothTagStateHelper extends BluetoothTaskHelper {
	
	// Whether Bluetooth is currently being toggled off and on
	private boolean toggleBluetooth;
	/**
	 * Pending step for after a toggle; handleActionAfterToggle always clears it.
	 */
	private BluetoothTagConnectionState connStateAfterToggle;
	private Timer timerToggle;


	public BluetoothTagStateHelper(IBluetoothTagHelper bluetoothHelper, IBluetoothTagScreenListener screenListener, IClientListener clientListener, Context context) {
		super(bluetoothHelper, screenListener, clientListener, context);
		initialiseBluetoothStateMonitor();
	}
	
	/**
	 * This method will cause the Bluetooth to be toggled off then on, and will perform the specified actions when the Bluetooth is enabled again
	 * @param connStateAfterToggle The action to perform on enabling Bluetooth
	 */
	public void toggleBluetooth(BluetoothTagConnectionState connStateAfterToggle) {
		Logger.debug("Toggling Bluetooth adaptor off and on");
		
		// The flag and pending state are set before the adapter is disabled, so the STATE_OFF
		// broadcast sees them.
		toggleBluetooth = true;
		this.connStateAfterToggle = connStateAfterToggle;

		// If the adapter is already off, only the turn-on half runs, and the STATE_ON broadcast
		// completes the toggle.
		if (bluetoothHelper.bluetoothAdapter().isEnabled()) {
			// Turn off Bluetooth
			turnBluetoothOff();
		}
		else {
			// Turn on Bluetooth
			turnBluetoothOn();
		}
		
	}
	
	public void turnBluetoothOff() {
		Logger.info("Turning off Bluetooth");
		
		// The checks run in this order: no adapter, already off, then the result of disable().
		// Here true means shutdown began, and the STATE_OFF broadcast confirms it.
		if (bluetoothHelper.bluetoothAdapter() == null) {
			Logger.error("Bluetooth could not be disabled. bluetoothAdapter is null");
		}
		else if (!bluetoothHelper.bluetoothAdapter().isEnabled()) {
			Logger.error("Bluetooth was not disabled. Already disabled");
		}
		else if (bluetoothHelper.bluetoothAdapter().disable()) {
			Logger.debug("Bluetooth adaptor turned off");
		}
		else {
			Logger.warn("Failed to turn off Bluetooth adaptor. Unknown reason.");
		}
	}
	
	public void turnBluetoothOn() {
		Logger.info("Turning on Bluetooth");
		
		// Mirrors turnBluetoothOff: no adapter, already on, then the result of enable().
		// Completion arrives as a STATE_ON broadcast.
		if (bluetoothHelper.bluetoothAdapter() == null) {
			Logger.error("Bluetooth could not be enabled. bluetoothAdapter is null");
		}
		else if (bluetoothHelper.bluetoothAdapter().isEnabled()) {
			Logger.error("Bluetooth was not enabled. Already enabled");
		}
		else if (bluetoothHelper.bluetoothAdapter().enable()) {
			Logger.debug("Bluetooth adaptor turned on");
		}
		else {
			Logger.warn("Failed to turn on Bluetooth adaptor. Unknown reason.");
		}
	}
	
	private void initialiseBluetoothStateMonitor() {
		Logger.info("Initialising Bluetooth state receiver");
		
		context.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.trace("Received broadcast", "action", (intent != null ? intent.getAction() : "null"));
				
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
					// A missing extra gives BluetoothAdapter.ERROR, which matches no case and is
					// ignored.
					final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					switch (state) {
					case BluetoothAdapter.STATE_OFF:
						// Bluetooth is off
						Logger.debug("Bluetooth is off");
						bluetoothHelper.updateConnectionState(BluetoothTagConnectionState.BLUETOOTH_OFF);
						// Turn it back on if it is being toggled
						if (toggleBluetooth) {
							turnBluetoothOn();
						}
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						Logger.debug("Turning Bluetooth off...");
						break;
					case BluetoothAdapter.STATE_ON:
						Logger.debug("Bluetooth is on");
						if (toggleBluetooth) {
							// The flag is cleared before the follow-up runs, so a later STATE_ON
							// takes the normal reconnect path.
							toggleBluetooth = false;
							bluetoothHelper.updateConnectionState();
							if (connStateAfterToggle != null) {
								handleActionAfterToggle(connStateAfterToggle);
							}
						}
						else {
							// Try and connect to device
							bluetoothHelper.updateConnectionState();
							bluetoothHelper.connect();
						}
						
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						Logger.debug("Turning Bluetooth on...");
						break;
					}
				}
			}
			
		}, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}
	
	/**
	 * Handle an action to perform once Bluetooth has been toggled
	 * @param state The action (BluetoothState) to perform after Bluetooth has been toggled
	 */
	private boolean handleActionAfterToggle(BluetoothTagConnectionState state) {
		Logger.debug("Handle action after Bluetooth toggle", "state", state);
		// The result is true for CONNECTING and SCANNING, and false for any other state, which
		// does nothing.
		boolean result = true;
		
		try {
			switch (state) {
			// Connection type states
			case CONNECTING:
				bluetoothHelper.connect();
				break;
			// Pairing type states
			case SCANNING:
				bluetoothHelper.startScanning();
				break;
			default:
				result = false;
			}
		}
		finally {
			// Clearing the pending state in finally means an exception from connect or
			// startScanning still leaves no step to run after the next toggle.
			connStateAfterToggle = null;
		}
		
		return result;
	}

}
