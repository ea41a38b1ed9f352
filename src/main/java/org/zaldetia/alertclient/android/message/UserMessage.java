/*
 * Carries free text as a location report. The text appears only in the detail string, in brackets
 * before the LocationMessage detail, while the parameters are the parent's unchanged.
 */
package org.zaldetia.alertclient.android.message;

import java.util.Hashtable;

import org.zaldetia.alertclient.android.location.LocationInf;

public class UserMessage extends LocationMessage
{
	String m_sMessage;
	
	public UserMessage(String sMessage, LocationInf locInf, int iReportReason)
	{
		// The short form passes tx type 0, priority 8, 300L as lExpireSeconds and no wakeup to the
		// full constructor.
		this(sMessage, locInf, iReportReason, 0, 8, 300L, false);
	}
	
	public UserMessage(String sMessage, LocationInf locInf, int iReportReason, int iTxType, int iPriority, long lExpireSeconds, boolean bWakeup)
	{
		super(locInf, iReportReason, iTxType, iPriority, lExpireSeconds, bWakeup, false);

		m_sMessage = sMessage;
		
		setFriendlyName("User Message");
	}

	public int getReportReason()
	{
		return m_iReportReason;
	}
	
	public String getMessageDetail()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append('[');
		// A null message is appended as "null"; for example "Help" with an empty parent detail
		// gives "[Help]".
		sb.append(m_sMessage);
		sb.append(']');
		sb.append(super.getMessageDetail());
		
		return sb.toString();
	}
		
	public Hashtable getMessageParameters()
	{
		Hashtable data = super.getMessageParameters();
		
		return data;
	}
		
	protected int getMessageAction()
	{
		return 0;
	}

	public int getMessageType()
	{
		return 8;
	}
}
