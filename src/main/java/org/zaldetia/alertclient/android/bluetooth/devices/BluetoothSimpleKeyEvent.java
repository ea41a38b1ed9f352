/*
 * Holds an optional alert action and an optional charging flag, where null means unknown; the
 * badge keeps one as its previous state, overwriting it with copy and resetting it with clear.
 */
package org.zaldetia.alertclient.android.bluetooth.devices;

public class BluetoothSimpleKeyEvent {
	private BluetoothAction action;
	private Boolean charging;

	public void clear() {
		this.action = null;
		this.charging = null;
	}

	/**
	 * Copies both fields including nulls, so a source with no action clears this one's action.
	 */
	public void copy(BluetoothSimpleKeyEvent event) {
		this.action = event.action;
		this.charging = event.charging;
	}

	public boolean hasAction() {
		return action != null;
	}

	public BluetoothAction getAction() {
		return action;
	}

	public void setAction(BluetoothAction action) {
		this.action = action;
	}

	public boolean hasCharging() {
		return charging != null;
	}

	public Boolean getCharging() {
		return charging;
	}

	public void setCharging(Boolean charging) {
		this.charging = charging;
	}
}
