package org.zaldetia.alertclient.android.bluetooth.misc;

/**
 * 
 * <p>Represents the state of a {@link BluetoothTagConnection}.</p>
 * 
 */
public enum BluetoothTagConnectionState {
	/** The mobile Bluetooth adapter is switched off */
	BLUETOOTH_OFF("Bluetooth Off"),
	/** BLE not supported on the mobile device */
	UNSUPPORTED_DEVICE("Unsupported Device"),
	/** Tag is not paired with the mobile device */
	NOT_PAIRED("Not Paired"),
	/** Tag is not connected */
	DISCONNECTED("Disconnected"),
	/** The connection is being disconnected */
	DISCONNECTING("Disconnecting"),
	/** Waiting for the tag to start advertising */
	SCANNING("Scanning"),
	/** Waiting for the connection to be made */
	CONNECTING("Connecting"),
	/** Error whilst connecting */
	CONNECT_ERROR("Connect Error"),
	/** Connected to a tag but discovering its services and characteristics */
	DISCOVERING("Discovering"),
	/** All service discovered and tag configured */
	INITIALISING("Initialising"),
	/** CONNECTED TO THE TAG! */
	CONNECTED("Connected");
	
	/**
	 * Human-readable label returned by toString, so logs and any UI showing the state print this
	 * text rather than the constant name.
	 */
	String label;
	private BluetoothTagConnectionState(String label) {
		this.label = label;
	}
	/**
	 * Overrides the enum default, so code that needs the constant name must use name(), not
	 * toString().
	 */
	public String toString() {
		return label;
	}
}
