package org.zaldetia.alertclient.android.bluetooth.devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.zaldetia.alertclient.android.bluetooth.IBluetoothTagHelper;
import org.zaldetia.alertclient.android.bluetooth.misc.BluetoothTagConnectionState;
import org.zaldetia.alertclient.android.bluetooth.request.BluetoothRequest;
import org.zaldetia.alertclient.android.bluetooth.request.BluetoothRequestWrite;
import org.zaldetia.alertclient.android.bluetooth.request.IBluetoothRequestListener;
import org.zaldetia.alertclient.android.logger.Logger;

/**
 * Wristband accessory ("CC Band"). The band's own protocol is not documented in this project, so
 * this class assumes a plain protocol built like the badge's, whose key subscription, battery read
 * and request handling it shares:
 * <ul>
 * <li>Name: "CC Band" or "CCBand", any case, optionally followed by more text, e.g. "CC Band 1A2B".</li>
 * <li>Keys: simple key service 0xFFE0, key characteristic 0xFFE1 with notifications enabled
 * through its CCCD 0x2902. Each notification is one byte: 0x01 panic key down, 0x02 second key
 * down, 0x04 charging. The panic key gives RedAlert, the second key alone gives AmberAlert. An
 * alert is raised when a key goes down, not again while it is held; e.g. 0x05 is panic while
 * charging.</li>
 * <li>Messages: optional characteristic 0xFFE2 in the key service, written with
 * "TITLE\nMESSAGE" in US-ASCII cut to 20 bytes, e.g. "RED\nOK" or "Amber\n00:12:00". A band
 * without it gets no messages.</li>
 * <li>Battery: the standard Battery Service 0x180F with its Battery Level characteristic
 * 0x2A19 (one byte, percent).</li>
 * </ul>
 */
public class BluetoothAccessoryCCBand extends BluetoothAccessoryZonithIdBadge {

	/** Key notification bit: panic key down */
	private static final int KEY_PANIC = 0x01;

	/** Key notification bit: second (amber) key down */
	private static final int KEY_AMBER = 0x02;

	/** Key notification bit: the band is charging */
	private static final int CHARGING = 0x04;

	/** The largest message written in one go (the default ATT payload) */
	private static final int MAX_MESSAGE_BYTES = 20;

	/** The writable message characteristic in the simple key service */
	private final UUID messageCharacteristic;

	/** Key bits of the last notification; an alert needs its key to go from up to down */
	private int previousKeys;

	/** Last known charging state; a change is reported to the helper */
	private Boolean previousCharging;

	public BluetoothAccessoryCCBand(IBluetoothTagHelper bluetoothHelper) {
		super("CC Band", bluetoothHelper);

		// initialise
		previousCharging = bluetoothHelper.getLastPowerConnected();

		// (?i) makes the whole match case-insensitive and " ?" allows one optional space, so
		// "ccband-x" matches. The ^ means "My CC Band" does not.
		deviceNameRegex = "(?i)^CC ?Band.*$";

		// These replace the badge's UUIDs. They are the 16-bit values 0xFFE0 and 0xFFE1 on the
		// Bluetooth base UUID.
		simpleKeyService = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
		simpleKeyCharacteristic = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

		messageCharacteristic = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
	}

	/**
	 * Queues the message for the band's message characteristic. Nothing is sent unless the band
	 * is connected and offers that characteristic.
	 */
	@Override
	public void bluetoothMessage(String title, String message) {
		Logger.debug("[BTD] Bluetooth message", "title", title, "message", message);

		// A message while disconnected is dropped, not kept for a later connection.
		if (bluetoothHelper.getConnState() != BluetoothTagConnectionState.CONNECTED) {
			Logger.debug("[BTD] Message not sent: band not connected");
			return;
		}

		if (!isMessageSupported(bluetoothHelper.bluetoothGatt())) {
			Logger.debug("[BTD] Message not sent: no message characteristic");
			return;
		}

		IBluetoothRequestListener messageWriteListener = new IBluetoothRequestListener() {
			@Override
			public void requestStarted(BluetoothRequest request) {
			}

			@Override
			public void requestSucceeded(BluetoothRequest request) {
			}

			// A failed write stays at the head of the queue, so drop the link as the other
			// requests do.
			@Override
			public void requestFailed(BluetoothRequest request) {
				bluetoothHelper.disconnectDevice(BluetoothTagConnectionState.CONNECTING);
			}

			@Override
			public void responseReceived(BluetoothRequest request, BluetoothGattCharacteristic characteristic, int status) {
			}
		};

		addBluetoothRequest(new BluetoothRequestWrite(messageWriteListener,
				simpleKeyService, messageCharacteristic, 0, encodeMessage(title, message)));
		// Called after adding, so the queue sees the new write.
		bluetoothHelper.notifyQueue();
	}

