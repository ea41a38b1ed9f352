package org.zaldetia.alertclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.persistence.AndroidPersistence;
import org.zaldetia.alertclient.standin.StandInAlertServer;

/**
 * The jobs that set the app up with its server, run from the start: initialisation by SMS, the
 * server check, the options and the status types.
 */
public class ServerSetUpTest extends AlertClientHost
{
	@Test
	public void firstRunInitialisesBySmsThenChecksWithTheServer() throws Exception
	{
		launchAndWaitForServerCheck();

		Intent sms = nextSms();
		assertTrue(sms.getDataString().startsWith("smsto:+"));
		String message = smsText(sms);

		StandInAlertServer.Request check = awaitRequest(request -> request.action == 1);
		assertNotNull(check.field("inittag"));
		assertTrue(message, message.startsWith("[ACP]") && message.contains("[" + check.field("inittag") + "]"));
		assertTrue(pageTexts().contains("Initialised and checked"));
	}

	@Test
	public void aDeviceTheServerDoesNotKnowIsRefused() throws Exception
	{
		server = new StandInAlertServer(0, new File("stubs/data"));
		server.acceptOnly("another-device");
		launch();
		answerDialog("Yes");

		waitFor(() -> pageTexts().stream().anyMatch(text -> text.startsWith("Initialisation failed")));
		assertFalse(helper.getSettings().appInfo.getServerCheckPassed());
		assertFalse(drawerPages().contains("Alerts"));
		assertTrue(server.requests().stream().noneMatch(request -> request.action == 3));
	}

	@Test
	public void optionsAndStatusTypesFromTheServerAreApplied() throws Exception
	{
		launchAndWaitForServerCheck();
		waitFor(() -> "+447700900001".equals(helper.getSettings().userInfo.getRedAlertNo()));

		assertEquals(server.getUrl(), helper.getSettings().accountInfo.getServerPath());
		assertArrayEquals(new int[] { 15, 30, 60 }, helper.getSettings().userInfo.getAmberTimes());

		openPage("Report Status");
		assertEquals("Report Status", activity.get().getSupportActionBar().getTitle());
		ListView statuses = activity.get().findViewById(R.id.mainListView);
		waitFor(() -> statuses.getCount() == 3);
		assertEquals("On site", String.valueOf(statuses.getItemAtPosition(0)));
		assertEquals("Finished", String.valueOf(statuses.getItemAtPosition(2)));
	}

	@Test
	public void theOptionsLoadSavesTheBluetoothTagSettingsAndReportingTimes() throws Exception
	{
		server = new StandInAlertServer(0, dataFolder(options -> options.replaceFirst("<settings", "<settings bt-allow-edit-low-battery-level=\"true\" bt-low-battery-level=\"25\"")
				.replace("<lck-scr", "<reporting rep-retry-time=\"30\" rep-gps-check-freq=\"5,60,600&#10;5,60,600&#10;60,120,900\" rep-freq-gprs=\"0,3600,100&#10;5,60,0\"/><lck-scr")));

		launchAndWaitForServerCheck();
		waitFor(() -> {
			try
			{
				return new Settings(new AndroidPersistence(app)).bluetoothInfo.getLowBatteryLevel() == 25;
			}
			catch (Exception e)
			{
				return false;
			}
		});
		Settings saved = new Settings(new AndroidPersistence(app));
		assertTrue(saved.bluetoothInfo.getAllowEditLowBatteryLevel());
		assertEquals(30, saved.accountInfo.getGpsReportRetryTime());
		assertArrayEquals(new int[][] { { 5, 60, 600 }, { 5, 60, 600 }, { 60, 120, 900 } }, saved.accountInfo.getGpsCheckFrequencies());
		assertArrayEquals(new int[][] { { 0, 3600, 100 }, { 5, 60, 0 } }, saved.accountInfo.getReportingGPRS());
	}

	@Test
	public void elementsWithoutContentInTheOptionsAreReadPast() throws Exception
	{
		// An empty amber list, a network element holding only white space and an empty notifications element
		server = new StandInAlertServer(0, dataFolder(options -> options.replaceAll("<amber-times>.*</amber-times>", "<amber-times/>")
				.replace("<lck-scr", "<network>\n\t</network><notifications></notifications><lck-scr")));

		launchAndWaitForServerCheck();
		// cleared only once the whole document has been read
		waitFor(() -> !helper.getSettings().appInfo.isFirstOptionsLoad());

		assertEquals(0, helper.getSettings().userInfo.getAmberTimes().length);
		assertArrayEquals(new int[] { 10, 20, 30 }, helper.getSettings().userInfo.getDelayTimes());
	}

	@Test
	public void reinitialisingFromTheStatusMenuChecksAgainWithANewTag() throws Exception
	{
		launchAndWaitForServerCheck();
		String firstTag = awaitRequest(request -> request.action == 1).field("inittag");

		chooseMenuItem("Re-initialise");
		openPage("Alerts");
		activity.get().invalidateOptionsMenu();
		idle();
		answerDialog("Yes");

		awaitRequest(request -> request.action == 1 && !firstTag.equals(request.field("inittag")));
		waitFor(() -> !helper.isInitialising());
		assertTrue(helper.getSettings().appInfo.getServerCheckPassed());
	}
}
