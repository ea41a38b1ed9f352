package org.zaldetia.alertclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.zaldetia.alertclient.android.message.notification.SimChangeMessage;
import org.zaldetia.alertclient.standin.StandInAlertServer;

/**
 * The location and notification jobs, run from the start: location reports and the Status page's
 * location menu, the keep-alive and notification checks the server is told about, a restart, and
 * a message the server missed.
 */
public class LocationAndNotificationsTest extends AlertClientHost
{
	private LocationManager locationManager;
	private int fixes;

	@Before
	public void switchLocationOn()
	{
		locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Each test starts with location on and GPS enabled, so the app can listen for fixes.
		shadowOf(locationManager).setLocationEnabled(true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void fixesAreReportedShownAndPushedAndReportingCanBeStopped() throws Exception
	{
		launchAndWaitForServerCheck();
		waitForOptions();

		// reporting is on (the options' initial-reporting): the first fix goes as the first report
		gpsAt(51.5007, -0.1246, () -> !locationReports(51.5007).isEmpty());
		assertEquals("3", reason(locationReports(51.5007).get(0)));
		waitFor(() -> pageTexts().contains("51.5007,-0.1246"));
		assertTrue(pageTexts().stream().anyMatch(text -> text.startsWith("Valid Fix (GPS)")));

		// a fix the app had begun before reporting stopped is still finished (the GPS below
		// answers it too), but only shown
		chooseMenuItem("Stop Reporting");
		awaitRequest(notification(9));
		waitFor(() -> pageTexts().contains("Reporting disabled"));
		assertTrue(menuTitles().contains("Start Reporting"));

		// Update Location only shows a fresh fix
		chooseMenuItem("Update Location");
		gpsAt(51.5081, -0.1281, () -> pageTexts().contains("51.5081,-0.1281"));

		// Push Location sends the last fix at once, then a fresh one, both as pushed
		chooseMenuItem("Push Location");
		gpsAt(51.5033, -0.1196, () -> !locationReports(51.5033).isEmpty());
		// Pushed reports carry reason "2": the last fix first, then the fresh one.
		List<StandInAlertServer.Request> pushed = server.requests(2).stream().filter(request -> "2".equals(reason(request))).collect(Collectors.toList());
		assertEquals(2, pushed.size());
		assertEquals(51.5081, latitude(pushed.get(0)), 1e-6);
		assertEquals(51.5033, latitude(pushed.get(1)), 1e-6);
		// the updated fix went only with the push
		assertEquals(1, locationReports(51.5081).size());

		chooseMenuItem("Start Reporting");
		awaitRequest(notification(8));
		// Start Reporting must register a GPS listener again.
		waitFor(() -> !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		assertFalse(pageTexts().contains("Reporting disabled"));
	}

	@Test
	public void periodicChecksAndDeviceChangesReachTheServer() throws Exception
	{
		launchAndWaitForServerCheck();

		// started, and the GPS provider found on
		awaitRequest(notification(0));
		awaitRequest(notification(25));

		// the user turns GPS off
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Changing the provider on its own sends nothing; the app learns of it from this
		// broadcast.
		app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
		awaitRequest(notification(24));

		// the hourly keep-alive logs the battery on the Status page
		app.sendBroadcast(battery(64));
		// The battery level is broadcast before the alarm, so the keep-alive reads 64%.
		alarmGoesOff("org.zaldetia.tecsos.android.core.KEEP_ALIVE_EVENT");
		waitFor(() -> pageTexts().contains("64%"));

		// a SIM change (GeneralDeviceInfo.getIMSI() gives none here, so the app's IMSI check
		// cannot raise it) goes with its code
		helper.addMessage(new SimChangeMessage("234150000000001", "234150000000002", 0));
		StandInAlertServer.Request simChange = awaitRequest(request -> request.messageType == 12 && request.detail.get(0).contains("234150000000002"));
		assertTrue(simChange.detail.get(0), simChange.detail.get(0).startsWith("12;"));
	}

	@Test
	public void aRestartKeepsShakeAlertsOffAndTellsTheServerItStoppedAndStarted() throws Exception
	{
		File data = dataFolder("enable-shake-alert=\"false\" enable-mandown-alert=\"false\"");
		server = new StandInAlertServer(0, data);

		// a device with an accelerometer
		SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// With an accelerometer present, only the options can keep the motion items out of the
		// menu.
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		launchAndWaitForServerCheck();
		waitForOptions();
		openPage("Alerts");
		assertEquals("Alerts", activity.get().getSupportActionBar().getTitle());
		assertFalse(menuTitles().contains("Motion Settings"));
		// a minute on, the app notes it is alive
		alarmGoesOff("org.zaldetia.alertclient.android.NOTIFICATION_EVENT");
		waitFor(() -> helper.getSettings().appInfo.getAppAliveTime() > 0);
		// Read before the restart; the server must later get it as "1;" followed by this time.
		long aliveTime = helper.getSettings().appInfo.getAppAliveTime();

		// the phone restarts with no network, so nothing but the saved settings can rule
		endProcess();
		ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that coverage can be restored below.
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		shadowOf(connectivityManager).setActiveNetworkInfo(null);
		// The same port, so the relaunched app reaches the new server.
		server = new StandInAlertServer(server.getPort(), data);
		launch();
		openPage("Alerts");
		assertEquals("Alerts", activity.get().getSupportActionBar().getTitle());
		List<String> menu = menuTitles();
		// With no network, only the saved options can keep the shake and mandown items off.
		assertFalse(menu.toString(), menu.contains("Motion Settings") || menu.contains("Enable Shake Alert") || menu.contains("Enable Mandown Alert"));

		// back in coverage, the server hears of the stop and the start
		shadowOf(connectivityManager).setActiveNetworkInfo(network);
		awaitRequest(request -> request.messageType == 12 && request.detail.get(0).equals("1;" + aliveTime));
		awaitRequest(notification(0));
	}

	@Test
	public void aLowBatteryTheServerMissedIsSentWhenItIsBack() throws Exception
	{
		launchAndWaitForServerCheck();
		waitForOptions();
		int port = server.getPort();
		// Stopped, so the first Low Battery attempt fails.
		server.stop();

		// the battery drops below the options' low-battery-level (20) and a minute passes
		app.sendBroadcast(battery(15));
		alarmGoesOff("org.zaldetia.alertclient.android.NOTIFICATION_EVENT");
		// the app's log shows the first try failing
		waitFor(() -> ShadowLog.getLogsForTag("alert.client").stream().anyMatch(log -> log.msg.contains("Low Battery failed")));
		long failed = System.currentTimeMillis();

		// The same port again, now with the stubs data.
		server = new StandInAlertServer(port, new File("stubs/data"));
		server.start();
		StandInAlertServer.Request lowBattery = awaitRequest(request -> request.messageType == 13);
		// Detail starts with the battery percent: 15 gives "15;".
		assertTrue(lowBattery.detail.get(0), lowBattery.detail.get(0).startsWith("15;"));
		// retried after the first back-off of 15 s (less the polling)
		assertTrue(lowBattery.time - failed > 14000);
	}

	/** Waits until the options from the server are applied throughout (the time Send Diagnostics reports). */
	private void waitForOptions() throws InterruptedException
	{
		waitFor(() -> helper.getDiagnostics().getLastSettingsLoadTime() > 0);
	}

	/** The device's GPS: whenever the app listens, a fix at the place (each a little less sure), until the condition holds. */
	private void gpsAt(double latitude, double longitude, BooleanSupplier until) throws InterruptedException
	{
		waitFor(() ->
		{
			// gpsFix is true only when a fix was given; each fix's accuracy is one worse than the
			// last, 5, 6, 7 and so on, across the whole test.
			if (gpsFix(latitude, longitude, 5 + fixes))
			{
				fixes++;
			}
			return until.getAsBoolean();
		});
	}

	private List<StandInAlertServer.Request> locationReports(double latitude)
	{
		return server.requests(2).stream().filter(request -> Math.abs(latitude(request) - latitude) < 1e-6).collect(Collectors.toList());
	}

	private static double latitude(StandInAlertServer.Request location)
	{
		// Detail fields are separated by ";": field 1 is the latitude and field 6 the reason.
		return Double.parseDouble(location.detail.get(0).split(";")[1]);
	}

	private static String reason(StandInAlertServer.Request location)
	{
		return location.detail.get(0).split(";")[6];
	}

	private static Predicate<StandInAlertServer.Request> notification(int code)
	{
		// The ";" keeps codes apart, so code 2 does not match "25;".
		return request -> request.messageType == 12 && request.detail.get(0).startsWith(code + ";");
	}

	private static Intent battery(int percent)
	{
		// A scale of 100 makes the level the percent: level 15 is 15%.
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100);
	}

	/** The process ends, as when the phone restarts: its receivers go, its files and alarms stay. */
	private void endProcess()
	{
		quit();
		shadowOf(app).clearRegisteredReceivers();
	}
}
