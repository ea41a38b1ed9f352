package org.zaldetia.alertclient.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings.Secure;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldetia.alertclient.IAndroidListener;
import org.zaldetia.alertclient.IApplicationListener;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.alert.AlertHelper;
import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.lockscreen.ILockScreen;
import org.zaldetia.alertclient.android.message.receive.MessageHelper;
import org.zaldetia.alertclient.android.misc.AndroidAppInfo;
import org.zaldetia.alertclient.android.misc.AndroidUtils;
import org.zaldetia.alertclient.android.misc.GeneralAppInfo;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.diagnostics.Diagnostics;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.persistence.AndroidPersistence;
import org.zaldetia.alertclient.android.screen.alert.IAlertScreenHelper;
import org.zaldetia.alertclient.android.server.MessageCache;
import org.zaldetia.alertclient.android.server.http.HTTPSenderThread;

/**
 * The report messages as the app builds them: the multipart request the HTTP
 * sender writes, the judgement of the reply, and the disk queue.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRequestTest
{
	/**
	 * Both the body writer and value() use this boundary, so the regex finds where each part ends.
	 */
	private static final String BOUNDARY = "xXxBoundaryxXx";

	private Application app;
	private Settings settings;
	private Recorder client;
	private String deviceId;

	@Before
	public void setUp() throws Exception
	{
		// As AndroidClientHelper's constructor and initialise set up the statics
		app = RuntimeEnvironment.getApplication();
		// Stored before GeneralDeviceInfo is built; frames are checked against the id it then
		// reports, not this string.
		Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// Static set-up the messages rely on, e.g. the software version "1.0.0" in each frame.
		GeneralAppInfo.initialise(app, new AndroidAppInfo(app));
		GeneralUtils.initialise(new AndroidUtils());
		settings = new Settings(new AndroidPersistence(app));
		client = new Recorder();
		client.answers.put("getSettings", settings);
		client.answers.put("context", app);
		new GeneralDeviceInfo(client.as(IClientListener.class), app);
		deviceId = GeneralDeviceInfo.getDeviceId();
	}

	/** The multipart body HTTPSenderThread writes for the message. */
	private static String body(ReportMessage message) throws Exception
	{
		return new String(HTTPSenderThread.getParameterData(message.getMessageParameters(), BOUNDARY), "UTF-8");
	}

	/** The value of a text part of the body, or null when there is none. */
	private static String value(String body, String name)
	{
		// Matches the lower-case header getParameterData writes; DOTALL lets a value span lines
		// and the lazy group stops at the first boundary, so the first part of that name wins.
		Matcher m = Pattern.compile("content-disposition: form-data; name=\"" + name + "\"\r\n\r\n(.*?)\r\n--" + BOUNDARY, Pattern.DOTALL).matcher(body);
		return m.find() ? m.group(1) : null;
	}

	private String frame(int type, String detail)
	{
		// E.g. frame(3, "[0:-1]") gives "[ACP][1.0.0][" + id + "][][3][0:-1][/ACP]".
		return "[ACP][1.0.0][" + deviceId + "][][" + type + "]" + detail + "[/ACP]";
	}

	private static LocationInf location()
	{
		LocationInf location = new LocationInf();
		// A fixed time keeps both location messages' details identical.
		location.setTimestamp(1700000000000L);
		location.setLatitude(51.501364);
		location.setLongitude(-0.14189);
		return location;
	}

	private Diagnostics diagnostics()
	{
		// The parts of AndroidClientHelper.getDiagnostics that need no running app
		Diagnostics diagnostics = new Diagnostics();
		diagnostics.setServerPath("http://127.0.0.1:8080/callback/dweb2");
		diagnostics.setMiscInfo(app);
		diagnostics.setDeviceTime(System.currentTimeMillis());
		diagnostics.setAppSwVersion(GeneralAppInfo.getSoftwareVersion());
		return diagnostics;
	}

	@Test
	public void redAlertRequestFramesAlertAndLocationAndCarriesTheAudio() throws Exception
	{
		// As AndroidClientHelper.reportAlert builds a red alert (tx type 2, reason 4) with audio
		AlertMessage alert = new AlertMessage(0, location(), 80, 2, 4, 1L, false);
		// Appears as the -1 in the frame's "[0:-1]" prefix.
		alert.setAlertDuration(-1);
		FileMessageItem item = new FileMessageItem("audio", "audio.amr", "audio/amr", "binary");
		item.setParameterValue("#!AMR\nsound".getBytes("UTF-8"));
		alert.addFileMessageItem(item);

		// Built with the alert's own arguments, so the alert's frame must embed exactly this
		// detail.
		String locationDetail = new LocationMessage(location(), 80, 2, 4, 1L, false, false).getMessageDetail();
		String body = body(alert);
		assertEquals("0", value(body, "action"));
		assertEquals("Android", value(body, "apptype"));
		assertEquals(frame(3, "[0:-1]" + locationDetail), value(body, "msg"));
		assertTrue(body, body.contains("name=\"devtime\""));
		// The file part: headers, a blank line, the raw bytes, then the boundary.
		assertTrue(body, body.contains("name=\"fileitem0\"; filename=\"audio.amr\"\r\nContent-Type: audio/amr\r\n"
				+ "Content-Transfer-Encoding: binary\r\n\r\n#!AMR\nsound\r\n--" + BOUNDARY));
		// Sent as a single chunk: index 0 of 1.
		assertEquals("0", value(body, "chunkIndex0"));
		assertEquals("1", value(body, "chunkCount0"));
	}

	@Test
	public void commandResponseAndDiagnosticsRequestsCarryTheirFields() throws Exception
	{
		String body = body(new CommandResponseMessage(22));
		assertEquals("0", value(body, "action"));
		assertEquals("Android", value(body, "apptype"));
		String msg = value(body, "msg");
		// The close tag is removed so the pattern can go on past "[22;"; the 13 digits are a
		// millisecond time, so any clock reading matches.
		assertTrue(msg, msg.matches(Pattern.quote(frame(11, "[22;").replace("[/ACP]", "")) + "\\d{13}\\]\\[SERVER_TIME_ADJUST\\]\\[/ACP\\]"));
		assertTrue(body, body.contains("name=\"devtime\""));

		// As AndroidClientHelper.sendDiagnostics builds the tech support report
		body = body(new DiagnosticsMessage(diagnostics(), settings, 0, 0, 0, 20));
		assertEquals("6", value(body, "action"));
		assertEquals("64", value(body, "dev"));
		assertEquals(deviceId, value(body, "id"));
		assertEquals("1.0.0", value(body, "swver"));
		assertEquals("Android", value(body, "apptype"));
		assertEquals("0", value(body, "type"));
		assertEquals("0", value(body, "source"));
		assertTrue(body, body.contains("name=\"diagnostics\"\r\n\r\n<?xml"));
		assertTrue(body, body.contains("<diagnostics"));
	}

	@Test
	public void textRepliesAreJudgedOnTheirFirstLine() throws Exception
	{
		ReportMessage[] messages = { new AlertMessage(1, location(), 80, 0, 4, 1L, false), new CommandResponseMessage(0),
				new DiagnosticsMessage(diagnostics(), settings, 1, 1, 0, 300) };
		for (ReportMessage message : messages)
		{
			// As AndroidHTTPSenderThread.sendMessageHttp sets the reply
			message.setResponseCode(200);
			// A bare "OK" and "OK" followed by more lines both pass; the first line decides.
			message.setResponse("OK".getBytes());
			assertTrue(message.getFriendlyName(), message.isResponseOK());
			message.setResponse("OK\n[MESSAGES]\nTAP:3:".getBytes());
			assertTrue(message.getFriendlyName(), message.isResponseOK());
			// Status 200 is not enough when the first line is not OK.
			message.setResponse("Invalid device".getBytes());
			assertFalse(message.getFriendlyName(), message.isResponseOK());
		}

		// A failed diagnostics report is shown only when the user sent it (source 1)
		MessageHelper helper = new MessageHelper(client.as(IClientListener.class), null, null, false);
		DiagnosticsMessage bySupport = new DiagnosticsMessage(diagnostics(), settings, 0, 0, 0, 20);
		bySupport.setResponse("Invalid device".getBytes());
		helper.handleMessageSent(bySupport);
		assertEquals(0, client.args("showMessage").size());

		DiagnosticsMessage byUser = (DiagnosticsMessage) messages[2];
		// The failure reason set here is what the shown message quotes.
		byUser.setFailureReason("Invalid device");
		helper.handleMessageSent(byUser);
		// The same report now succeeds, so the second message confirms it.
		byUser.setResponse("OK".getBytes());
		helper.handleMessageSent(byUser);
		List<Object[]> shown = client.args("showMessage");
		assertEquals(2, shown.size());
		assertEquals("Diagnostics Failed.\nReason: Invalid device", shown.get(0)[0]);
		assertEquals("Diagnostics sent OK", shown.get(1)[0]);
	}

	@Test
	public void amberSyncRequestAndReplySetAndCancelTheAmberTimer() throws Exception
	{
		Recorder appListener = new Recorder();
		appListener.answers.put("getAndroidContext", app);
		// One recorder answers for both interfaces the alert helper needs.
		AlertHelper alertHelper = new AlertHelper(client.as(IClientListener.class), appListener.as(IApplicationListener.class, IAndroidListener.class));
		// Recorders with no answers stand in for the screen helper and lock screen.
		alertHelper.setAlertScreenHelper(new Recorder().as(IAlertScreenHelper.class));
		alertHelper.setLockScreen(new Recorder().as(ILockScreen.class));
		MessageHelper messageHelper = new MessageHelper(client.as(IClientListener.class), alertHelper, null, false);

		alertHelper.synchroniseAmber();
		List<Object[]> queued = client.args("addMessage");
		assertEquals(1, queued.size());
		ReportMessage sync = (ReportMessage) queued.get(0)[0];
		String body = body(sync);
		assertEquals("5", value(body, "action"));
		assertEquals("64", value(body, "dev"));
		assertEquals(deviceId, value(body, "id"));
		assertEquals("Android", value(body, "apptype"));

		// The body is the amber time left in ms; any 200 reply is OK, whatever the body
		sync.setResponseCode(200);
		sync.setResponse("600000".getBytes());
		assertTrue(sync.isResponseOK());
		// A 600000 ms (10 minute) reply starts the amber timer.
		messageHelper.handleMessageSent(sync);
		assertTrue(alertHelper.isAmberTimerActive());
		long left = alertHelper.getAmberTimeRemaining();
		// Allows up to 10 s between the reply and the check.
		assertTrue("left " + left, left > 590000 && left <= 600000);

		// A reply of 0 stops the timer.
		sync.setResponse("0".getBytes());
		assertTrue(sync.isResponseOK());
		messageHelper.handleMessageSent(sync);
		assertFalse(alertHelper.isAmberTimerActive());

		// A non-200 status fails whatever the body.
		sync.setResponseCode(500);
		sync.setResponse("".getBytes());
		assertFalse(sync.isResponseOK());
	}

	@Test
	public void queuedMessagesSurviveTheDiskCache() throws Exception
	{
		AlertMessage alert = new AlertMessage(1, location(), 80, 0, 4, 1L, false);
		alert.setAlertDuration(30);
		FileMessageItem item = new FileMessageItem("audio", "audio.amr", "audio/amr", "binary");
		item.setParameterValue(new byte[] { 1, 2, 3 });
		alert.addFileMessageItem(item);
		CommandResponseMessage response = new CommandResponseMessage(47);
		DiagnosticsMessage diagnostics = new DiagnosticsMessage(diagnostics(), settings, 2, 0, 0, 20);

		// All three go under one name; loading returns them together, each as its own type.
		MessageCache.cacheMessage(alert, "msgtest", true);
		MessageCache.cacheMessage(response, "msgtest", true);
		MessageCache.cacheMessage(diagnostics, "msgtest", true);
		Vector<ReportMessage> loaded = MessageCache.loadMessages("msgtest", true);

		assertEquals(3, loaded.size());
		// Loaded order is not assumed; each message is matched by its type.
		for (ReportMessage message : loaded)
		{
			if (message instanceof AlertMessage)
			{
				assertEquals(alert.getMessage(), message.getMessage());
				FileMessageItem loadedItem = (FileMessageItem) message.getFileMessageItems().elementAt(0);
				assertEquals("audio.amr", loadedItem.getFilename());
				// The file's 3 content bytes survive the round trip.
				assertEquals(3, loadedItem.getContent().length);
			}
			else if (message instanceof CommandResponseMessage)
				assertEquals(response.getMessage(), message.getMessage());
			else
				assertEquals(diagnostics.getMessageParameters().get("diagnostics"), message.getMessageParameters().get("diagnostics"));
		}
	}
}
