package org.zaldetia.alertclient.android.bluetooth.request;

/**
 * This exception is thrown in situations where something goes wrong during a bluetooth request
 */
public class BluetoothRequestListenerException extends Exception {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor
	 * @param message The message to describe this type of exception
	 * @param e The previous exception to rethrow
	 */
	public BluetoothRequestListenerException(String message, Throwable e) {
		// Keeps the cause so the logged stack trace shows the underlying failure.
		super(message,e);
	}
	
	/**
	 * Constructor
	 * @param message The message to describe this type of exception
	 */
	public BluetoothRequestListenerException(String message) {
		super(message);
	}

}
