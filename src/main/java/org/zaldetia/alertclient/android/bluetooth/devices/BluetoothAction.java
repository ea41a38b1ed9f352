/*
 * Actions a decoded key event can request; the badge decoder sets only AmberAlert and RedAlert.
 */
package org.zaldetia.alertclient.android.bluetooth.devices;

public enum BluetoothAction {
	AmberAlert,
	RedAlert,
	CancelAlert,
}
