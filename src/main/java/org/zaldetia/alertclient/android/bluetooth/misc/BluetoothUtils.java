package org.zaldetia.alertclient.android.bluetooth.misc;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

/**
 * Bluetooth helpers for logging and display.
 */
public final class BluetoothUtils {

	/** GATT_ERROR, the generic status many stacks report; it has no public constant */
	private static final int GATT_ERROR = 133;

	/**
	 * Static helpers only; never instantiated.
	 */
	private BluetoothUtils() {
	}

	/**
	 * Names a GATT status code, e.g. "GATT_SUCCESS(0)"; unknown codes give "UNKNOWN(n)".
	 */
	public static String statusToString(int gattStatus) {
		String name;

		switch (gattStatus) {
		case BluetoothGatt.GATT_SUCCESS:
			name = "GATT_SUCCESS";
			break;
		case BluetoothGatt.GATT_READ_NOT_PERMITTED:
			name = "GATT_READ_NOT_PERMITTED";
			break;
		case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
			name = "GATT_WRITE_NOT_PERMITTED";
			break;
		case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
			name = "GATT_INSUFFICIENT_AUTHENTICATION";
			break;
		case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
			name = "GATT_REQUEST_NOT_SUPPORTED";
			break;
		case BluetoothGatt.GATT_INVALID_OFFSET:
			name = "GATT_INVALID_OFFSET";
			break;
		case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
			name = "GATT_INVALID_ATTRIBUTE_LENGTH";
			break;
		case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
			name = "GATT_INSUFFICIENT_ENCRYPTION";
			break;
		case GATT_ERROR:
			name = "GATT_ERROR";
			break;
		case BluetoothGatt.GATT_CONNECTION_CONGESTED:
			name = "GATT_CONNECTION_CONGESTED";
			break;
		case BluetoothGatt.GATT_FAILURE:
			name = "GATT_FAILURE";
			break;
		default:
			name = "UNKNOWN";
			break;
		}

		// The raw code is always appended, so unmapped codes stay readable, e.g. "UNKNOWN(99)".
		return name + "(" + gattStatus + ")";
	}

	/**
	 * Names a BluetoothProfile connection state, e.g. "STATE_CONNECTED(2)"; unknown values give
	 * "UNKNOWN(n)".
	 */
	public static String stateToString(int state) {
		String name;

		switch (state) {
		case BluetoothProfile.STATE_DISCONNECTED:
			name = "STATE_DISCONNECTED";
			break;
		case BluetoothProfile.STATE_CONNECTING:
			name = "STATE_CONNECTING";
			break;
		case BluetoothProfile.STATE_CONNECTED:
			name = "STATE_CONNECTED";
			break;
		case BluetoothProfile.STATE_DISCONNECTING:
			name = "STATE_DISCONNECTING";
			break;
		default:
			name = "UNKNOWN";
			break;
		}

		return name + "(" + state + ")";
	}

	/**
	 * The device's name, or "" when the device is null, has no name or the name may not be read
	 * (missing Bluetooth permission).
	 */
	public static String getDeviceName(BluetoothDevice device) {
		if (device == null) {
			return "";
		}

		// getName can throw SecurityException when Bluetooth permission is missing. It is caught
		// so a display helper never throws.
		try {
			String name = device.getName();
			return name != null ? name : "";
		} catch (SecurityException e) {
			return "";
		}
	}
}
