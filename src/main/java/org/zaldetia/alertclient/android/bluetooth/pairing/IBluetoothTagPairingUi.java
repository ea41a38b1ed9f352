package org.zaldetia.alertclient.android.bluetooth.pairing;

import android.bluetooth.BluetoothDevice;

/**
 * <p>Allows callers to be notified about changes of the user selected bluetooth device as well
 * as which settings should be used for pairing
 */
public interface IBluetoothTagPairingUi {
	/** Called when the search for devices starts */
	void scanStarted();
	/**
	 * Called when a nearby device is found during the search
	 * 
	 * @param device The newly detected device
	 */
	void deviceFound(BluetoothDevice device);
	/** Returns the number of devices found so far */
	int deviceCount();
	/** Called when the device search ends */
	void scanComplete();
}
