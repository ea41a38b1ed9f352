package org.zaldetia.alertclient.android.bluetooth.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * This abstract class is used to define and run requests with a bluetooth device
 *
 */
public abstract class BluetoothRequest {

	/** The bluetooth service to call */
	private UUID btService;
	/** The bluetooth characteristic to call */
	private UUID btCharacteristic;
	/** The UUID of the descriptor */
	private UUID btDescriptor; 

	/** Allows caller to be notified of the completion/failure of the request */
	private IBluetoothRequestListener requestListener;

	/**
	 * Completion flag set by callers through setRequestCompleted; nothing in this class sets it.
	 */
	private boolean requestCompleted;
	/**
	 * Zero means not yet started; otherwise a System.currentTimeMillis() timestamp.
	 */
	private long requestStarted;

	/**
	 * Constructor
	 * 
	 * @param listener Allows caller to be notified of the completion/failure of the request
	 * @param service The bluetooth service to call
	 * @param characteristic The bluetooth characteristic to call
	 * @param descriptor The UUID of the descriptor
	 */
	public BluetoothRequest(IBluetoothRequestListener listener, UUID service, UUID characteristic, UUID descriptor) {
		requestListener = listener;
		setBtService(service);
		setBtCharacteristic(characteristic);
		setBtDescriptor(descriptor);
	}
	/**
	 * Used to execute the specific type of request
	 * 
	 * @param bluetoothGatt The bluetooth GATT client
	 */
	public abstract void executeRequest(BluetoothGatt bluetoothGatt);
	/**
	 * Falls back to a listener that does nothing when none was given, so subclasses can call it
	 * without null checks. The fallback is kept for later calls.
	 */
	protected IBluetoothRequestListener requestListener() {
		if (requestListener == null) {
			requestListener = new IBluetoothRequestListener() {
				@Override
				public void responseReceived(BluetoothRequest request, BluetoothGattCharacteristic characteristic, int status) { }
				@Override
				public void requestSucceeded(BluetoothRequest request) { }
				@Override
				public void requestFailed(BluetoothRequest request) { }
				@Override
				public void requestStarted(BluetoothRequest request) { }
			};
		}
		return requestListener;
	}

	// GETTERS/SETTERS
	/** The bluetooth service to call */
	public UUID getBtService() { return btService; }
	/** The bluetooth characteristic to call */
	public UUID getBtCharacteristic() { return btCharacteristic; }
	/** The UUID of the descriptor */
	public UUID getBtDescriptor() { return btDescriptor; }
	/**
	 * Set the bluetooth service to call
	 * @param btService the btService to set
	 */
	public void setBtService(UUID btService) {
		this.btService = btService;
	}
	/**
	 * Set the bluetooth characteristic to call
	 * @param btCharacteristic the btCharacteristic to set
	 */
	public void setBtCharacteristic(UUID btCharacteristic) {
		this.btCharacteristic = btCharacteristic;
	}
	/**
	 * Set the UUID of the descriptor
	 * @param btDescriptor the btDescriptor to set
	 */
	public void setBtDescriptor(UUID btDescriptor) {
		this.btDescriptor = btDescriptor;
	}
	public void setRequestCompleted(boolean requestCompleted) { this.requestCompleted = requestCompleted; }
	public boolean isRequestCompleted() { return requestCompleted; }

	/**
	 * Relies on currentTimeMillis being positive, so any call to setRequestStarted counts as
	 * started.
	 */
	public boolean hasRequestStarted() { return requestStarted > 0; }
	public void setRequestStarted() { requestStarted = System.currentTimeMillis(); }
	public long getRequestStarted() { return requestStarted; }
}
