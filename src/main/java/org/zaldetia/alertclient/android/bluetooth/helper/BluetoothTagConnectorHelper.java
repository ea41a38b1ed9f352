package org.zaldetia.alertclient.android.bluetooth.helper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.bluetooth.BluetoothTaskHelper;
import org.zaldetia.alertclient.android.bluetooth.IBluetoothTagHelper;
import org.zaldetia.alertclient.android.bluetooth.devices.BluetoothAccessoryNotSetException;
import org.zaldetia.alertclient.android.bluetooth.misc.BluetoothTagConnectionState;
import org.zaldetia.alertclient.android.bluetooth.misc.BluetoothUtils;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.screen.bluetoothtag.IBluetoothTagScreenListener;

/**
 * Bluetooth Helper Class that manages the Bluetooth device connection state
 * 
 */
public class BluetoothTagConnectorHelper extends BluetoothTaskHelper {
	
	private final int BT_TOGGLE_FAILURE_PERIOD = 20 * 60 * 1000; // 20 minutes
	
	/**
	 * Each row is {upper bound of the failure period in ms, reconnect delay in ms}, searched in
	 * order. A bound of 0 marks the catch-all row and must stay last. For example, 3 minutes into
	 * a failure period the first row (60 s) is passed and the second (5 min) matches, giving a 10
	 * s delay.
	 */
	private final long[][] RECONNECT_DELAYS = new long[][] {
		{60 * 1000,			2 * 1000},
		{5 * 60 * 1000,		10 * 1000},
		{60 * 60 * 1000,	60 * 1000},
		{0,					120 * 1000} // 2 minutes for anything over one hour
	};
	
	private boolean userRequestedDisconnect;
	
	private long startFailurePeriodTime;
	private long lastConnFailToggle;
	
	private int failuresSinceToggle;
	
	private String pairingAddress;
	
	private final int MIN_FAILURES_BEFORE_TOGGLE = 3;
	
	private Timer timerReconnect;
	
	private BluetoothTagConnectionState connStateAfterDisconnect;

	private boolean notificationShownThisFailurePeriod;
	
	/**
	 * Constructor
	 * @param bluetoothHelper
	 * @param screenHelper 
	 * @param clientListener
	 * @param context
	 */
	public BluetoothTagConnectorHelper(IBluetoothTagHelper bluetoothHelper, 
			IBluetoothTagScreenListener screenHelper, IClientListener clientListener, Context context) {
		super(bluetoothHelper, screenHelper, clientListener, context);
		
		startFailurePeriodTime = System.currentTimeMillis();
		
		registerBondStateReceiver();
	}
	
