package org.zaldetia.alertclient.android.bluetooth.devices;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;
import java.util.Vector;

import org.zaldetia.alertclient.android.ClientIntent;
import org.zaldetia.alertclient.android.bluetooth.IBluetoothTagHelper;
import org.zaldetia.alertclient.android.bluetooth.misc.BluetoothTagConnectionState;
import org.zaldetia.alertclient.android.bluetooth.misc.BluetoothUtils;
import org.zaldetia.alertclient.android.bluetooth.request.BluetoothRequest;
import org.zaldetia.alertclient.android.bluetooth.request.BluetoothRequestNotification;
import org.zaldetia.alertclient.android.bluetooth.request.IBluetoothRequestListener;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.misc.GeneralUtils;

public abstract class BluetoothAccessory
		implements
			IBluetoothAccessory,
			IBluetoothGattCallback {

	/** The Bluetooth service identifier */
	protected UUID simpleKeyService;

	/** The Bluetooth characteristic identifier */
	protected UUID simpleKeyCharacteristic;

	/** The Bluetooth descriptor identifier */
	protected UUID simpleKeyDescriptor;

	/** The Bluetooth service identifier */
	protected UUID batteryService;

	/** The Bluetooth characteristic identifier */
	protected UUID batteryCharacteristic;

	/** The Bluetooth descriptor identifier */
	protected UUID batteryDescriptor;
	
	protected String deviceNameRegex;
	
	/** The last known battery update time */
	protected long lastBatteryUpdate;
	
	/** The last reported battery level */
	protected int lastBatteryLevel;

	/** The battery check interval in milliseconds */
	protected final int BATTERY_CHECK_INTERVAL = 60000;
	
	/** The initial delay before battery status is checked */
	private final int BATTERY_CHECK_INITIAL_DELAY = 5000;
	
	private boolean batteryReceiverInitialised;

	/** The current battery check interval */
	private int batteryCheckInterval;
	
	/** The Bluetooth Tag connection helper */
	protected IBluetoothTagHelper bluetoothHelper;

	/** The Bluetooth request queue */
	private final Vector<BluetoothRequest> requestQueue;

	/** The device label */
	protected final String DEVICE_LABEL;

	/** The queue request timeout in milliseconds (20 seconds) */
	protected final long QUEUE_REQUEST_TIMEOUT;

	/** The battery services task manager */
	transient private AlarmManager batteryCheckManager;

	public BluetoothAccessory(final String deviceLabel,
			final IBluetoothTagHelper bluetoothHelper) {

		this.bluetoothHelper = bluetoothHelper;

		// Create a synchronized list of bluetooth requests
		this.requestQueue = new Vector<BluetoothRequest>();

		// Initialise the device label
		this.DEVICE_LABEL = deviceLabel;
		this.QUEUE_REQUEST_TIMEOUT = 20L * 1000L; // 20 seconds
	}

	public String getDeviceLabel() {
		return this.DEVICE_LABEL;
	}

	@Override
	public void setConnected(final boolean connected) {

		// Always reset the last battery update
		this.lastBatteryUpdate = 0;
		this.lastBatteryLevel = -1;

		if (connected) {

			// Initialise the battery check manager if required
			if (!this.batteryReceiverInitialised) {

				// Initialise the battery check reader
				initialiseBatteryReader();

				// The battery receiver has now been initialised
				this.batteryReceiverInitialised = true;
			}
		} else {

			// Cancel any current battery check
			updateBatteryCheck(0);
		}
	}

	protected final boolean isBatteryCompatible(final BluetoothGatt gatt) {
		return isFeatureCompatible(gatt, this.batteryService, this.batteryCharacteristic, this.batteryDescriptor);
	}
	
	protected final boolean isSimpleKeyCompatible(final BluetoothGatt gatt) {
		return isFeatureCompatible(gatt, this.simpleKeyService, this.simpleKeyCharacteristic, this.simpleKeyDescriptor);
	}

	protected final boolean isFeatureCompatible(final BluetoothGatt gatt, final UUID serviceId, final UUID characteristicId, final UUID descriptorId) {
		
		// Is simple key supported
		if (!isSimpleKeySupported()) {
			// When simple key is not supported, every feature check passes, battery included,
			// without the GATT services being inspected.
			return true;
		}

		// Get the service
		BluetoothGattService service = gatt.getService(serviceId);

		if (service == null) {
			
			return false;
		}

		// Get the characteristic
		BluetoothGattCharacteristic characteristic = service
				.getCharacteristic(characteristicId);

		if (characteristic == null) {
			return false;
		}

		// The descriptor might be null
		return (descriptorId == null || characteristic.getDescriptor(descriptorId) != null);
	}

	/** {@inheritDoc} */
	@Override
	public void clearRequestQueue() {

		synchronized (this.requestQueue) {

			this.requestQueue.clear();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void addBluetoothRequest(BluetoothRequest request) {

		synchronized (this.requestQueue) {

			this.requestQueue.add(request);
		}
	}

	/** {@inheritDoc} */
	@Override
	public BluetoothRequest removeBluetoothRequest() {

		try {

			synchronized (this.requestQueue) {

				// Is there anything in the queue
				if (this.requestQueue.size() > 0) {

					// Removing the head hands the slot to the next request, so
					// nextBluetoothRequest() can start it; the finally block notifies the helper
					// whether or not anything was removed.
					return this.requestQueue.remove(0);
				}

				return null;
			}
		} finally {

			// Notify that the queue has been updated
			this.bluetoothHelper.notifyQueue();
		}
	}

	/** {@inheritDoc} */
	public BluetoothRequest nextBluetoothRequest() {

		synchronized (this.requestQueue) {
			
			// Is there anything that needs to be actioned
			if (this.requestQueue.size() > 0) {

				// Only the head of the queue is ever processed, so at most one request is in
				// flight at a time. A later request waits until the head is removed by a
				// successful GATT callback.
				BluetoothRequest request = this.requestQueue.get(0);
				
				// Is there a request to process?
				if (!request.hasRequestStarted()) {

					// Request is started
					request.setRequestStarted();

					// Marking the request started before returning it means a second call returns
					// null rather than sending the same request twice.
					return request;
				}

				// Has the request timed out?
				if (this.QUEUE_REQUEST_TIMEOUT <= GeneralUtils.getMillisecondsElapsed(request.getRequestStarted())) {

					// Disconnect the device as the request has timed out
					this.bluetoothHelper.disconnectDevice(BluetoothTagConnectionState.CONNECTING);
				}
			}

			return null;
		}
	}

	protected BluetoothRequestNotification createSimpleKeyNotificationRequest(IBluetoothRequestListener listener) {
		return new BluetoothRequestNotification(listener, this.simpleKeyService, this.simpleKeyCharacteristic, this.simpleKeyDescriptor, true);
	}

	protected void initialiseBatteryReader(){

		Logger.info("Initialise battery task receiver");

		// Create an intent filter
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ClientIntent.BT_TAG_BATT_CHECK);

		// Register a background broadcast receiver

		this.bluetoothHelper.context().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {

				Logger.trace("Received broadcast", "action", intent != null ? intent.getAction() : "null");

				// Get the current battery level
				requestBatteryLevel();
			}
		}, intentFilter);

	}

	@Override
	public void cancelBatteryCheck() {
		updateBatteryCheck(0);
	}

	protected void updateBatteryCheck(int newBatteryCheckInterval) {
		
		Logger.debug("Update the battery check interval", "interval", newBatteryCheckInterval);
		
		// Has the battery check interval changed
		if (newBatteryCheckInterval != this.batteryCheckInterval) {

			// Set the battery check interval
			this.batteryCheckInterval = newBatteryCheckInterval;

			// Initialise the battery check manager if required
			if (this.batteryCheckManager == null) {

				this.batteryCheckManager = (AlarmManager) this.bluetoothHelper.context().getSystemService(Context.ALARM_SERVICE);
			}

			final Intent intent = new Intent(ClientIntent.BT_TAG_BATT_CHECK);
			// Request code 0 and the same action give the same PendingIntent every time, so a
			// later setRepeating replaces the previous alarm and cancel() stops it.
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(this.bluetoothHelper.context(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Is there a battery check time set
			if (this.batteryCheckInterval > 0) {

				Logger.trace("Updating battery check task interval", "batteryCheckInterval", this.batteryCheckInterval);
				
				// The first check fires 5 seconds from now and then repeats at the interval. With
				// the 60000 ms interval, checks come at about t+5s, t+65s, t+125s.
				this.batteryCheckManager.setRepeating(
						AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis()
								+ this.BATTERY_CHECK_INITIAL_DELAY,
						this.batteryCheckInterval, pendingIntent);
			} else {

				// Cancel any set waiting period
				Logger.trace("Cancelling battery check task");
				
				this.batteryCheckManager.cancel(pendingIntent);
			}

			return;
		}
		
		Logger.trace("The battery check interval is unchanged", "interval", newBatteryCheckInterval,
				"batteryCheckInterval", this.batteryCheckInterval);
	}
	
	@Override
	public UUID getSimpleKeyService() {
		return simpleKeyService;
	}

	@Override
	public UUID getSimpleKeyCharacteristic() {
		return simpleKeyCharacteristic;
	}

	@Override
	public UUID getSimpleKeyDescriptor() {
		return simpleKeyDescriptor;
	}

	public UUID getBatteryService() {
		return batteryService;
	}

	public UUID getBatteryCharacteristic() {
		return batteryCharacteristic;
	}

	public UUID getBatteryDescriptor() {
		return batteryDescriptor;
	}

	@Override
	public boolean isDeviceNameMatch(String deviceName) {
		
		// Ensure that there is a device name value
		if (deviceName == null) {
			// A null name is treated as empty, so it can still match a pattern that accepts the
			// empty string.
			deviceName = "";
		}
		
		// Is there a device name rule & does it match the device name?
		return (this.deviceNameRegex == null || this.deviceNameRegex.length() == 0 || deviceName.matches(this.deviceNameRegex));
	}

	private void handleBatteryRead(BluetoothGattCharacteristic characteristic) {

		final byte[] batteryBytes = characteristic.getValue();
		if (batteryBytes == null) {
			Logger.error("Invalid tag battery level value: null");
		} else if (batteryBytes.length != 1) {
			Logger.error("Invalid tag battery level value",
					"byteCount", batteryBytes.length);
		} else {
			
			this.lastBatteryUpdate = System.currentTimeMillis();
			// The single byte is a signed Java byte, so raw values of 128 to 255 come out
			// negative.
			this.lastBatteryLevel = batteryBytes[0];

			this.bluetoothHelper.handleBatteryLevelUpdate(this.lastBatteryLevel,
					this.lastBatteryUpdate);
		}
	}
	
	@Override
	final public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

		Logger.trace("Characteristic Changed");

		try {

			// Is there a key press
			final BluetoothSimpleKeyEvent simpleKeyEvent = getSimpleKeyEvent(characteristic);

			// Was the key pressed?
			if (simpleKeyEvent != null && simpleKeyEvent.hasAction()) {

				// Which alert was raised
				switch (simpleKeyEvent.getAction()) {
				case RedAlert:

					// Alert the handler of the SOS
					this.bluetoothHelper.context().sendBroadcast(new Intent(ClientIntent.BT_SOS_ALERT));

					break;

				case AmberAlert:

					// Alert the handler of the Amber Alert
					this.bluetoothHelper.context().sendBroadcast(new Intent(ClientIntent.BT_AMBER_ALERT));

					break;

				default:
					break;
				}
			}

		} catch (Exception e) {

			Logger.error("Error processing characteristic changed", e);
		}
	}

	@Override
	final public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

		Logger.trace("Characteristic Read",
				"status", BluetoothUtils.statusToString(status));

		if (characteristic == null) {
			
			Logger.error("characteristic is null");
			
			return;
		}

		// Is the status non-zero indicating a characteristic read was not successful
		if (status != BluetoothGatt.GATT_SUCCESS) {

			this.bluetoothHelper.disconnectDevice(BluetoothTagConnectionState.CONNECTING);
		} else {

			// Is this a battery read?
			if (isBatterySupported()
					&& getBatteryCharacteristic().equals(characteristic.getUuid())) {
				
				handleBatteryRead(characteristic);
			} else {

				handleCharacteristicRead(characteristic);
			}

			// Remove the request from the queue
			removeBluetoothRequest();
		}
	}

	@Override
	final public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

		Logger.trace("Characteristic Written",
				"status", BluetoothUtils.statusToString(status));

		// Is the status non-zero indicating a characteristic write was not successful
		if (status != BluetoothGatt.GATT_SUCCESS) {

			this.bluetoothHelper.disconnectDevice(BluetoothTagConnectionState.CONNECTING);
		} else {

			// Perform the characteristic write handle
			handleCharacteristicWritten(characteristic);
			
			// Remove the write request from the queue
			removeBluetoothRequest();
		}
	}

	@Override
	final public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {

		Logger.trace("Descriptor Read",
				"status", BluetoothUtils.statusToString(status));
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

		Logger.trace("[BTD] Descriptor Written",
				"status", BluetoothUtils.statusToString(status));

		// Is the status non-zero indicating a descriptor write was not successful
		if (status != BluetoothGatt.GATT_SUCCESS) {

			this.bluetoothHelper.disconnectDevice(BluetoothTagConnectionState.CONNECTING);
		} else {

			// Is this a simple key compatible device descriptor write
			if (isSimpleKeySupported()
					&& getSimpleKeyCharacteristic().equals(
							descriptor.getCharacteristic().getUuid())
					&& getSimpleKeyDescriptor().equals(descriptor.getUuid())) {

				// Tag has been connected (the simple key descriptor has been enabled)
				this.bluetoothHelper.tagConnected();

				// Start the battery check services
				updateBatteryCheck(BATTERY_CHECK_INTERVAL);

				// The subclass hook runs after the battery alarm has been armed.
				handleSimpleKeyDescriptorWritten();
			} else {

				// Handle the descriptor written
				handleDescriptorWritten(descriptor);
			}

			// Remove the write request from the queue
			removeBluetoothRequest();
		}
	}

	@Override
	final public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {

		Logger.trace("MTU Changed",
				"mtu", mtu, "status", BluetoothUtils.statusToString(status));
	}

	@Override
	final public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {

		Logger.trace("Read Remote RSSI",
				"rssi", rssi, "status", BluetoothUtils.statusToString(status));

		// Has the RSSI been read?
		if (status != BluetoothGatt.GATT_SUCCESS) {

			this.bluetoothHelper.disconnectDevice(BluetoothTagConnectionState.CONNECTING);

		} else {

			// Start discovering services on the GATT device
			if (gatt.discoverServices()) {

				Logger.info("Discovering services");
			} else {

				Logger.error("Unable to discover services");

				this.bluetoothHelper.disconnectDevice(BluetoothTagConnectionState.CONNECTING);
			}
		}
	}

	@Override
	final public void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {

		Logger.trace("Reliable Write Completed",
				"status", BluetoothUtils.statusToString(status));
	}
	
	abstract protected void handleSimpleKeyDescriptorWritten();

	abstract protected void handleDescriptorWritten(final BluetoothGattDescriptor descriptor);
	
	abstract protected void handleCharacteristicWritten(final BluetoothGattCharacteristic characteristic);

	abstract protected void handleCharacteristicRead(final BluetoothGattCharacteristic characteristic);
	
	abstract public boolean isSimpleKeySupported();
	
	abstract public boolean isBatterySupported();
	
	abstract public boolean isCompatibleDevice(final BluetoothGatt gatt);

	abstract public boolean isPingSupported();
	
	abstract protected void requestBatteryLevel();

	@Override
	abstract public void initialise();

	@Override
	abstract public void pingTag();

	@Override
	abstract public void bluetoothMessage(String title, String message);

	@Override
	abstract public BluetoothSimpleKeyEvent getSimpleKeyEvent(final BluetoothGattCharacteristic characteristic);
}
