package org.zaldetia.alertclient.android.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldetia.alertclient.AlertClientHost;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.message.receive.MessageHelper;
import org.zaldetia.alertclient.android.misc.SimpleCrypto;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.persistence.AndroidPersistence;
import org.zaldetia.alertclient.android.server.ServerRequest;

/**
 * Server requests sent as data SMS, received as AndroidClientHelper joins the receiver to its
 * MessageHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidMessageReceiverTest
{
	private Application app;
	private Settings settings;
	private Recorder client;
	private MessageHelper messageHelper;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		settings = new Settings(new AndroidPersistence(app));
		client = new Recorder();
		client.answers.put("getSettings", settings);
		client.answers.put("context", app);
		// the SMS port range AndroidClientHelper.initialise sets
		MessageHelper.setDefaultSmsPort(5000);
		MessageHelper.setMaxSmsPort(5999);
		messageHelper = new MessageHelper(client.as(IClientListener.class), null, null, true);
	}

	private void receiveSms(int iPort, byte[] data)
	{
		// AlertClientHost builds the data-SMS broadcast; idling delivers it to the receiver.
		app.sendBroadcast(AlertClientHost.dataSms(iPort, data));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void defaultPortIsReportedAndItsSmsReachesTheHandler() throws Exception
	{
		// No stored port yet, so the default one is used and reported
		messageHelper.setMessageReceiver(new AndroidMessageReceiver(app, settings, messageHelper));
		List<Object[]> queued = client.args("addMessage");
		assertEquals(1, queued.size());
		assertEquals(5000, ((SMSPortMessage) queued.get(0)[0]).getSMSPort());
		assertEquals("5000", client.args("updatePort").get(0)[0]);

		// Plain text: request type 1 with an empty detail.
		receiveSms(5000, "TAP:1:".getBytes("UTF-8"));
		List<Object[]> requests = client.args("handleServerRequest");
		assertEquals(1, requests.size());
		assertEquals(1, ((ServerRequest) requests.get(0)[0]).getRequestType());
		assertEquals("", ((ServerRequest) requests.get(0)[0]).getRequestDetail());
	}

	@Test
	public void storedPortIsUsedAndEncryptedRequestsAreDecoded() throws Exception
	{
		settings.appInfo.setSMSPort(5005);
		messageHelper.setMessageReceiver(new AndroidMessageReceiver(app, settings, messageHelper));
		assertEquals(5005, ((SMSPortMessage) client.args("addMessage").get(0)[0]).getSMSPort());

		// Only SMS to our port arrive; binary data is passed on as hex for the handler to decrypt
		receiveSms(5000, "TAP:1:".getBytes("UTF-8"));
		// The only request counted comes from this encrypted SMS, decoded to type 3 and its
		// detail.
		receiveSms(5005, SimpleCrypto.encryptSimple("TAP:3:http://xyz"));
		List<Object[]> requests = client.args("handleServerRequest");
		assertEquals(1, requests.size());
		assertEquals(3, ((ServerRequest) requests.get(0)[0]).getRequestType());
		assertEquals("http://xyz", ((ServerRequest) requests.get(0)[0]).getRequestDetail());
	}
}
