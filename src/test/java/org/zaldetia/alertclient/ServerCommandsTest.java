package org.zaldetia.alertclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.zaldetia.alertclient.android.activity.support.SubmitLogFilesActivity;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.SimpleCrypto;
import org.zaldetia.alertclient.standin.StandInAlertServer;
import org.zaldetia.alertclient.standin.StandInAlertServer.Request;

/**
 * The jobs the server drives, run from the start: a push makes the app pull the server's queued
 * commands, each of which has its effect; diagnostics and log files sent to the server; and the
 * SMS channel, which carries alerts out when HTTP fails and server commands in.
 */
public class ServerCommandsTest extends AlertClientHost
{
	/**
	 * Plays the server's and Firebase's part: after the first pull (the app's message-check alarm
	 * makes it soon after the start), the server queues the commands and a push message arrives.
	 * Returns the index of the first request recorded after the pull that fetched them.
	 */
	private int pushCommands(String... commands) throws Exception
	{
		// The mark is taken after the first pull, so the commands queued next reach only a later
		// pull.
		awaitRequest(Request::isPull);
		int mark = server.requests().size();
		for (String command : commands)
		{
			server.queueCommand(command);
		}
		push();
		awaitRequest(mark, Request::isPull);
		List<Request> requests = server.requests();
		int pull = mark;
		// Other requests may arrive between the mark and the pull, so the first pull after the
		// mark is searched for.
		while (!requests.get(pull).isPull())
		{
			pull++;
		}
		// The pull's reply must hold the queued commands; the responses to them are counted from
		// just after it.
		assertTrue(requests.get(pull).getReply().contains("[MESSAGES]"));
		return pull + 1;
	}

	/** The command response codes recorded from the given index on. */
	private List<String> commandResponses(int from)
	{
		// Command responses are message type 11, with the code before the first ';'.
		return server.requests().stream().skip(from).filter(request -> request.messageType == 11)
				.map(request -> request.detail.get(0).split(";")[0]).collect(Collectors.toList());
	}

	/** The text of the next SMS the messaging app was asked to send, decrypted as the server does. */
	private String smsSent()
	{
		Intent sms = nextSms();
		assertEquals("smsto:+447700900456", sms.getDataString());
		return smsText(sms);
	}

