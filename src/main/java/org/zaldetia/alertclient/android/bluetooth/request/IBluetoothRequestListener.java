package org.zaldetia.alertclient.android.bluetooth.request;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Callbacks a request uses to report progress; BluetoothRequest substitutes a listener that does
 * nothing when none is supplied.
 */
public interface IBluetoothRequestListener {
	/** This method is called when a response to a request
	 * has been received **/
	void responseReceived(BluetoothRequest request, BluetoothGattCharacteristic characteristic, int status);
	/** This method is called when a request has
	 * been started **/
	void requestStarted(BluetoothRequest request);
	/** This method is called when a request has
	 * been successfully completed **/
	void requestSucceeded(BluetoothRequest request);
	/** This method is called when a request has
	 * failed to complete **/
	void requestFailed(BluetoothRequest request);
}
