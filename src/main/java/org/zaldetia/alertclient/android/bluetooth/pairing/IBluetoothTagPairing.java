package org.zaldetia.alertclient.android.bluetooth.pairing;

import android.bluetooth.BluetoothDevice;

/**
 * <p>Allows callers to be notified about changes of the user selected bluetooth device
 */
public interface IBluetoothTagPairing {
	/** Called when the user cancels the pairing */
	void pairingDeviceCancelled();
	/**
	 * Called when the user chooses to pair with a device
	 * 
	 * @param device The paired device
	 */
	void pairingDeviceSelected(BluetoothDevice device);
}