	private void registerBondStateReceiver() {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.trace("Received broadcast", "action", intent != null ? intent.getAction() : "null");
				
				if (intent == null) {
					return;
				}
				
				Bundle extras = intent.getExtras();
				
				if (extras == null) {
					// No extras so do nothing
					return;
				}
				
				if (extras.containsKey(BluetoothDevice.EXTRA_BOND_STATE)) {
					final Object objBluetoothBondState = extras.get(BluetoothDevice.EXTRA_BOND_STATE);
					
					if (objBluetoothBondState instanceof Integer) {
						int bondState = (Integer)objBluetoothBondState;
						
						switch (bondState) {
							case BluetoothDevice.BOND_NONE:
								Logger.trace("[BTD] Bluetooth Bond: None");
								break;
								
							case BluetoothDevice.BOND_BONDING:
								Logger.trace("[BTD] Bluetooth Bond: Bonding");
								break;
								
							case BluetoothDevice.BOND_BONDED:
								Logger.trace("[BTD] Bluetooth Bond: Bonded");
								// Service discovery is started from a background thread after a 1
								// s pause once bonding completes. It is skipped if no GATT client
								// exists yet.
								new Thread(new Runnable() {
									@Override
									public void run() {
										GeneralUtils.sleep(1000);
										
										// Discover services
										if (bluetoothHelper.bluetoothGatt() != null) {
											Logger.trace("[BTD] Discovering services");
											
											bluetoothHelper.bluetoothGatt().discoverServices();
										}
									}
								}).start();
								break;
						}
					}
				}
			}		
		};
		
		// The receiver is registered in the constructor and never unregistered here, so it lives
		// as long as the context it was registered with.
		IntentFilter bondStateFilter = new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED");
		context.registerReceiver(receiver, bondStateFilter);
	}

	/**
	 * Sets the user requested disconnect flag
	 * @param userRequestedDisconnect Boolean value. True if the user has requested the disconnect
	 */
	public void setUserRequestedDisconnect(boolean userRequestedDisconnect) {
		this.userRequestedDisconnect = userRequestedDisconnect;
	}
	
	/**
	 * Disconnects from the tag and clears on screen and out of reach notifications
	 */
	public void disconnect() {
		// Set the disconnect flag
		userRequestedDisconnect = true;
		
		
		bluetoothHelper.notification().notificationCleared();
		
		disconnectDevice(BluetoothTagConnectionState.DISCONNECTED);
	}
	
	/**
	 * Connects to the scanned tag
	 * @param pairingAddress
	 */
	public void connectToSelectedTag(String pairingAddress) {
		this.pairingAddress = pairingAddress;
		
		connect();
	}
	
	/**
	 * Connects to the tag
	 */
	public void connect() {
		connect(false);
	}
	
	/**
	 * Connects to the tag
	 * @param ignoreDisconnectFlag Boolean value. True to force the connection
	 */
	public void connect(boolean ignoreDisconnectFlag) {
		// Any pending reconnect is cancelled first, so a manual connect and a timer-driven connect
		// do not both run.
		cancelReconnectTimer();
		
		if (!settings.appInfo.getServerCheckPassed() || !settings.accountInfo.getRedButtonEnabled()) {
			bluetoothHelper.updateConnectionState(BluetoothTagConnectionState.DISCONNECTED);
			return;
		}
		
		// We manually requested a disconnect, so don't connect
		if (!ignoreDisconnectFlag && userRequestedDisconnect) {
			bluetoothHelper.updateConnectionState(BluetoothTagConnectionState.DISCONNECTED);
			return;
		}

		userRequestedDisconnect = false;
		
		String address = getDeviceAddress();
		
		Logger.info("Connect to the Bluetooth device", "address", address);
		
		if (address == null || address.length() == 0) {
			Logger.warn("Trying to connect when no device is paired");
			
			bluetoothHelper.updateConnectionState();
			return;
		}

		if (!bluetoothHelper.isBluetoothEnabled()) {
			Logger.warn("Trying to connect when bluetooth is off");
			
			bluetoothHelper.updateConnectionState();
			return;
		}
		
		final BluetoothDevice device = bluetoothHelper.bluetoothAdapter().getRemoteDevice(address);
		
		if (device == null) {
			Logger.warn("Failed to get device when trying to connect. Invalid address?", "address", address);

			bluetoothHelper.updateConnectionState();
			return;
		}
		
		try {
			bluetoothHelper.bluetoothAccessory();
		} catch (BluetoothAccessoryNotSetException e) {
			if (!bluetoothHelper.setBluetoothAccessory(settings.bluetoothInfo.getPairedTagType())) {
				Logger.warn("Trying to connect when accessory type is not known", "accessoryClass", settings.bluetoothInfo.getPairedTagType());
				
				bluetoothHelper.updateConnectionState();
				return;
			}
		}
		
		Logger.debug("Trying to connect to device", "address", address);
		
		bluetoothHelper.updateConnectionState(BluetoothTagConnectionState.CONNECTING);
		
		// Any previous GATT client is disconnected and closed before a new connectGatt. Each step
		// is wrapped separately, so a failing disconnect still lets close run.
		if (bluetoothHelper.bluetoothGatt() != null) {
			Logger.debug("[BTD] Disconnecting");
			
			try {
				bluetoothHelper.bluetoothGatt().disconnect();
			} catch (Exception e) {
				Logger.error("Error disconnecting Bluetooth", e);
			}
			
			try {
				bluetoothHelper.bluetoothGatt().close();
			} catch (Exception e) {
				Logger.error("Error closing Bluetooth", e);
			}
		}
		
		// connectGatt runs on a separate thread, so this method returns while the state is still
		// CONNECTING. The result arrives through the GATT callback in handleConnectionStateChange.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.debug("[BTD] Connecting");

				if (Build.VERSION.SDK_INT < 21) {
	    			Logger.debug("Before API 21, so use connectGatt() with auto transport");
	    			// Before API 21, we can only use the Gatt connect request without a transport parameter
	    			// which autoselects the transport
	    			device.connectGatt(context, false, bluetoothHelper.getGattCallback());
				} else {
	    			// After API 21 we can specify the transport type
	    			Logger.debug("API 21+, so specify transport BluetoothDevice.TRANSPORT_LE");
					device.connectGatt(context, false, bluetoothHelper.getGattCallback(), BluetoothDevice.TRANSPORT_LE);
				}
			}
		}).start();

		return;
	}
	
	/**
	 * Gets the paired tag's Bluetooth address. This may be from the pairingAddress property
	 *  if a tag has just been paired, otherwise from the settings if this is a reconnect
	 * @return The device address, or null if it is not set
	 */
	private String getDeviceAddress() {
		// If we are scanning, then use the pairing address
		if (pairingAddress != null) {
			Logger.trace("Using pairing address", "pairingAddress", pairingAddress);
			
			return pairingAddress;
		}
		
		// If the paired address is set, then use it to perform a reconnect
		if (settings.bluetoothInfo.getPairedTagAddress() != null && settings.bluetoothInfo.getPairedTagAddress().length() != 0) {
			return settings.bluetoothInfo.getPairedTagAddress();
		}
		
		Logger.trace("Bluetooth address not set");
		
		return null;
	}
	
	/**
	 * Close and cleanup Bluetooth
	 */
	public void disconnectDevice(BluetoothTagConnectionState connStateAfterDisconnect) {
		
		Logger.debug("Disconnecting device", "connStateAfterDisconnect", connStateAfterDisconnect);
		
		// This is stored before the GATT is closed, so handleTagDisconnected, called below, and
		// any later connection callback can see the requested follow-up state.
		this.connStateAfterDisconnect = connStateAfterDisconnect;
		
		if (bluetoothHelper.bluetoothGatt() != null) {
			
			Logger.debug("[BTD] Disconnecting");
			
			bluetoothHelper.bluetoothGatt().disconnect();

			bluetoothHelper.bluetoothGatt().close();
			
			Logger.debug("Disconnected and closed device");
		}
		else {
			Logger.warn("Unable to disconnect device. bluetoothGatt is null");
		}
		
		handleTagDisconnected(BluetoothTagConnectionState.DISCONNECTED, null);
	}
	
	public void handleConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		
		String deviceAddress = (gatt != null && gatt.getDevice() != null) ? gatt.getDevice().getAddress() : "null";
		Logger.debug("Connection State Changed", "device", deviceAddress, "status", status, "newState", newState);				

		Logger.debug(String.format("[BTD] Connection State: %s / %s", BluetoothUtils.statusToString(status), BluetoothUtils.stateToString(newState)));
		
		// The callback's gatt replaces the stored one on every state change, including failures,
		// so later disconnect and close calls act on the latest instance.
		bluetoothHelper.setBluetoothGatt(gatt);
		
		if(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {	
			handleTagConnected(gatt);
		}
		else if (userRequestedDisconnect == true) {

			// Set status to not connected as desired action
			handleTagDisconnected(BluetoothTagConnectionState.DISCONNECTED, null);
		}
		else {
			handleTagDisconnected(BluetoothTagConnectionState.CONNECT_ERROR, Integer.toString(status));
		}
	}
	
	private void handlePairedDeviceDiscoveredServices(BluetoothGatt gatt, int status) {
		if(status == BluetoothGatt.GATT_SUCCESS) {
			try {
				bluetoothHelper.bluetoothAccessory().initialise();
			} catch (BluetoothAccessoryNotSetException e) {
				Logger.error("Error processing discovered services: Accessory not set");
			}
		}
		else {
			// A failed discovery on a paired tag is retried immediately, with no limit on the
			// number of attempts.
			Logger.debug(String.format("[BTD] Discovering services"));
			gatt.discoverServices();
		}
	}
	
	private void handleScannedDeviceDiscoveredServices(BluetoothGatt gatt, int status) {
		
		// This is cleared before the result check, so after a failed discovery on a scanned tag,
		// later calls treat the device as the saved paired tag, if one exists.
		pairingAddress = null;
		
		listUuids(gatt);
		
		if (status == BluetoothGatt.GATT_SUCCESS && checkUuids(gatt)) {
			settings.bluetoothInfo.setPairedTagAddress(gatt.getDevice().getAddress());
			settings.bluetoothInfo.setPairedTagName(BluetoothUtils.getDeviceName(gatt.getDevice()));

			String deviceLabel = null;
			
			try {
				deviceLabel = bluetoothHelper.bluetoothAccessory().getDeviceLabel();
				// The accessory's canonical class name is stored as the paired tag type. connect()
				// later passes it back to setBluetoothAccessory when no accessory is set.
				settings.bluetoothInfo.setPairedTagType(bluetoothHelper.bluetoothAccessory().getClass().getCanonicalName());
			} catch (BluetoothAccessoryNotSetException e) {
				deviceLabel = null;
			}
			
			settings.bluetoothInfo.save();
			
			screenHelper.updatePairedTag(deviceLabel, settings.bluetoothInfo.getPairedTagAddress(), settings.bluetoothInfo.getPairedTagName());
			
			clientListener.showMessage("Tag paired successfully");
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					bluetoothHelper.initialise();
				}
			}).start();
		}
		else {
			// Service discovery failed or the UUID check did not pass
			bluetoothHelper.updateConnectionState(BluetoothTagConnectionState.UNSUPPORTED_DEVICE);
		}
	}
	
	public void handleServicesDiscovered(BluetoothGatt gatt, int status) {
		
		String deviceAddress = (gatt != null && gatt.getDevice() != null) ? gatt.getDevice().getAddress() : "null";
		
		Logger.trace("Services Discovered", "device", deviceAddress, "status", status);
		
		Logger.debug(String.format("[BTD] Services discovered: %s", BluetoothUtils.statusToString(status)));
		
		listUuids(gatt);
		
		// Handle depending on whether we have connected to a scanned or paired device
		if (pairingAddress != null && pairingAddress.length() > 0) {
			handleScannedDeviceDiscoveredServices(gatt, status);
		}
		else if (settings.bluetoothInfo.getPairedTagAddress()!= null && settings.bluetoothInfo.getPairedTagAddress().length() > 0) {
			handlePairedDeviceDiscoveredServices(gatt, status);
		}
		
		return;
	}
	
	private boolean handleActionAfterDisconnect(BluetoothTagConnectionState connectionState) {
		
		Logger.debug("Handle action after tag disconnection", "state", connectionState);
		
		try {
			switch (connectionState) {
			// These states are only reported. SCANNING also toggles the adapter. Any other state
			// returns false, so the caller goes on to reconnect.
			case DISCONNECTED:					// Indicate not connected
			case NOT_PAIRED:					// Indicate not connected as not paired
			case UNSUPPORTED_DEVICE:			 
				bluetoothHelper.updateConnectionState(connectionState);
				break;
	
			case SCANNING:						// Restart the Bluetooth adapter and start scanning
				Logger.debug(String.format("[BTD] Toggling Bluetooth"));
				bluetoothHelper.toggleBluetooth(BluetoothTagConnectionState.SCANNING);
	
				return true;
	
			default:
				return false;
			}
		}
		finally {
			this.connStateAfterDisconnect = null;
		}
		
		return true;
	}
	
	/**
	 * Sets the button connection to an error state, and reconnects if still in range
	 * @param errorState The connection state to report
	 * @param error The bluetooth error code, or null
	 */
	private void handleTagDisconnected(BluetoothTagConnectionState errorState, String error) {
		
		Logger.debug("Handle tag disconnection", "state", errorState, "error", error);
		
		// Cancel any currently active battery check
		try {
			bluetoothHelper.bluetoothAccessory().cancelBatteryCheck();
		} catch (BluetoothAccessoryNotSetException e) {
			// Carry on. The accessory has not been set
		} 
			
		// Are we still scanning?
		if (pairingAddress != null && pairingAddress.length() > 0) {
			bluetoothHelper.updateConnectionState(BluetoothTagConnectionState.UNSUPPORTED_DEVICE, error);
			
			startReconnectTimer(2 * 1000);
			return;
		}

		bluetoothHelper.updateConnectionState(errorState, error);
		
		// A start time of 0 means the tag last connected successfully, so this failure opens a new
		// period and re-arms the one-shot lost-connection notification.
		if (startFailurePeriodTime == 0) {
			notificationShownThisFailurePeriod = false;
			startFailurePeriodTime = System.currentTimeMillis();
		}
		else if (!notificationShownThisFailurePeriod && GeneralUtils.getSecondsElapsed(startFailurePeriodTime) >= settings.bluetoothInfo.getLostConnectionTimeout()) {
			notificationShownThisFailurePeriod = true;
			bluetoothHelper.notification().tagDisconnected();
		}
		
		// Check if we have an action to be performed once we have disconnected
		if (connStateAfterDisconnect != null && handleActionAfterDisconnect(connStateAfterDisconnect)) {
			return;
		}
		
		// Toggle the Bluetooth adapter if enough failures have occurred and 20 minutes have passed since the last toggle
		if (isBluetoothToggleRequired()) {
			lastConnFailToggle = System.currentTimeMillis();
			failuresSinceToggle = 0;
			
			// Restart the Bluetooth adapter and reconnect
			Logger.debug(String.format("[BTD] Toggling Bluetooth"));
			bluetoothHelper.toggleBluetooth(BluetoothTagConnectionState.CONNECTING);
			
			return;
		}
		
		// Increment toggle count and wait before reconnecting
		failuresSinceToggle++;
		startReconnectTimer(getReconnectDelay());
	}
	
	private long getReconnectDelay() {
		Logger.trace("Get reconnect delay");
		
		// The elapsed time is measured from the start of the current failure period.
		// handleTagConnected resets that start to 0 and only handleTagDisconnected sets it again,
		// so this is read after that reset.
		long periodElapsed = System.currentTimeMillis() - startFailurePeriodTime;
		
		for (long[] delay : RECONNECT_DELAYS) {
			if (delay[0] == 0) {
				return delay[1];
			}
			
			if (periodElapsed <= delay[0]) {
				return delay[1];
			}
		}
		
		// This is reached only if no row has a 0 bound. With the current table the 0 row always
		// returns first.
		return 10 * 1000;
	}
	
	private void cancelReconnectTimer() {
		Logger.trace("Cancel reconnect timer");
		
		if (timerReconnect != null) {
			timerReconnect.cancel();
			timerReconnect = null;
		}
	}
	
	private void startReconnectTimer(long dueTime) {
		Logger.trace("Start reconnect timer", "delay", dueTime);
		
		cancelReconnectTimer();
		
		timerReconnect = new Timer("timerReconnect");
		timerReconnect.schedule(new TimerTask() {
			@Override
			public void run() {
				Logger.debug("Connecting to device after wait");
				connect();
			}
		}, dueTime);	
	}
	
	private boolean allowReconnect() {
		return false;
	}
	
	/**
	 * Performs actions required once we have successfully connected to the tag
	 */
	private void handleTagConnected(final BluetoothGatt gatt) {
		Logger.debug("Handle tag connection");
		
		bluetoothHelper.notification().tagConnected();

		// A successful connection ends the failure period. The next disconnect starts a new one
		// and restarts the reconnect delays from the shortest row.
		startFailurePeriodTime = 0;
		
		bluetoothHelper.updateConnectionState(BluetoothTagConnectionState.DISCOVERING);
		
		settings.bluetoothInfo.setLastTagConnectionTime(System.currentTimeMillis());
		settings.bluetoothInfo.save();
		
		screenHelper.updateConnectedTime(settings.bluetoothInfo.getLastTagConnectionTime());
		
		// The stored battery level is shown only if it has a timestamp and lies within 0–100.
		if (settings.bluetoothInfo.getBatteryLevelTimestamp() > 0 && 
				settings.bluetoothInfo.getBatteryLevel() >= 0 && 
				settings.bluetoothInfo.getBatteryLevel() <= 100) {
			
			Logger.info("Update the screen battery level from stored values", "batteryLevel", settings.bluetoothInfo.getBatteryLevel(), "timestamp", settings.bluetoothInfo.getBatteryLevelTimestamp());
			
			screenHelper.updateBatteryLevel(settings.bluetoothInfo.getBatteryLevel(), settings.bluetoothInfo.getBatteryLevelTimestamp());
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				Logger.error("[BTD] Unable to create Bluetooth bond with device. Already bonded?");
				
	    		// Begin remote RSSI reading
			    if (gatt.readRemoteRssi()) {
			    	Logger.info("[BTD] Reading remote RSSI");
			    } else {
			    	Logger.error("[BTD] Unable to read remote RSSI");
			    }
			}
		}, "Discovering services").start();
	}
	
	/**
	 * Prints the UUID list
	 * @param gatt
	 */
	private void listUuids(BluetoothGatt gatt) {
		Logger.trace("List the devices UUIDs");
		
		if (gatt == null) {
			return;
		}
		
		Logger.debug(String.format("[BTD] Services discovered: %d", gatt.getServices().size()));

		for (BluetoothGattService service : gatt.getServices()) {
			Logger.debug(String.format("Service: %s", service.getUuid().toString()));

			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
				Logger.debug(String.format("    Characteristic: %s", characteristic.getUuid().toString()));

				for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
					Logger.debug(String.format("        Descriptor: %s", descriptor.getUuid().toString()));
				}
			}
		}
	}
	
	/**
	 * Checks the list of UUIDs matches those expected for this device
	 * @param gatt
	 * @return Boolean value. Currently always true
	 */
	private boolean checkUuids(BluetoothGatt gatt) {
		Logger.debug("Check the devices UUIDs");
		
		return true;
	}
	
	/**
	 * Returns a Boolean value indicating whether the Bluetooth adapter needs to be switched off and on again
	 * @return Boolean value. True if a toggle is required
	 */
	private boolean isBluetoothToggleRequired() {
		// Both conditions must hold: at least MIN_FAILURES_BEFORE_TOGGLE failures, and
		// BT_TOGGLE_FAILURE_PERIOD elapsed since the last toggle. lastConnFailToggle starts at 0,
		// so the time check passes before the first toggle.
		if (failuresSinceToggle < MIN_FAILURES_BEFORE_TOGGLE) {
			Logger.trace("Bluetooth toggle not required: Minimum number of failures not reached", "failuresSinceToggle", failuresSinceToggle, "MIN_FAILURES_BEFORE_TOGGLE", MIN_FAILURES_BEFORE_TOGGLE);
			return false;
		}
		
		long elapsed = GeneralUtils.getMillisecondsElapsed(lastConnFailToggle);
		
		// Has enough time elapsed since the last toggle?
		if (elapsed < BT_TOGGLE_FAILURE_PERIOD) {
			Logger.trace("Bluetooth toggle not required: Minimum failure period not yet elapsed");
			return false;
		}
		
		Logger.debug("Bluetooth toggle is required");
		return true;
	}
	
	/**
	 * Checks whether to allow the connect button to be used
	 * @return Boolean value. True if the connect button should be active
	 */
	public boolean allowConnect() {
		// The connect button is enabled only when a tag is saved and the state is idle or failed.
		if (settings.bluetoothInfo.getPairedTagAddress() != null && settings.bluetoothInfo.getPairedTagAddress().length() > 0) {
			switch (bluetoothHelper.getConnState()) {
			
				case DISCONNECTED:
				case UNSUPPORTED_DEVICE:
				case CONNECT_ERROR:
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Checks whether to allow the disconnect button to be used
	 * @return Boolean value. True if the disconnect button should be active
	 */
	public boolean allowDisconnect() {
		// States are matched by their ordinal
		switch (bluetoothHelper.getConnState().ordinal()) {
			case 1:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				return true;
		}
		
		return false;
	}
	
	/**
	 * Checks whether to allow the forget button to be used
	 * @return Boolean value. True if the forget button should be active
	 */
	public boolean allowForget() {
		Logger.trace("Check if forget is allowed");
		
		if (settings.bluetoothInfo.getPairedTagAddress() == null || settings.bluetoothInfo.getPairedTagAddress().length() == 0) {
			Logger.debug("Unable to forget because no tag is paired");
			return false;
		}

		// States not listed fall through and return false.
		switch (bluetoothHelper.getConnState()) {
			case DISCOVERING:
				return false;
				
			case UNSUPPORTED_DEVICE:
			case BLUETOOTH_OFF:
			case CONNECTED:
			case CONNECTING:
			case CONNECT_ERROR:
			case DISCONNECTED:
			case DISCONNECTING:
				return true;
		}
		
		return false;
	}
}