	/**
	 * Plays the GPS receiver's part: once the app listens, a fix at this place each second, as a
	 * device gives them, until the condition holds.
	 */
	private void gpsFixesUntil(double latitude, double longitude, BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out waiting for the app", System.currentTimeMillis() < end);
			gpsFix(latitude, longitude, 8);
			// Up to ten waits of 100 ms, about 1 s per fix, ending early once the condition holds.
			for (int i = 0; i < 10 && !done.getAsBoolean(); i++)
			{
				idle();
				Thread.sleep(100);
			}
		}
	}

	/** Whether the request reports a location at this latitude for this reason. */
	private static boolean isLocationReport(Request request, int reason, double latitude)
	{
		// Locations are message type 2. Field 1 of the first detail is the latitude and field 6
		// the reason.
		String[] fix = request.messageType == 2 && !request.detail.isEmpty() ? request.detail.get(0).split(";") : null;
		// The latitude is compared exactly, so the app must write it back as the same decimal it
		// received.
		return fix != null && Integer.parseInt(fix[6]) == reason && Double.parseDouble(fix[1]) == latitude;
	}

	private static String gunzip(byte[] data) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data)))
		{
			in.transferTo(out);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void aPushMakesTheAppPullItsCommandsAndANewTokenIsReported() throws Exception
	{
		launchAndWaitForServerCheck();

		firebase().onNewToken("tok");
		// A new token is reported at once as message type 20, with the token as its only detail.
		assertEquals("[tok]", awaitRequest(request -> request.messageType == 20).detail.toString());

		// Debug mode on, then a URL query string, which the Status page shows in debug mode
		int from = pushCommands("TAP:10:1", "TAP:9:a=1&b=2");
		awaitRequest(from, request -> request.messageType == 11);
		// The two commands bring only one response, code 20.
		assertEquals("[20]", commandResponses(from).toString());
		chooseMenuItem("Detailed Status");
		assertTrue(pageTexts().contains("a=1&b=2"));
		assertTrue(drawerPages().contains("Log"));

		// Any other detail turns debug mode off
		pushCommands("TAP:10:0");
		waitFor(() -> !helper.getSettings().appInfo.isDebugMode());
		// Switching to basic and back rebuilds the detailed page with the current mode.
		chooseMenuItem("Basic Status");
		chooseMenuItem("Detailed Status");
		assertFalse(pageTexts().contains("a=1&b=2"));
		assertFalse(drawerPages().contains("Log"));
	}

	@Test
	public void pulledChecksAndInitialisationReachTheServer() throws Exception
	{
		launchAndWaitForServerCheck();
		String firstTag = awaitRequest(request -> request.action == 1).field("inittag");
		// the first options load is over, so the command's own load is not skipped as a repeat
		waitFor(() -> "+447700900001".equals(helper.getSettings().userInfo.getRedAlertNo()));

		// 1: a quiet check with options and status types; 3: a check the server is told of
		int from = pushCommands("TAP:1:", "TAP:3:");
		awaitRequest(from, request -> request.action == 1 && "true".equals(request.field("silent")));
		awaitRequest(from, request -> request.action == 1 && "false".equals(request.field("silent")));
		awaitRequest(from, request -> request.action == 3);
		awaitRequest(from, request -> request.action == 2);
		// Neither check carries an init tag; only initialisation gets one.
		assertTrue(server.requests().stream().skip(from).noneMatch(request -> request.field("inittag") != null));

		// 2: initialisation by SMS, which the user sends, then a check with its new tag
		while (shadowOf(app).getNextStartedActivity() != null)
		{
			// activities started before
		}
		from = pushCommands("TAP:2:");
		answerDialog("Yes");
		Request check = awaitRequest(from, request -> request.action == 1 && request.field("inittag") != null);
		// Initialisation gives a tag different from the one at launch.
		assertNotEquals(firstTag, check.field("inittag"));
		// The SMS carries the new tag in brackets, so it matches the check that follows.
		assertTrue(smsSent().contains("[" + check.field("inittag") + "]"));
		waitFor(() -> pageTexts().contains("Initialised and checked"));
	}

	@Test
	public void diagnosticsSentFromTheStatusMenuReachTheServer() throws Exception
	{
		launchAndWaitForServerCheck();

		chooseMenuItem("Send Diagnostics");
		Request diagnostics = awaitRequest(request -> request.action == 6);
		assertEquals("1", diagnostics.field("type"));
		assertEquals("1", diagnostics.field("source"));
		assertTrue(diagnostics.field("diagnostics").startsWith("<?xml"));
		assertTrue(diagnostics.field("diagnostics").contains("<diagnostics "));
		assertTrue(diagnostics.field("diagnostics").contains("SERIAL-NO=\"3f2a9c41d07be865\""));
		waitFor(() -> messageShown("Diagnostics sent OK"));
	}

	@Test
	public void pulledDiagnosticsAndLogRequestsAreAnswered() throws Exception
	{
		launchAndWaitForServerCheck();

		// 8: "0" acknowledges (22), then sends; "1" only sends; other numbers are refused (23).
		// 13: the log files of the index range, gzipped, after an acknowledgement (30)
		int from = pushCommands("TAP:8:0", "TAP:8:1", "TAP:8:7", "TAP:13:2,0,0");
		waitFor(() -> commandResponses(from).containsAll(Arrays.asList("22", "23", "30")));
		// "8:7" is refused, so only two diagnostics are sent.
		waitFor(() -> server.requests().stream().skip(from).filter(request -> request.action == 6).count() == 2);
		// Sorted, so the order of sending does not matter. The "type;source" pairs are 0 and 1,
		// each with source 0 for a pulled command; diagnostics sent from the menu have source 1.
		assertEquals(Arrays.asList("0;0", "1;0"), server.requests().stream().skip(from).filter(request -> request.action == 6)
				.map(request -> request.field("type") + ";" + request.field("source")).sorted().collect(Collectors.toList()));

		Request log = awaitRequest(from, request -> request.messageType == 16);
		// The index range gives a single file, "1/1", gzipped.
		assertTrue(log.detail.get(0), log.detail.get(0).matches("LOG_FILE:Locator:1/1:.*_alertClientLog\\.txt\\.gz"));
		assertEquals("application/x-gzip", log.files.get("fileitem0").contentType);
		assertTrue(gunzip(log.files.get("fileitem0").content).contains("Displaying screen"));

		// 14: the log request is cancelled (31)
		int cancelFrom = pushCommands("TAP:14:");
		awaitRequest(cancelFrom, request -> request.messageType == 11);
		assertEquals("[31]", commandResponses(cancelFrom).toString());
		// Cancelling also turns off reporting of the logs.
		assertFalse(helper.getSettings().sysLogInfo.isReportLocLogs());
	}

	@Test
	public void pulledLocationPushAndSoftwareDownloadHaveTheirEffects() throws Exception
	{
		server = new StandInAlertServer(0, dataFolder("sw-app-url=\"http://127.0.0.1:1/sw/alertclient-2.0.0.apk\" sw-latest-ver=\"2.0.0\""));
		launchAndWaitForServerCheck();
		waitFor(() -> helper.getSettings().accountInfo.isUpdateAvailable());
		// A fix is reported first, so command 0 has a last fix to send.
		gpsFixesUntil(51.5, -0.12, () -> !server.requests(2).isEmpty());

		// The device's download manager already holds another app's download
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// Enqueued first, so the update's download comes after this one.
		long otherDownload = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:1/other.pdf")));

		// 0: the last fix and then a fresh one are reported for the server (reason 6)
		int from = pushCommands("TAP:0:", "TAP:22:");
		awaitRequest(from, request -> isLocationReport(request, 6, 51.5));
		gpsFixesUntil(51.6, -0.13, () -> server.requests().stream().skip(from).anyMatch(request -> isLocationReport(request, 6, 51.6)));

		// 22: the update is downloaded (44), and the completion of that download reported (45)
		waitFor(() -> shadowOf(downloads).getRequestCount() == 2);
		// The update is taken to be the download enqueued right after the other app's.
		long update = otherDownload + 1;
		assertEquals("http://127.0.0.1:1/sw/alertclient-2.0.0.apk", shadowOf(shadowOf(downloads).getRequest(update)).getUri().toString());
		// Plays the download manager finishing the update's download.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, update));
		waitFor(() -> commandResponses(from).containsAll(Arrays.asList("44", "45")));
	}

	@Test
	public void logsSubmittedFromTheSupportPageReachTheServer() throws Exception
	{
		server = new StandInAlertServer(0, dataFolder("support-contact-1-name=\"Help desk\" support-contact-1-email=\"help@alerts.example\""));
		launchAndWaitForServerCheck();
		openPage("Support");
		waitFor(() -> pageTexts().contains("Submit Logs"));

		// The user opens Submit Logs, describes the problem and submits
		activity.get().findViewById(R.id.imageSubmitLogs).performClick();
		ActivityController<SubmitLogFilesActivity> submit = startedActivity(SubmitLogFilesActivity.class);
		((EditText) submit.get().findViewById(R.id.viewSubmitLogFilesMessage)).setText("The app stopped after a call");
		submit.get().findViewById(R.id.buttonSubmit).performClick();
		idle();
		assertTrue(submit.get().isFinishing());

		awaitRequest(request -> request.messageType == 11 && request.detail.get(0).startsWith("30;"));
		Request log = awaitRequest(request -> request.messageType == 16 && request.detail.get(0).startsWith("LOG_FILE:Locator:1/1:"));
		// The log goes out as a gzipped file before the user's report.
		assertTrue(log.files.get("fileitem0").filename.endsWith("_alertClientLog.txt.gz"));
		assertTrue(gunzip(log.files.get("fileitem0").content).contains("Displaying screen"));
		Request report = awaitRequest(request -> request.messageType == 16 && request.detail.get(0).startsWith("USER_LOG_REPORT"));
		assertEquals("The app stopped after a call", report.detail.get(1));
		assertEquals("message.txt.gz", report.files.get("fileitem0").filename);
		// The user's message is sent as a gzipped text file too.
		assertTrue(gunzip(report.files.get("fileitem0").content).contains("Message:\nThe app stopped after a call\n"));
	}

	@Test
	public void aRedAlertFailsOverToSmsWhenHttpFails() throws Exception
	{
		launchAndWaitForServerCheck();
		waitFor(() -> helper.getSettings().accountInfo.getRedButtonEnabled());
		// Emptied so that smsSent reads only the SMS started by the failover.
		while (shadowOf(app).getNextStartedActivity() != null)
		{
			// activities started before
		}

		// The server stops answering OK; the user presses the SOS key
		server.setRefusing(true);
		app.sendBroadcast(new Intent("android.intent.action.SOS_BUTTON"));
		idle();
		awaitRequest(request -> request.messageType == 3);

		// HTTP is retried after its back-off (15 s, and the queue rests 12 s after each failure);
		// the alert's failover time (1 s) has then passed, so it goes by SMS, which the user sends
		long end = System.currentTimeMillis() + 60000;
		while (!dialogShown("Send 'Red Alert' By SMS?"))
		{
			assertTrue("timed out waiting for the app", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(100);
		}
		answerDialog("Yes");
		// The SMS is headed by bracketed fields ending with message type 3 and "0:-1", a red
		// alert.
		assertTrue(smsSent().startsWith("[ACP][1.0.0][3f2a9c41d07be865][][3][0:-1]"));
	}

	@Test
	public void aServerCommandArrivesByDataSms() throws Exception
	{
		launchAndWaitForServerCheck();
		int port = Integer.parseInt(awaitRequest(request -> request.action == 4).field("smsport"));
		// Waiting for the launch's requests first keeps them out of the count from the mark.
		awaitRequest(request -> request.action == 3);
		int from = server.requests().size();

		// A data SMS to the port the app reported carries the bare command text.
		app.sendBroadcast(dataSms(port, "TAP:1:".getBytes(StandardCharsets.UTF_8)));
		idle();

		awaitRequest(from, request -> request.action == 1 && "true".equals(request.field("silent")));
		awaitRequest(from, request -> request.action == 3);
		awaitRequest(from, request -> request.action == 2);
	}

	@Test
	public void encryptedCommandsActOnTheTextThatWasEncrypted() throws Exception
	{
		launchAndWaitForServerCheck();
		int port = Integer.parseInt(awaitRequest(request -> request.action == 4).field("smsport"));

		// Both texts are padded to whole blocks when encrypted
		app.sendBroadcast(dataSms(port, SimpleCrypto.encryptSimple("TrackaPhoneAC:10:1")));
		waitFor(() -> helper.getSettings().appInfo.isDebugMode());
		// A pushed command may also be encrypted, sent as the hex of its bytes.
		pushCommands(GeneralUtils.convertByteArrayToHexString(SimpleCrypto.encryptSimple("TAP:4:scout,pa55w")));
		waitFor(() -> !helper.getSettings().userInfo.getProxyPassword().isEmpty());
		// The password arrives exactly, with none of the encryption's padding.
		assertEquals("pa55w", helper.getSettings().userInfo.getProxyPassword());
	}
}
