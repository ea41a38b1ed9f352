package org.zaldetia.alertclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.zaldetia.alertclient.android.activity.bluetooth.BluetoothDeviceTypeActivity;
import org.zaldetia.alertclient.android.activity.bluetooth.BluetoothPairingActivity;
import org.zaldetia.alertclient.android.activity.bluetooth.BluetoothSettingsActivity;
import org.zaldetia.alertclient.android.bluetooth.devices.BluetoothAccessoryZonithIdBadge;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.persistence.AndroidPersistence;
import org.zaldetia.alertclient.android.screen.alert.AlertView;
import org.zaldetia.alertclient.android.softwareupdate.SwUpdateService;
import org.zaldetia.alertclient.standin.StandInAlertServer;

/**
 * The Bluetooth tag, red-call mode and software update jobs, run from the start.
 */
public class TagCallAndUpdateTest extends AlertClientHost
{
	private static final String BADGE_ADDRESS = "00:11:22:33:44:55";
	private static final String BADGE_NAME = "A1B2C3D4E5F6";
	private static final UUID BADGE_KEY_SERVICE = UUID.fromString("2b6d6fb5-5a3b-4436-8d9e-80adffa26ecd");
	private static final UUID BADGE_KEY = UUID.fromString("2b6d8263-5a3b-4436-8d9e-80adffa26ecd");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	private static final String UPDATE_URL = "http://127.0.0.1/updates/alertclient-2.0.0.apk";
	private static final String UPDATE_OPTIONS = "pdf-user-guide-link=\"http://127.0.0.1/guide.pdf\" sw-app-url=\"" + UPDATE_URL
			+ "\" sw-latest-ver=\"2.0.0\" sw-notify-user=\"true\"";

	@Before
	public void bluetoothOn()
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	// ---------------------------------------------------------------- Bluetooth tag

	@Test
	public void aTagIsPairedConnectedShowsItsBatteryAndIsForgotten() throws Exception
	{
		launchAndWaitForServerCheck();
		// The tag page shows once the server check passed; its pairing menu needs the red button the options enable
		waitFor(() -> helper.getSettings().accountInfo.getRedButtonEnabled());
		openPage("Bluetooth Tag");
		// The tag helper started before the server check passed, so it shows disconnected
		waitFor(() -> pageTexts().contains("Disconnected"));

		BluetoothGatt gatt = pairBadge();
		waitFor(() -> pageTexts().contains("Connected"));
		Settings saved = new Settings(new AndroidPersistence(app));
		assertEquals(BADGE_ADDRESS, saved.bluetoothInfo.getPairedTagAddress());
		assertEquals(BluetoothAccessoryZonithIdBadge.class.getCanonicalName(), saved.bluetoothInfo.getPairedTagType());
		assertTrue(pageTexts().contains("TAP Badge\n" + BADGE_NAME + " [" + BADGE_ADDRESS + "]"));

		// The battery alarm set on connection reads the level 5 s later
		waitFor(() -> pageTexts().stream().anyMatch(text -> text.startsWith("87% at ")));

		chooseMenuItem("Forget Tag");
		waitFor(() -> pageTexts().contains("Not Paired"));
		assertEquals("", new Settings(new AndroidPersistence(app)).bluetoothInfo.getPairedTagAddress());
		assertTrue(shadowOf(gatt).isClosed());
		assertFalse(pageTexts().stream().anyMatch(text -> text.startsWith("87% at ")));
	}

