package org.zaldetia.alertclient.android.bluetooth.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import org.zaldetia.alertclient.android.logger.Logger;

/**
 * This class is used when requesting the value of a bluetooth characteristic.
 */
public class BluetoothRequestRead extends BluetoothRequest { 
	
	/**
	 * Constructor
	 * 
	 * @param listener Allows caller to be notified of the completion/failure of the request
	 * @param service The bluetooth service to call
	 * @param characteristic The bluetooth characteristic to call
	 */
	public BluetoothRequestRead(IBluetoothRequestListener listener, UUID service, UUID characteristic) {
		super(listener,service,characteristic,null); 
	}

	/**
	 * This method request the value of the characteristic.
	 * @see #setBtService
	 * @see #setBtCharacteristic
	 */
	@Override
	public void executeRequest(BluetoothGatt bluetoothGatt) {
		try { 
			// A null gatt is turned into the same failure path as a missing service or
			// characteristic.
			if (bluetoothGatt != null) {
				requestListener().requestStarted(this);
				Logger.debug("Request read characteristic", "btService", getBtService(), "btCharacteristic", getBtCharacteristic());
				// Retrieve the necessary BluetoothGattService object from the UUID
				BluetoothGattService btService = bluetoothGatt.getService(getBtService());
				if (btService == null) {
					throw new BluetoothRequestListenerException("Null service");
				}
				// Retrieve the necessary BluetoothGattCharacteristic object from the UUID
				BluetoothGattCharacteristic btCharacteristic = btService.getCharacteristic(getBtCharacteristic());
				if (btCharacteristic == null) {
					throw new BluetoothRequestListenerException("Null characteristic");
				}
				// Call the read the value of the necessary BluetoothGattCharacteristic
				if (!bluetoothGatt.readCharacteristic(btCharacteristic)) {
					throw new BluetoothRequestListenerException("Failure to read characteristic");
				}
			} else {
				throw new BluetoothRequestListenerException("Request read characteristic failed: bluetoothGatt is null");
			}
		} catch (BluetoothRequestListenerException e) {
			Logger.error("Request read characteristic FAILED", e);
			requestListener().requestFailed(this);
		} catch (Exception e) {
			// For all other errors, say we failed
			Logger.error("[BTD] Error reading characteristic", e);
			requestListener().requestFailed(this);
		}
	}
	
}
