/*
 * Reports a NotifyCode event along with its timestamp and optional extra text, formatted into the
 * detail string. The parameters send getMessage from ReportMessage under "msg", along with the
 * device clock at build time. Tx types 0 and 2 add a "[SERVER_TIME_ADJUST]" tag to the detail.
 * Replies are checked as text, not bytes.
 */
package org.zaldetia.alertclient.android.message.notification;

import java.util.Hashtable;

import org.zaldetia.alertclient.android.message.ReportMessage;
import org.zaldetia.alertclient.android.misc.GeneralAppInfo;
import org.zaldetia.alertclient.android.notification.NotifyCode;

public class NotifyMessage extends ReportMessage
{
	protected NotifyCode notifyCode;
	/**
	 * The event time as passed in, written unchanged into the detail; SimChangeMessage reads it as
	 * well.
	 */
	protected long m_lTimestamp;
	private String m_sAdditionalDetail;
	
	public NotifyMessage(NotifyCode notifyCode, long timestamp, long lExpireSeconds)
	{
		super(0, lExpireSeconds, false);
		// Only the friendly name tolerates null; getMessageDetail dereferences notifyCode, so it
		// requires a non-null code.
		setFriendlyName((notifyCode != null) ? "Notification - " + notifyCode.toString() : "Notification");
		this.setHighPriority(false);
		this.notifyCode = notifyCode;
		m_lTimestamp = timestamp;
	}

	public void setAdditionalDetail(String sValue)
	{
		m_sAdditionalDetail = sValue;
	}
	
	public String getMessageDetail()
	{
		StringBuffer sb = new StringBuffer();

		sb.append('[');
		sb.append(notifyCode.code());
		sb.append(';');
		sb.append(m_lTimestamp);
		
		// A null or empty extra detail is left out completely, so no trailing ';' is added.
		if (m_sAdditionalDetail != null && m_sAdditionalDetail.length() > 0)
		{
			sb.append(';');
			sb.append(m_sAdditionalDetail);
		}
		
		sb.append(']');

		// Example: code c, timestamp 1000, extra "x" and tx type 2 give
		// "[c;1000;x][SERVER_TIME_ADJUST]"; any other tx type omits the tag.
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
		// Taken when the parameters are built, so it can differ from m_lTimestamp.
		data.put("devtime", Long.toString(System.currentTimeMillis()));
		
	    return data;
	}
	
	public boolean isResponseOK()
    {
	    return isResponseTextOK();
    }
	
	public NotifyCode getNotifyCode()
	{
		return this.notifyCode;
	}
		
	protected int getMessageAction()
	{
		return 0;
	}
	
	public int getMessageType()
	{
		return 12;
	}
	
	public boolean isByteResponseExpected()
	{
		return false;
	}
	
}
