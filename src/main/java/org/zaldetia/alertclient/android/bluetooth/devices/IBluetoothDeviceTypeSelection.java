/*
 * Callbacks for choosing an accessory type from a list: supplies the choices, then reports either
 * a selection or a cancellation.
 */
package org.zaldetia.alertclient.android.bluetooth.devices;

import java.util.Vector;

public interface IBluetoothDeviceTypeSelection {
	Vector<BluetoothAccessory> getBluetoothAccessories();
	void deviceTypeSelected(BluetoothAccessory accessory);
	void deviceTypeCancelled();
}
