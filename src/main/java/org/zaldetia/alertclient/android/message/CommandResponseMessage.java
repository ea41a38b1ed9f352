package org.zaldetia.alertclient.android.message;

import java.util.Hashtable;

import org.zaldetia.alertclient.android.misc.GeneralAppInfo;

/**
 * Tells the server the outcome of one of its requests (proxy set, red call, diagnostics, log or
 * software download...). The detail is [code;timestamp], checked as a text response.
 */
public class CommandResponseMessage extends ReportMessage
{
	private int m_iCode;
	private long m_lTimestamp;

	public CommandResponseMessage(int iCode)
	{
		super(TX_TYPE_GPRS, 600L, false);

		setFriendlyName("Command Response");
		setHighPriority(false);
		setQuietHandset(true);

		m_iCode = iCode;
		// The time the response was made; devtime carries the send time
		m_lTimestamp = System.currentTimeMillis();
	}

	public String getMessageDetail()
	{
		StringBuffer sb = new StringBuffer();

		// For example code 5 made at time 1234 gives "[5;1234]".
		sb.append('[');
		sb.append(m_iCode);
		sb.append(';');
		sb.append(m_lTimestamp);
		sb.append(']');

		if (getTxType() == 0 || getTxType() == 2)
		{
			sb.append("[SERVER_TIME_ADJUST]");
		}

		return sb.toString();
	}

	public Hashtable getMessageParameters()
	{
		Hashtable data = new Hashtable();

		data.put("action", Integer.toString(getMessageAction()));
		data.put("apptype", GeneralAppInfo.getApplicationType());
		data.put("msg", getMessage());
		// Taken when the parameters are built, so it can differ from the timestamp in msg if the
		// message waited in the queue.
		data.put("devtime", Long.toString(System.currentTimeMillis()));

		return data;
	}

	public boolean isResponseOK()
	{
		// Unlike the amber sync, the reply body is checked, not just the HTTP code.
		return isResponseTextOK();
	}

	protected int getMessageAction()
	{
		return REQUEST_TYPE_MESSAGE;
	}

	public int getMessageType()
	{
		return MESSAGE_TYPE_COMMAND_RESPONSE;
	}

	public boolean isByteResponseExpected()
	{
		return false;
	}
}
