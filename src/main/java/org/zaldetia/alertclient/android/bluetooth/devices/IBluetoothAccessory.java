package org.zaldetia.alertclient.android.bluetooth.devices;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import org.zaldetia.alertclient.android.bluetooth.request.BluetoothRequest;

/**
 * Operations every Bluetooth accessory offers: connection flag, request queue, simple key
 * identifiers and the device specific dialogue (initialise, ping, messages, key events).
 */
public interface IBluetoothAccessory {

	/** Sets whether the accessory is connected (starts or stops the battery checks) */
	void setConnected(boolean connected);

	/** Removes every queued request */
	void clearRequestQueue();

	/** Adds a request to the end of the queue */
	void addBluetoothRequest(BluetoothRequest request);

	/** Removes and returns the head of the queue, or null when the queue is empty */
	BluetoothRequest removeBluetoothRequest();

	/** Stops the periodic battery check */
	void cancelBatteryCheck();

	UUID getSimpleKeyService();

	UUID getSimpleKeyCharacteristic();

	UUID getSimpleKeyDescriptor();

	/** True when the device name is accepted for this accessory type */
	boolean isDeviceNameMatch(String deviceName);

	/** Queues the initial requests and starts the request queue */
	void initialise();

	/** Makes the tag signal itself, when supported */
	void pingTag();

	/** Passes an alert status message to the accessory */
	void bluetoothMessage(String title, String message);

	/** Decodes a key notification, or returns null when it is not one */
	BluetoothSimpleKeyEvent getSimpleKeyEvent(BluetoothGattCharacteristic characteristic);
}
