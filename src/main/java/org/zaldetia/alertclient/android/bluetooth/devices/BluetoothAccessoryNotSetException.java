package org.zaldetia.alertclient.android.bluetooth.devices;

/**
 * Thrown when the Bluetooth accessory is asked for before an accessory type has been chosen.
 */
public class BluetoothAccessoryNotSetException extends Exception {
	/**
	 * Changing this breaks deserialising instances stored with the old value.
	 */
	private static final long serialVersionUID = 1L;

	public BluetoothAccessoryNotSetException() {
		super("Bluetooth accessory not set");
	}
}
