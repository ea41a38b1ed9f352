package org.zaldetia.alertclient.android.bluetooth.devices;

/**
 * Marker interface with no methods.
 */
public interface IBluetoothAccessory {
}
