package org.zaldetia.alertclient.android.bluetooth.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.misc.GeneralUtils;

/**
 * This class is used when requesting that a value be set for a bluetooth characteristic.
 */
public class BluetoothRequestWrite extends BluetoothRequest {

	/** The time to wait before making the request */
	private long wait;
	/** The value passed to the characteristic */
	private byte[] value;

	/**
	 * Constructor
	 * 
	 * @param listener Allows caller to be notified of the completion/failure of the request
	 * @param service The bluetooth service to call
	 * @param characteristic The bluetooth characteristic to call
	 * @param wait The time to wait before making the request
	 * @param value The value passed to the characteristic
	 */
	public BluetoothRequestWrite(IBluetoothRequestListener listener,
			UUID service, UUID characteristic, long wait, byte[] value) {
		super(listener, service, characteristic, null);
		this.wait = wait;
		this.value = value;
	}
	/**
	 * This method sets the value of the characteristic.
	 * @see #setBtService
	 * @see #setBtCharacteristic
	 */
	@Override
	public void executeRequest(final BluetoothGatt bluetoothGatt) {
		// Zero or negative wait writes on the calling thread; otherwise a new thread sleeps first
		// so the caller is not blocked.
		if (wait <= 0) {
			executeRequestNow(bluetoothGatt);
		} else {
			new Thread(new Runnable() {
				@Override public void run() {
					Logger.trace("Wait", "wait", wait);
					GeneralUtils.sleep(wait);
					// Runs on the background thread, so listener callbacks for delayed writes
					// arrive off the calling thread.
					executeRequestNow(bluetoothGatt);
				}
			}).start();
		}
	}

	private void executeRequestNow(BluetoothGatt bluetoothGatt) {
		try {
			if (bluetoothGatt != null) {
				requestListener().requestStarted(this);
				Logger.trace("Request write characteristic", "btService", getBtService(), "btCharacteristic", getBtCharacteristic(), "value", value, "wait", wait);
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
				Logger.debug(String.format("[BTD] char: prop:%d perm:%d writtype:%d", btCharacteristic.getProperties(),
						btCharacteristic.getPermissions(), btCharacteristic.getWriteType()));
				// Update the local BluetoothGattCharacteristic object
				btCharacteristic.setValue(value);
				// Call the write BluetoothGattCharcteristic method
				if (!bluetoothGatt.writeCharacteristic(btCharacteristic)) {
					throw new BluetoothRequestListenerException("Failure to write characteristic");
				}
			} else {
				throw new BluetoothRequestListenerException("Request read characteristic failed: bluetoothGatt is null");
			}
		} catch (BluetoothRequestListenerException e) {
			Logger.error("Request write characteristic FAILED", e);
			requestListener().requestFailed(this);
		} catch (Exception e) {
			// For all other errors, say we failed
			Logger.error("[BTD] Error writing characteristic", e);
			requestListener().requestFailed(this);
		}
	}

}
