package org.zaldetia.alertclient.android.bluetooth.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import org.zaldetia.alertclient.android.logger.Logger;

/**
 * This class is used when requesting for notification messages to be sent by a bluetooth device
 */
public class BluetoothRequestNotification extends BluetoothRequest {

	/** Should the request enable or disable the notifications */
	private boolean enable;
	
	/**
	 * Constructor
	 * 
	 * @param listener Allows caller to be notified of the completion/failure of the request
	 * @param service The bluetooth service to call
	 * @param characteristic The bluetooth characteristic to call
	 * @param descriptor The UUID of the descriptor
	 * @param enable Should the request enable or disable the notifications
	 */
	public BluetoothRequestNotification(IBluetoothRequestListener listener, UUID service, UUID characteristic, UUID descriptor, boolean enable) {
		super(listener,service,characteristic,descriptor);
		this.enable = enable;
	}

	/**
	 * This method enabled or disables notifications (depending on what was value of the enable parameter from the 
	 * constructor.
	 * @see #setBtService
	 * @see #setBtCharacteristic
	 */
	@Override
	public void executeRequest(BluetoothGatt bluetoothGatt) {
		// Every failure, expected or not, ends in requestFailed, so the listener always hears
		// success or failure and no exception escapes.
		try {
			if (bluetoothGatt == null) { 
				throw new BluetoothRequestListenerException("Request notification failed: bluetoothGatt is null");
			}

			// Started is reported only after the gatt null check, so a null gatt gives
			// requestFailed without a prior requestStarted.
			requestListener().requestStarted(this);
			
			Logger.debug("[BTD] Request notification", "btService", getBtService(), "btCharacteristic",
					getBtCharacteristic(), "btDescriptor", getBtDescriptor(), "enable", enable);
			BluetoothGattService btService = bluetoothGatt.getService(getBtService());
			if (btService == null) {
				throw new BluetoothRequestListenerException("Null service");
			}
			BluetoothGattCharacteristic btCharacteristic = btService.getCharacteristic(getBtCharacteristic());
			if (btCharacteristic == null) {
				throw new BluetoothRequestListenerException("Null characteristic");
			}
			// Enabling notification locally is not enough for the device to send; the descriptor
			// write below tells the remote side.
			if (!bluetoothGatt.setCharacteristicNotification(btCharacteristic, enable)) {
				throw new BluetoothRequestListenerException("Failure to set characteristic notification");
			}
			
			// Without a descriptor UUID only the local notification flag is changed.
			if (getBtDescriptor() != null) {
				BluetoothGattDescriptor descriptor = btCharacteristic.getDescriptor(getBtDescriptor());
				if (descriptor == null) {
					throw new BluetoothRequestListenerException("Null descriptor");
				}
				if(!descriptor.setValue(
						enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
					throw new BluetoothRequestListenerException("Failure to set descriptor notification");
				}
				// Success here means only that the write was queued; the device's reply arrives
				// later through the GATT callback.
				if(!bluetoothGatt.writeDescriptor(descriptor)) {
					throw new BluetoothRequestListenerException("Failure to set write descriptor value");
				}
			}

			requestListener().requestSucceeded(this);
		} catch (BluetoothRequestListenerException e) {
			Logger.error("Request notification FAILED", e);
			requestListener().requestFailed(this);
		} catch (Exception e) {
			// For all other errors, say we failed
			Logger.error("[BTD] Error requesting notification", e);
			requestListener().requestFailed(this);
		}
	}
}
