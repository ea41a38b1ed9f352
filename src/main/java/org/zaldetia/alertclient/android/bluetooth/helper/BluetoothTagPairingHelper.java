/*
 * Drives pairing with a Bluetooth tag. Pairing begins with choosing an accessory type, then
 * scanning for matching devices, then handing the user's choice to the connect logic.
 * deviceTypeSelected stores the accessory and calls startScanning. startScanning either prepares a
 * scan or first disconnects a connected tag, depending on the connection state. prepareDeviceScan
 * opens the pairing Activity, closes any GATT connection and sets the SCANNING state.
 * setPairingDeviceListener stores the pairing UI and starts the scan itself. Results come from an
 * LE scan callback below API 21, or from a discovery broadcast receiver on API 21 and above. Both
 * paths pass through deviceFound, which forwards only LE devices whose name matches the accessory.
 * Selecting or cancelling a device stops the scan, drops the UI and restores the connection state.
 */
package org.zaldetia.alertclient.android.bluetooth.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.Vector;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.activity.bluetooth.BluetoothDeviceTypeActivity;
import org.zaldetia.alertclient.android.activity.bluetooth.BluetoothPairingActivity;
import org.zaldetia.alertclient.android.bluetooth.BluetoothTaskHelper;
import org.zaldetia.alertclient.android.bluetooth.IBluetoothTagHelper;
import org.zaldetia.alertclient.android.bluetooth.devices.BluetoothAccessory;
import org.zaldetia.alertclient.android.bluetooth.devices.BluetoothAccessoryNotSetException;
import org.zaldetia.alertclient.android.bluetooth.devices.IBluetoothDeviceTypeSelection;
import org.zaldetia.alertclient.android.bluetooth.misc.BluetoothTagConnectionState;
import org.zaldetia.alertclient.android.bluetooth.pairing.IBluetoothTagPairing;
import org.zaldetia.alertclient.android.bluetooth.pairing.IBluetoothTagPairingUi;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.screen.bluetoothtag.IBluetoothTagScreenListener;

public class BluetoothTagPairingHelper extends BluetoothTaskHelper implements IBluetoothTagPairing, IBluetoothDeviceTypeSelection {

	/**
	 * Only used below API 21; keeping one instance lets stopLeScan and startLeScan refer to the
	 * same callback.
	 */
	private BluetoothAdapter.LeScanCallback scanCallback;
	private IBluetoothTagPairingUi tagPairingUi;
	
	public BluetoothTagPairingHelper(IBluetoothTagHelper bluetoothHelper, IBluetoothTagScreenListener screenListener, IClientListener clientListener, Context context) {
		super(bluetoothHelper, screenListener, clientListener, context);
		initialiseScanCallback();
		
		// Register the discovery broadcast receiver if we are using API >= 21
		registerDiscoveryBroadcastReceiver();
	}