	/**
	 * "TITLE\nMESSAGE" in US-ASCII, cut to MAX_MESSAGE_BYTES; a null part is sent empty.
	 */
	private byte[] encodeMessage(String title, String message) {
		// With both parts null only "\n" is sent, one byte.
		String text = (title != null ? title : "") + "\n" + (message != null ? message : "");
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);

		// "Amber\n00:12:00" is 14 bytes and goes whole; a 25-byte text keeps its first 20.
		// Characters outside US-ASCII become '?'.
		return bytes.length > MAX_MESSAGE_BYTES ? Arrays.copyOf(bytes, MAX_MESSAGE_BYTES) : bytes;
	}

	private boolean isMessageSupported(BluetoothGatt gatt) {
		if (gatt == null) {
			return false;
		}

		BluetoothGattService service = gatt.getService(simpleKeyService);

		return service != null && service.getCharacteristic(messageCharacteristic) != null;
	}

	@Override
	protected void handleCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
		// The written characteristic can be null; anything other than the message characteristic
		// is ignored here.
		if (characteristic != null && messageCharacteristic.equals(characteristic.getUuid())) {
			Logger.debug("[BTD] Message written to band");
		}
	}

	/**
	 * Any connect or disconnect forgets the keys held so the first press afterwards alerts, and
	 * re-seeds the charging state from the stored one.
	 */
	@Override
	public void setConnected(boolean connected) {
		super.setConnected(connected);

		// Without this reset, a key held across a reconnect would never alert on its first
		// notification.
		previousKeys = 0;
		previousCharging = bluetoothHelper.getLastPowerConnected();
	}

	/**
	 * Returns null unless the value is exactly one byte from the key characteristic. The panic
	 * key wins over the second key; the second key alerts only when no key was down before.
	 */
	@Override
	public BluetoothSimpleKeyEvent getSimpleKeyEvent(BluetoothGattCharacteristic characteristic) {
		// is simple key not supported?
		if (!isSimpleKeySupported()) return null;

		// validate
		if (characteristic == null || characteristic.getUuid() == null)
			return null;
		if (!simpleKeyCharacteristic.equals(characteristic.getUuid()))
			return null;

		byte[] characteristicValue = characteristic.getValue();
		if (characteristicValue == null || characteristicValue.length != 1)
			return null;

		// The mask reads the byte as unsigned, so (byte) 0x85 is 133 rather than -123. Only the
		// low three bits are used.
		int value = characteristicValue[0] & 0xFF;

		boolean panicPressed = (value & KEY_PANIC) != 0;
		boolean amberPressed = (value & KEY_AMBER) != 0;
		boolean charging = (value & CHARGING) != 0;

		Logger.trace("[BTD] Characteristic Value", "value", value,
				"valueB", Integer.toBinaryString(value),
				"panic", panicPressed,
				"amber", amberPressed,
				"charging", charging);

		BluetoothSimpleKeyEvent event = new BluetoothSimpleKeyEvent();
		event.setCharging(charging);

		// alert only when the key goes down
		if (panicPressed) {
			// Panic alerts even while the second key is held, e.g. 0x02 then 0x03 gives RedAlert.
			if ((previousKeys & KEY_PANIC) == 0)
				event.setAction(BluetoothAction.RedAlert);
		} else if (amberPressed) {
			// The second key alerts only from all keys up. 0x01 then 0x02, or 0x03 then 0x02,
			// gives no AmberAlert.
			if (previousKeys == 0)
				event.setAction(BluetoothAction.AmberAlert);
		}

		// The charging bit is masked out, so a charging change alone never looks like a key going
		// down.
		previousKeys = value & (KEY_PANIC | KEY_AMBER);

		// report a change of power state
		if (previousCharging != null && previousCharging.booleanValue() != charging) {
			bluetoothHelper.tagPowerConnected(charging);
		}
		previousCharging = charging;

		Logger.trace("[BTD] Action",
				"eventAction", event.hasAction() ? event.getAction().name() : "");

		// An event without an action is still returned so the charging state reaches the caller.
		return event;
	}
}
