/*
 * Uses the names and parameters of the matching methods on Android's BluetoothGattCallback, so an
 * object can receive characteristic, descriptor, MTU, RSSI and reliable-write results. Status
 * arguments carry the outcome of a requested GATT operation; onCharacteristicChanged has no status
 * because it reports a notification from the device rather than a request's result.
 */
package org.zaldetia.alertclient.android.bluetooth.devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface IBluetoothGattCallback {
	void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

	void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

	void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

	void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

	void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

	void onMtuChanged(BluetoothGatt gatt, int mtu, int status);

	void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

	void onReliableWriteCompleted(BluetoothGatt gatt, int status);
}