	private void initialiseScanCallback() {
		Logger.debug("Initialising Bluetooth scan callback");
		
		scanCallback = new BluetoothAdapter.LeScanCallback() {

			@Override
			public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
				// The null checks only protect the log line; deviceFound still receives the device
				// as given.
				Logger.trace("[BTD] Scan found device", "device", (device != null ? device.getAddress() : ""), "name", (device != null ? device.getName() : ""), "rssi", rssi);
				
				deviceFound(device);
			}
			
		};
	}
	
	/**
	 * Registering the UI starts a scan straight away, and returning this gives the UI the
	 * selection and cancel callbacks.
	 */
	public IBluetoothTagPairing setPairingDeviceListener(IBluetoothTagPairingUi listener) {
		Logger.debug("Setting pairing device listener (Activity)");

		tagPairingUi = listener;
		// Request a scan for Bluetooth devices to pair with
		scanForDevices();
		
		return this;
	}
	
	/**
	 * These are the same states in which startScanning either prepares a scan or, for CONNECTED,
	 * disconnects first.
	 */
	public boolean allowPairing() {
		Logger.trace("Check if pairing is allowed");
		boolean result;
		switch (bluetoothHelper.getConnState()) {
			case UNSUPPORTED_DEVICE:
			case NOT_PAIRED:
			case DISCONNECTED:
			case CONNECT_ERROR:
			case CONNECTED:
				result = true;
				break;
			default:
				result = false;
		}
		
		return result;
	}

	public void startDeviceTypeSelection() {
		Logger.debug("Starting device type Activity");
		// Launch BluetoothDeviceTypeActivity
		Intent deviceTypeIntent = new Intent(context, BluetoothDeviceTypeActivity.class);
		// Android requires FLAG_ACTIVITY_NEW_TASK when an Activity is started from a Context that
		// is not an Activity.
		deviceTypeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(deviceTypeIntent);
		
		Logger.debug("Started device type Activity");
	}
	
	private void startScanning() {
		Logger.info("Start pairing");
		
		// The connection state decides whether a scan can begin now, must wait for a disconnect,
		// or is refused.
		switch (bluetoothHelper.getConnState()) {
			case UNSUPPORTED_DEVICE:
			case NOT_PAIRED:
			case DISCONNECTED:
			case CONNECT_ERROR:
				prepareDeviceScan();
				break;
			case CONNECTED:
				Logger.info("Need to disconnect from device before attempting to start pairing", "state", bluetoothHelper.getConnState());
				// SCANNING is passed as the state to reach after disconnecting; no scan is
				// prepared in this call.
				bluetoothHelper.disconnectDevice(BluetoothTagConnectionState.SCANNING);
				break;
			case BLUETOOTH_OFF:
			case SCANNING:
			case CONNECTING:
			case DISCOVERING:
			case DISCONNECTING:
			case INITIALISING:
				// Bluetooth being off or a transition in progress refuses the request; only a
				// warning is logged.
				Logger.warn("Attempt to start pairing was denied due to current state", "state", bluetoothHelper.getConnState());
				break;
			default:
				break;
		}
	}

	private void deviceFound(final BluetoothDevice device) {
		Logger.info("Bluetooth device found", "device", (device != null ? device.getAddress() : ""), "name", (device != null ? device.getName() : ""));
		
		// Just add Bluetooth LowEnergy devices that match the device name
		if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
			try {
				// The selected accessory decides which names match; with no accessory set, the
				// device is dropped and an error is logged.
				if(bluetoothHelper.bluetoothAccessory().isDeviceNameMatch(device.getName())) {
					// tagPairingUi is null after stopPairing or prepareDeviceScan, so results that
					// arrive then are ignored.
					if (tagPairingUi != null) {
						tagPairingUi.deviceFound(device);
					}
				}
			}
			catch (BluetoothAccessoryNotSetException e) {
				Logger.error("Error processing device found: Accessory not set");
			}
		}
	}

	@Override
	public void pairingDeviceSelected(BluetoothDevice device) {
		Logger.debug("User selected a Bluetooth device to pair with", "device", (device != null ? device.getAddress() : "null"));
		// Stop pairing activities
		stopPairing();
		// Connect to the selected device
		bluetoothHelper.connectToSelectedTag(device.getAddress());
	}
	
	@Override
	public void pairingDeviceCancelled() {		
		Logger.debug("User cancelled Bluetooth device pairing");
		// Stop pairing activities
		stopPairing();
	}
	
	private void prepareDeviceScan() {
		Logger.debug("Preparing device scan for pairing");
		
		// New pairing initiated - discard any previous listener just in case...
		tagPairingUi = null;
		
		//Ensure that device supports Bluetooth and Bluetooth is enabled
		if (!bluetoothHelper.isBluetoothEnabled()) {
			Logger.debug("Bluetooth is turned off");
			
			// With Bluetooth off, the user sees a message and the state becomes BLUETOOTH_OFF; no
			// Activity is launched.
			clientListener.showMessage("Bluetooth is turned off");
			bluetoothHelper.updateConnectionState(BluetoothTagConnectionState.BLUETOOTH_OFF);
		}
		else {
			// Launch BluetoothPairingActivity
			Logger.debug("Starting pairing result Activity");
			Intent pairingIntent = new Intent(context, BluetoothPairingActivity.class);
			pairingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			context.startActivity(pairingIntent);
			
			Logger.debug("Started pairing result Activity");
			
			// Disconnect from device
			if (bluetoothHelper.bluetoothGatt() != null) {
				Logger.debug("[BTD] Disconnecting");
				bluetoothHelper.bluetoothGatt().disconnect();
				bluetoothHelper.bluetoothGatt().close();
			}
			
			// Register that we are patiently waiting
			bluetoothHelper.updateConnectionState(BluetoothTagConnectionState.SCANNING);
		}
	}

	public void scanForDevices() {
		Logger.debug("[BTD] Scan for devices");
		
		boolean result;
		
		// On API 21 and above, classic discovery is used and its results arrive through the
		// broadcast receiver; a discovery already running is cancelled first so a fresh one
		// starts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Logger.trace("API 21+, so use startDiscovery()");
			if (bluetoothHelper.bluetoothAdapter().isDiscovering()) {
				Logger.debug("[BTD] Cancelling discovery");
				bluetoothHelper.bluetoothAdapter().cancelDiscovery();
			}
			result = bluetoothHelper.bluetoothAdapter().startDiscovery();
		}
		else {
			Logger.trace("Before API 21, so use startLeScan()");
			// Stopping the LE scan before starting it avoids a second scan on the same callback.
			bluetoothHelper.bluetoothAdapter().stopLeScan(scanCallback);
			result = bluetoothHelper.bluetoothAdapter().startLeScan(scanCallback);
		}
		
		// If the scan could not start, the user is told and no retry is made here.
		if (!result) {
			Logger.warn("Bluetooth scan not started...");
			clientListener.showMessage("Unable for scan for devices");
		}
		else {
			Logger.info("Bluetooth scan started");
			// Before API 21 the UI is not notified by the discovery receiver, so notify it here
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				Logger.debug("Before API 21, so manually notify Activity that we have started scan");
				if (tagPairingUi != null) {
					tagPairingUi.scanStarted();
				}
			}
		}
	}

	private void stopPairing() {
		Logger.debug("Stop Bluetooth device pairing");

		// Stop listening for Bluetooth devices
		tagPairingUi = null;
		
		Logger.debug("[BTD] Cancelling discovery");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Logger.debug("API 21+, so use cancelDiscovery()");
			// Stop looking for Bluetooth devices
			bluetoothHelper.bluetoothAdapter().cancelDiscovery();
		}
		else {
			Logger.debug("Before API 21, so use stopLeScan()");
			// Stop looking for Bluetooth devices
			bluetoothHelper.bluetoothAdapter().stopLeScan(scanCallback);
		}
		
		// Restore connection state
		bluetoothHelper.updateConnectionState();
	}

	private void registerDiscoveryBroadcastReceiver() {
		// We only need to register the discovery broadcast receiver if we are using API >= 21
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Logger.trace("Before API 21, so we don't need to register discovery receiver");
			return;
		}
		
		Logger.debug("API 21+, so we need to register discovery receiver");
		
		IntentFilter discoveryIntentFilter = new IntentFilter();
		
		discoveryIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		discoveryIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		discoveryIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		
		// The receiver is registered once per helper from the constructor and stays registered for
		// the given Context.
		context.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.trace("Received broadcast", "action", (intent != null ? intent.getAction() : "null"));
				
				BluetoothDevice device;
				
				if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
					Logger.debug("[BTD] Bluetooth discovery started");
					if (tagPairingUi != null) {
						tagPairingUi.scanStarted();
					}
				}
				else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
					Logger.debug("[BTD] Bluetooth discovery finished");
					if (tagPairingUi != null) {
						tagPairingUi.scanComplete();
						
						// A finished discovery with zero devices in the UI starts another scan.
						// This repeats until a device is listed or the UI is cleared.
						if (tagPairingUi.deviceCount() == 0) {
							// If discovery stopped and no devices found - retry
							scanForDevices();
						}						
					}
				}
				else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
					Logger.debug("[BTD] Bluetooth device found");
					// Discovery has found a device. Get the BluetoothDevice object and its info from the Intent.
					device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					
					// deviceFound still applies the LE type and name checks to this device.
					if (tagPairingUi != null && device != null) {
						Logger.debug("Found device", "deviceAddress", device, "deviceName", device.getName());
						deviceFound(device);
					}
				}
				else if (BluetoothDevice.ACTION_UUID.equals(intent.getAction())) {
					Logger.debug("[BTD] Bluetooth UUID returned");
					device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					
					// Unlike ACTION_FOUND, this path forwards the device to the UI without the LE
					// or name checks.
					if (tagPairingUi != null && device != null) {
						tagPairingUi.deviceFound(device);
					}
				}
			}
			
		}, discoveryIntentFilter);
	}
	
	
	/**
	 * Implements the callback on the completion of {@link BluetoothTagPairingHelper#startDeviceTypeSelection()}
	 * @param accessory the chosen BluetoothAccessory option
	 */
	@Override
	public void deviceTypeSelected(BluetoothAccessory accessory) {
		// The accessory must be set before scanning, because deviceFound uses it to match device
		// names.
		bluetoothHelper.setBluetoothAccessory(accessory);
		startScanning();
	}

	/**
	 * Returns all Bluetooth accessory options
	 */
	@Override
	public Vector<BluetoothAccessory> getBluetoothAccessories() {
		return bluetoothHelper.getBluetoothAccessories();
	}

	/**
	 * Implements the callback on user cancelling during {@link BluetoothTagPairingHelper#startDeviceTypeSelection()}
	 */
	@Override
	public void deviceTypeCancelled() {}

	/**
	 * Returns this same helper as the device type selection callback.
	 */
	public IBluetoothDeviceTypeSelection getDeviceSelectionListener() {
		return this;
	}
}