	@Test
	public void theLostConnectionTimeoutTheUserSavesDecidesWhenALostTagIsNotified() throws Exception
	{
		server = new StandInAlertServer(0, dataFolder("bt-allow-edit-lost-connection-timeout=\"true\""));
		launchAndWaitForServerCheck();
		waitFor(() -> helper.getSettings().bluetoothInfo.getAllowEditLostConnectionTimeout());
		openPage("Bluetooth Tag");

		// The user moves the lost connection timeout from 10 s down to 1 s and saves
		chooseMenuItem("Settings");
		ActivityController<BluetoothSettingsActivity> tagSettings = startedActivity(BluetoothSettingsActivity.class);
		SeekBar timeout = tagSettings.get().findViewById(R.id.viewLostConnectionSeekBar);
		waitFor(() -> timeout.getProgress() == 6);
		for (int i = 0; i < 6; i++)
		{
			timeout.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		}
		assertEquals("1 sec", ((TextView) tagSettings.get().findViewById(R.id.viewLostConnectionValue)).getText().toString());
		// The screen's own action bar offers Update and Close once the settings load and one changes
		waitFor(() -> actionBarTitles(tagSettings.get()).equals(List.of("Update", "Close")));
		chooseMenuItem(tagSettings.get(), "Update");
		assertTrue(tagSettings.get().isFinishing());
		assertEquals(1, new Settings(new AndroidPersistence(app)).bluetoothInfo.getLostConnectionTimeout().intValue());

		BluetoothGatt gatt = pairBadge();
		waitFor(() -> pageTexts().contains("Connected"));
		openPage("Status");

		// The tag goes out of range; the reconnection 2 s later fails too, over a second after
		shadowOf(gatt).notifyDisconnection(BADGE_ADDRESS);
		BluetoothGatt retry = awaitConnection(BADGE_ADDRESS, gatt);
		assertNull(shownNotification(2));
		shadowOf(retry).getGattCallback().onConnectionStateChange(retry, 133, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		Notification lost = shownNotification(2);
		assertNotNull(lost);
		assertEquals("Tag Connection Lost", lost.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// Tapping it shows the Bluetooth Tag page; the tag comes back and the notification goes
		lost.contentIntent.send();
		waitFor(() -> "Bluetooth Tag".equals(String.valueOf(activity.get().getSupportActionBar().getTitle())));
		answerAsBadge(awaitConnection(BADGE_ADDRESS, retry), 87);
		waitFor(() -> pageTexts().contains("Connected"));
		assertNull(shownNotification(2));
	}

	// ---------------------------------------------------------------- red-call mode

	@Test
	public void aRedAlertCallsTheRedNumberUntilTheServerStopsRedCallMode() throws Exception
	{
		launchAndWaitForServerCheck();
		waitFor(() -> "+447700900001".equals(helper.getSettings().userInfo.getRedAlertNo()));
		openPage("Alerts");

		holdRedAlertButton();
		awaitRequest(commandResponse(10));
		waitFor(() -> !telecom().getAllOutgoingCalls().isEmpty());
		assertEquals("tel:+447700900001", telecom().getOnlyOutgoingCall().address.toString());
		assertTrue(helper.m_alertHelper.getRedCallListener().isInRedCallMode());

		// The server's command 12 comes with the next pull, which a push starts
		server.queueCommand("TAP:12:");
		push();
		awaitRequest(request -> request.messageType == 12 && request.detail.get(0).startsWith("20;"));
		assertFalse(helper.m_alertHelper.getRedCallListener().isInRedCallMode());
		assertEquals(1, telecom().getAllOutgoingCalls().size());
	}

	@Test
	public void redCallModeIsRefusedWithoutTheVoiceServiceOrARedNumber() throws Exception
	{
		File data = dataFolder();
		server = new StandInAlertServer(0, data);
		server.setEnabledServices(true, true, true, false, false);
		launchAndWaitForServerCheck();
		waitFor(() -> "+447700900001".equals(helper.getSettings().userInfo.getRedAlertNo()));

		// Server request 5 asks for red-call mode
		server.queueCommand("TAP:5:");
		push();
		awaitRequest(commandResponse(12));

		// The voice service is enabled, but the options lose the red number
		server.setEnabledServices(true, true, true, true, false);
		File options = new File(data, "options.xml");
		write(options, read(options).replace("red-phone=\"+447700900001\"", ""));
		server.queueCommand("TAP:1:");
		push();
		waitFor(() -> helper.getSettings().accountInfo.isServiceEnabled(3) && "".equals(helper.getSettings().userInfo.getRedAlertNo()));
		server.queueCommand("TAP:5:");
		push();
		awaitRequest(commandResponse(13));

		assertTrue(server.requests().stream().noneMatch(commandResponse(10)));
		assertTrue(telecom().getAllOutgoingCalls().isEmpty());
	}

	// ---------------------------------------------------------------- software update

	@Test
	public void anAnnouncedUpdateIsDownloadedWhenTheUserAcceptsOrTheServerAsks() throws Exception
	{
		server = new StandInAlertServer(0, dataFolder(UPDATE_OPTIONS + " sw-notify-start-tod=\"0\" sw-notify-end-tod=\"0\""));
		launchAndWaitForServerCheck();
		openPage("Support");
		waitFor(() -> pageTexts().contains("Update v2.0.0"));

		// The version check scheduled the update job; Android runs it when due
		runPendingJob(SwUpdateService.class);
		Notification announced = shownNotification(8888);
		assertNotNull(announced);
		assertEquals("Software update v2.0.0 is available", announced.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		announced.contentIntent.send();
		idle();
		// The activity brought to the front has the window focus
		activity.windowFocusChanged(true);
		answerDialog("Yes");
		awaitRequest(commandResponse(44));
		waitFor(() -> downloads().size() == 1);
		assertEquals(UPDATE_URL, downloads().get(0).getUri().toString());
		assertNull(shownNotification(8888));

		// The download manager reports the download complete
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloads().get(0).getId()));
		idle();
		awaitRequest(commandResponse(45));

		// The server's command 22 downloads the update without asking
		server.queueCommand("TAP:22:");
		push();
		waitFor(() -> downloads().size() == 2);
		assertEquals(UPDATE_URL, downloads().get(1).getUri().toString());
		waitFor(() -> server.requests().stream().filter(commandResponse(44)).count() == 2);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloads().get(1).getId()));
		idle();
		waitFor(() -> server.requests().stream().filter(commandResponse(45)).count() == 2);
	}

	@Test
	public void anUpdateIsNotAnnouncedOutsideTheNotifyTimeOfDay() throws Exception
	{
		// A window from one to two hours ahead of now never includes now
		Calendar now = Calendar.getInstance();
		int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		server = new StandInAlertServer(0, dataFolder(UPDATE_OPTIONS + " sw-notify-start-tod=\"" + (minutes + 60) % 1440
				+ "\" sw-notify-end-tod=\"" + (minutes + 120) % 1440 + "\""));
		launchAndWaitForServerCheck();
		openPage("Support");
		waitFor(() -> pageTexts().contains("Update v2.0.0"));

		runPendingJob(SwUpdateService.class);
		assertNull(shownNotification(8888));
	}

	// ---------------------------------------------------------------- helpers

	/** Discovery finds a Bluetooth LE device with the given name. */
	private void found(String address, String name)
	{
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
	}

	/**
	 * The user pairs the badge from the Bluetooth Tag page: Pair Tag, the badge type, then the
	 * badge among the devices discovery finds; the badge answers the connection.
	 */
	private BluetoothGatt pairBadge() throws InterruptedException
	{
		chooseMenuItem("Pair Tag");
		ActivityController<BluetoothDeviceTypeActivity> types = startedActivity(BluetoothDeviceTypeActivity.class);
		ListView typeList = types.get().findViewById(R.id.mainListView);
		waitFor(() -> typeList.getCount() == 2);
		assertEquals("TAP Badge", String.valueOf(typeList.getItemAtPosition(0)));
		assertEquals("CC Band", String.valueOf(typeList.getItemAtPosition(1)));
		shadowOf(typeList).performItemClick(0);
		idle();
		assertTrue(types.get().isFinishing());

		// Discovery finds an unrelated device and the badge; only the badge is listed
		ActivityController<BluetoothPairingActivity> pairing = startedActivity(BluetoothPairingActivity.class);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// The user looks away and back before anything is found; the scan goes on for the pick
		pairing.pause().stop().start().resume();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		found("66:55:44:33:22:11", "Headphones");
		found(BADGE_ADDRESS, BADGE_NAME);
		ListView deviceList = pairing.get().findViewById(R.id.mainListView);
		waitFor(() -> deviceList.getCount() == 1);
		assertEquals("[" + BADGE_ADDRESS + "] " + BADGE_NAME, String.valueOf(deviceList.getItemAtPosition(0)));
		shadowOf(deviceList).performItemClick(0);
		idle();
		assertTrue(pairing.get().isFinishing());

		return answerAsBadge(awaitConnection(BADGE_ADDRESS, null), 87);
	}

	/** Waits for the app to open a GATT connection to the address, other than the one given. */
	private BluetoothGatt awaitConnection(String address, BluetoothGatt previous) throws InterruptedException
	{
		ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		waitFor(() -> !device.getBluetoothGatts().isEmpty() && device.getBluetoothGatts().get(device.getBluetoothGatts().size() - 1) != previous);
		return device.getBluetoothGatts().get(device.getBluetoothGatts().size() - 1);
	}

	/**
	 * The badge answers the connection: it offers its key service and its battery service with
	 * the given level, and the link comes up.
	 */
	private BluetoothGatt answerAsBadge(BluetoothGatt gatt, int batteryLevel)
	{
		BluetoothGattService keys = new BluetoothGattService(BADGE_KEY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(BADGE_KEY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		key.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		keys.addCharacteristic(key);
		BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BATTERY_LEVEL,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		level.setValue(new byte[] { (byte) batteryLevel });
		battery.addCharacteristic(level);

		shadowOf(gatt).addDiscoverableService(keys);
		shadowOf(gatt).addDiscoverableService(battery);
		shadowOf(gatt).allowCharacteristicNotification(key);
		shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
		return gatt;
	}

	/**
	 * The user holds the red button of the Alerts page (the top left one) until the alert goes.
	 */
	private void holdRedAlertButton() throws InterruptedException
	{
		AlertView buttons = activity.get().findViewById(R.id.alertView);
		waitFor(() -> buttons.getWidth() > 0);
		float x = buttons.getWidth() / 4f;
		float y = buttons.getHeight() / 6f;
		long down = SystemClock.uptimeMillis();
		buttons.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		awaitRequest(request -> request.messageType == 3 && request.detail.get(0).startsWith("0:"));
		buttons.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * The notification with the id that the user sees: from Android 8 a device shows a
	 * notification only on a channel the app has created.
	 */
	private Notification shownNotification(int id)
	{
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(id);
		return notification != null && manager.getNotificationChannel(String.valueOf(notification.getChannelId())) != null ? notification : null;
	}

	private ShadowTelecomManager telecom()
	{
		return shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
	}

	/** Matches a CommandResponseMessage with the code. */
	private static Predicate<StandInAlertServer.Request> commandResponse(int code)
	{
		return request -> request.messageType == 11 && request.detail.get(0).startsWith(code + ";");
	}

	/** The downloads the app has handed to the download manager, oldest first. */
	private List<ShadowDownloadManager.ShadowRequest> downloads()
	{
		ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		List<ShadowDownloadManager.ShadowRequest> requests = new ArrayList<ShadowDownloadManager.ShadowRequest>();
		// Robolectric's download manager numbers them from 0
		for (long id = 0; id < manager.getRequestCount(); id++)
		{
			requests.add(shadowOf(manager.getRequest(id)));
		}
		return requests;
	}
}
