package org.zaldetia.alertclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.SimpleCrypto;
import org.zaldetia.alertclient.standin.StandInAlertServer;

/**
 * The jobs that set the app up with its server, run from the start: initialisation by SMS, the
 * server check, the options and the status types.
 */
public class ServerSetUpTest extends AlertClientHost
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void firstRunInitialisesBySmsThenChecksWithTheServer() throws Exception
	{
		launchAndWaitForServerCheck();

		Intent sms = shadowOf(app).getNextStartedActivity();
		while (!Intent.ACTION_SENDTO.equals(sms.getAction()))
		{
			sms = shadowOf(app).getNextStartedActivity();
		}
		assertTrue(sms.getDataString().startsWith("smsto:+"));
		String body = sms.getStringExtra("sms_body");
		assertTrue(body.startsWith("[AC]"));
		String message = SimpleCrypto.decryptSimple(GeneralUtils.convertHexStringToByteArray(body.substring(4)));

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

		ListView drawer = activity.get().findViewById(R.id.left_drawer);
		shadowOf(drawer).performItemClick(drawerPages().indexOf("Report Status"));
		idle();
		assertEquals("Report Status", activity.get().getSupportActionBar().getTitle());
		ListView statuses = activity.get().findViewById(R.id.mainListView);
		assertEquals(3, statuses.getCount());
		assertEquals("On site", String.valueOf(statuses.getItemAtPosition(0)));
		assertEquals("Finished", String.valueOf(statuses.getItemAtPosition(2)));
	}

	@Test
	public void anEmptyAmberTimesElementLeavesTheDefaultTimes() throws Exception
	{
		File data = folder.newFolder();
		for (String name : new String[] { "server.properties", "status-types.xml" })
		{
			Files.copy(new File("stubs/data", name).toPath(), new File(data, name).toPath());
		}
		String options = new String(Files.readAllBytes(new File("stubs/data/options.xml").toPath()), StandardCharsets.UTF_8);
		options = options.replaceAll("<amber-times>.*</amber-times>", "<amber-times/>");
		Files.write(new File(data, "options.xml").toPath(), options.getBytes(StandardCharsets.UTF_8));
		server = new StandInAlertServer(0, data);

		launchAndWaitForServerCheck();
		waitFor(() -> "+447700900001".equals(helper.getSettings().userInfo.getRedAlertNo()));

		assertEquals(0, helper.getSettings().userInfo.getAmberTimes().length);
		assertArrayEquals(new int[] { 10, 20, 30 }, helper.getSettings().userInfo.getDelayTimes());
	}

	@Test
	public void reinitialisingFromTheStatusMenuChecksAgainWithANewTag() throws Exception
	{
		launchAndWaitForServerCheck();
		String firstTag = awaitRequest(request -> request.action == 1).field("inittag");

		chooseMenuItem("Re-initialise");
		ListView drawer = activity.get().findViewById(R.id.left_drawer);
		shadowOf(drawer).performItemClick(drawerPages().indexOf("Alerts"));
		activity.get().invalidateOptionsMenu();
		idle();
		answerDialog("Yes");

		awaitRequest(request -> request.action == 1 && !firstTag.equals(request.field("inittag")));
		waitFor(() -> !helper.isInitialising());
		assertTrue(helper.getSettings().appInfo.getServerCheckPassed());
	}
}
