/*
 * Drives a button badge over Bluetooth LE. The constructor sets the accepted name pattern and the
 * key and battery UUIDs. initialise queues a request to enable key notifications and starts the
 * helper's queue. getSimpleKeyEvent turns each one-byte key notification into an alert action and
 * a charging flag. previousEvent carries state between notifications, so alerts fire only on a
 * change of key state, and setConnected resets it for each connection.
 */
package org.zaldetia.alertclient.android.bluetooth.devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

import org.zaldetia.alertclient.android.bluetooth.IBluetoothTagHelper;
import org.zaldetia.alertclient.android.bluetooth.misc.BluetoothTagConnectionState;
import org.zaldetia.alertclient.android.bluetooth.request.BluetoothRequest;
import org.zaldetia.alertclient.android.bluetooth.request.BluetoothRequestNotification;
import org.zaldetia.alertclient.android.bluetooth.request.BluetoothRequestRead;
import org.zaldetia.alertclient.android.bluetooth.request.IBluetoothRequestListener;
import org.zaldetia.alertclient.android.logger.Logger;

public class BluetoothAccessoryZonithIdBadge extends BluetoothAccessory implements
		IBluetoothAccessory {

	/**
	 * Last decoded key state, compared with each new notification; its charging flag is seeded
	 * from the helper so the first notification can already report a power change.
	 */
	private final BluetoothSimpleKeyEvent previousEvent = new BluetoothSimpleKeyEvent();

	public BluetoothAccessoryZonithIdBadge(
			IBluetoothTagHelper bluetoothHelper) {
		this("TAP Badge", bluetoothHelper);
	}

	/**
	 * For a device that works like this badge under its own label; it sets its own name pattern
	 * and UUIDs after this.
	 */
	protected BluetoothAccessoryZonithIdBadge(String label,
			IBluetoothTagHelper bluetoothHelper) {
		super(label, bluetoothHelper);

		// initialise
		previousEvent.setCharging(bluetoothHelper.getLastPowerConnected());

		// Accepts names of exactly twelve hex digits, such as 0A1B2C3D4E5F; names with separators
		// or other lengths are rejected.
		deviceNameRegex = "^[0-9A-Fa-f]{12}$";

		simpleKeyService = UUID.fromString("2b6d6fb5-5a3b-4436-8d9e-80adffa26ecd");
		simpleKeyCharacteristic = UUID.fromString("2b6d8263-5a3b-4436-8d9e-80adffa26ecd");
		simpleKeyDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

		batteryService = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
		batteryCharacteristic = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
		batteryDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	}

	/**
	 * Clearing first leaves the key notification request as the only queued work when the queue
	 * starts.
	 */
	@Override
	public void initialise() {
		// initialise the request queue
		clearRequestQueue();

		// initialise simple key notification
		requestSimpleKey();

        bluetoothHelper.startQueue();
	}

	@Override
	public void bluetoothMessage(String messageType, String messageBody) {
	}

	@Override
	protected void handleCharacteristicRead(BluetoothGattCharacteristic characteristic) {
		// nothing for now
	}

	@Override
	protected void handleCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
		// nothing for now
	}

	@Override
	protected void handleDescriptorWritten(BluetoothGattDescriptor descriptor) {
		// nothing for now
	}

	@Override
	protected void handleSimpleKeyDescriptorWritten() {
		// nothing for now
	}

	@Override
	protected void requestBatteryLevel() {
		// Only failure is handled: a failed battery read drops the connection, passing CONNECTING
		// to the helper, and the value read is not processed here.
		IBluetoothRequestListener batteryReadListener = new IBluetoothRequestListener() {
			@Override
			public void requestStarted(BluetoothRequest request) {
			}

			@Override
			public void requestSucceeded(BluetoothRequest request) {
			}

			@Override
			public void requestFailed(BluetoothRequest request) {
				// disconnect the gatt
				bluetoothHelper.disconnectDevice(BluetoothTagConnectionState.CONNECTING);
			}

			@Override
			public void responseReceived(BluetoothRequest request, BluetoothGattCharacteristic characteristic, int status) {
			}
		};

		addBluetoothRequest(new BluetoothRequestRead(batteryReadListener,
				batteryService, batteryCharacteristic));
        bluetoothHelper.notifyQueue();
	}

	private void requestSimpleKey() {
		// Starting the request moves the connection state to INITIALISING; failing to enable
		// notifications disconnects, just as a failed battery read does.
		IBluetoothRequestListener simpleKeyNotificationListener = new IBluetoothRequestListener() {
			@Override
			public void requestStarted(BluetoothRequest request) {
				bluetoothHelper.updateConnectionState(BluetoothTagConnectionState.INITIALISING);
			}

			@Override
			public void requestSucceeded(BluetoothRequest request) {
			}

			@Override
			public void requestFailed(BluetoothRequest request) {
				// disconnect gatt
				bluetoothHelper.disconnectDevice(BluetoothTagConnectionState.CONNECTING);
			}

			@Override
			public void responseReceived(BluetoothRequest request, BluetoothGattCharacteristic characteristic, int status) {
			}
		};

		addBluetoothRequest(new BluetoothRequestNotification(
				simpleKeyNotificationListener, simpleKeyService,
				simpleKeyCharacteristic, simpleKeyDescriptor, true));
        bluetoothHelper.notifyQueue();
	}

	/**
	 * Runs on both connect and disconnect: clearing previousEvent forgets any held alert so the
	 * next press alerts again, and charging is reloaded from the helper.
	 */
	@Override
	public void setConnected(boolean connected) {
		// super
		super.setConnected(connected);

		// reset
		previousEvent.clear();

		// copy last power connected
		previousEvent.setCharging(bluetoothHelper.getLastPowerConnected());
	}

	/**
	 * Returns null unless the value is exactly one byte from the key characteristic; otherwise
	 * returns a new event with charging always set and an action only for a new press, updating
	 * previousEvent on the way.
	 */
	@Override
	public BluetoothSimpleKeyEvent getSimpleKeyEvent(BluetoothGattCharacteristic characteristic) {
		// is simple key not supported?
		if (!isSimpleKeySupported()) return null;

		// validate
		if (characteristic == null)
			return null;
		if (simpleKeyCharacteristic == null)
			return null;
		if (characteristic.getUuid() == null)
			return null;
		if (!simpleKeyCharacteristic.equals(characteristic.getUuid()))
			return null;

		// get characteristic
		byte[] characteristicValue = characteristic.getValue();
		if (characteristicValue == null)
			return null;
		// Any payload other than exactly one byte is ignored, including an empty one.
		if (characteristicValue.length != 1)
			return null;

		// single byte holding the key state bits
		int value = characteristicValue[0];

		// determine events
		boolean doubleTapped = (value & 8) > 0;
		// Bit values: 8 double tap, 4 panic, 2 green LED, which is only logged, and 1 charging;
		// for example 5 is panic while charging. Sign extension of the byte leaves these low bits
		// unchanged.
		boolean panicPressed = (value & 4) > 0;
		boolean greenLedOn = (value & 2) > 0;
		boolean charging = (value & 1) > 0;

		// log events to console
		Logger.trace("[BTD] Characteristic Value", "value",
				value,
				"valueB", Integer.toBinaryString(value),
				"doubleClick", doubleTapped,
				"panic", panicPressed,
				"led", greenLedOn,
				"charging", charging);

		// initialise event
		BluetoothSimpleKeyEvent event = new BluetoothSimpleKeyEvent();

		// set power connected
		event.setCharging(charging);

		// debounce
		boolean debounce = false;

		// determine action
		if (panicPressed) {
			// send red alert on state change
			if (!previousEvent.hasAction() || previousEvent.getAction() != BluetoothAction.RedAlert)
				event.setAction(BluetoothAction.RedAlert);

			// do debounce
			debounce = true;
		} else if (doubleTapped && !panicPressed) {
			// send amber alert on state change
			if (!previousEvent.hasAction())
				event.setAction(BluetoothAction.AmberAlert);

			// do debounce
			debounce = true;
		} else if (!doubleTapped && !panicPressed)
			debounce = false;

		// check if power state has changed
		if (previousEvent.hasCharging() &&
				!previousEvent.getCharging().equals(event.getCharging())) {
			// process power state change immediately
			bluetoothHelper.tagPowerConnected(event.getCharging());
		}

		// log action
		Logger.trace("[BTD] Action",
				"eventAction", event.hasAction() ? event.getAction().name() : "",
				"lastAction", previousEvent.hasAction() ? previousEvent.getAction().name() : "");

		// set action prior to copying
		BluetoothAction copyAction = null;

		// should we debounce and does the current event contain a charge state but no action?
		if (debounce && !event.hasAction() && previousEvent.hasAction())
			// set copy action
			copyAction = previousEvent.getAction();

		// copy
		previousEvent.copy(event);

		// apply copy action?
		if (copyAction != null) {
			// Keeps a held press from re-alerting: value 5 with no prior action gives RedAlert;
			// another 5 gives no action, but RedAlert is copied back here; value 1 then clears the
			// action, so the next panic alerts again. A double tap alerts only when no action is
			// held.
			previousEvent.setAction(copyAction);

			// log
			Logger.trace("[BTD] Copied Action", "copyAction",
					copyAction.name());
		}

		// A power change is reported only when the previous charging state is known and differs;
		// for example, previous false with bit 1 now set calls tagPowerConnected(true).
		return event;
	}

	/**
	 * Always true here, so the first check in getSimpleKeyEvent passes unless a subclass overrides
	 * this.
	 */
	@Override
	public boolean isSimpleKeySupported() {
		return true;
	}

	@Override
	public boolean isBatterySupported() {
		return true;
	}

	/**
	 * A device is accepted only when both the key service checks and the battery checks pass.
	 */
	@Override
	public boolean isCompatibleDevice(BluetoothGatt bluetoothGatt) {
		// simple key?
		if (!isSimpleKeyCompatible(bluetoothGatt)) {
			return false;
		}

		// battery?
		if (!isBatteryCompatible(bluetoothGatt)) {
			return false;
		}

		return true;
	}

	/**
	 * No ping support, and pingTag below does nothing.
	 */
	@Override
	public boolean isPingSupported() {
		return false;
	}

	@Override
	public void pingTag() {
	}
}
