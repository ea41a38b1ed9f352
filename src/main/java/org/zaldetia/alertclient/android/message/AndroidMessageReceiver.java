package org.zaldetia.alertclient.android.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;

import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.message.receive.IMessageHandler;
import org.zaldetia.alertclient.android.message.receive.IMessageReceiver;
import org.zaldetia.alertclient.android.message.receive.MessageHelper;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.Settings;

/**
 * Receives server requests sent as data SMS to the app's SMS port and passes their text to the
 * message handler, then reports the port in use so the server knows where to send them.
 */
public class AndroidMessageReceiver implements IMessageReceiver
{
	static final String ACTION_DATA_SMS_RECEIVED = "android.intent.action.DATA_SMS_RECEIVED";

	private Context m_context;
	private Settings m_settings;
	private IMessageHandler m_handler;
	private BroadcastReceiver m_receiver;

	public AndroidMessageReceiver(Context context, Settings settings, IMessageHandler handler)
	{
		m_context = context;
		m_settings = settings;
		m_handler = handler;
	}

	/**
	 * The stored port is used when it is in the allowed range, otherwise the default port.
	 */
	private int getSmsPort()
	{
		int iPort = m_settings.appInfo.getSMSPort();

		// Values below the default or above the maximum fall back to the default, so the filter is
		// never set up on a port outside that range.
		if (iPort < MessageHelper.getDefaultSmsPort() || iPort > MessageHelper.getMaxSmsPort())
			iPort = MessageHelper.getDefaultSmsPort();

		return iPort;
	}

	public void initialiseReceiver()
	{
		final int iPort = getSmsPort();
		Logger.info("Registering SMS receiver", "port", iPort);

		try
		{
			// Registered once; a second call replaces the earlier receiver
			if (m_receiver != null)
			{
				m_context.unregisterReceiver(m_receiver);
				m_receiver = null;
			}

			IntentFilter filter = new IntentFilter(ACTION_DATA_SMS_RECEIVED);
			filter.addDataScheme("sms");
			// Only data SMS addressed to this port match; "*" accepts any host part of the sms:
			// URI.
			filter.addDataAuthority("*", Integer.toString(iPort));

			m_receiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String sMessage = getMessageText(intent);

					// Unreadable or empty messages are dropped here rather than handed on.
					if (sMessage != null && sMessage.length() > 0)
						m_handler.messageReceived(sMessage);
				}
			};

			// The broadcast comes from the telephony process, so the receiver is exported
			ContextCompat.registerReceiver(m_context, m_receiver, filter, ContextCompat.RECEIVER_EXPORTED);
		}
		catch (Exception e)
		{
			Logger.error("Error registering SMS receiver", e, "port", iPort);
			return;
		}

		// Reached only when registration succeeded, so the server is never told a port nothing
		// listens on.
		m_handler.messageReceiverInitialised(iPort);
	}

	/**
	 * Joins the user data of the PDUs (the parts of one message). Text starting with a request
	 * prefix, or already hex, is returned as it is; other data (an encrypted request) is returned
	 * as hex, which is what the handler decrypts.
	 */
	private String getMessageText(Intent intent)
	{
		try
		{
			Bundle extras = intent.getExtras();
			if (extras == null)
				return null;

			Object[] pdus = (Object[]) extras.get("pdus");
			String sFormat = extras.getString("format");
			if (pdus == null)
				return null;

			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (Object pdu : pdus)
			{
				// The format extra picks the right PDU decoder; older broadcasts lack it and use
				// the single-argument form.
				SmsMessage sms = (sFormat != null) ? SmsMessage.createFromPdu((byte[]) pdu, sFormat) : SmsMessage.createFromPdu((byte[]) pdu);
				// A part with no user data is skipped, and the other parts are still joined.
				if (sms != null && sms.getUserData() != null)
					data.write(sms.getUserData());
			}

			byte[] userData = data.toByteArray();
			String sText = new String(userData, "UTF-8");

			// Even-length text made only of hex digits passes through unchanged, so a request
			// already sent as hex is not encoded twice.
			if (MessageHelper.isValidPrefix(sText) || GeneralUtils.convertHexStringToByteArray(sText) != null)
				return sText;

			// Any other bytes, e.g. {0x1F, 0xA0}, become "1FA0".
			return GeneralUtils.convertByteArrayToHexString(userData);
		}
		catch (Exception e)
		{
			Logger.error("Error reading SMS", e);
			return null;
		}
	}
}
