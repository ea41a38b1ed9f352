/*
 * Builds a request carrying the device identity and IMSI under action code 11, and accepts a reply
 * only if its text starts with "M:". Any two ServerMsisdnMessage instances count as identical, and
 * the constructor turns on removal of identical messages from the queue. The
 * initialise-after-lookup flag is only stored and read back here.
 */
package org.zaldetia.alertclient.android.message;

import java.util.Hashtable;

import org.zaldetia.alertclient.android.misc.GeneralAppInfo;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;

public class ServerMsisdnMessage extends ReportMessage
{
	/**
	 * Starts false; nothing in this class acts on it, callers set it and read it through
	 * getInitialiseAfterLookup.
	 */
	private boolean m_bInitialiseAfterLookup;

	/**
	 * Instantiates a new server msisdn message.
	 */
	public ServerMsisdnMessage()
	{
		super(0, 60L, false);
		setFriendlyName("Server MSISDN");
		setRemoveIdenticalMessagesFromQueue(true);
		setDontReportHTTPFailures(true);
	}

	public void setInitialiseAfterLookup(boolean bValue)
	{
		m_bInitialiseAfterLookup = bValue;
	}

	public boolean getInitialiseAfterLookup()
	{
		return m_bInitialiseAfterLookup;
	}

	public Hashtable getMessageParameters()
	{
		Hashtable data = new Hashtable();

		// The value comes from getMessageAction, so it is "11" unless a subclass overrides that
		// method.
		data.put("action", Integer.toString(getMessageAction()));
		data.put("dev", Integer.toString(GeneralAppInfo.getDeviceType()));
		data.put("id", GeneralDeviceInfo.getDeviceId());
		data.put("swver", GeneralAppInfo.getSoftwareVersion());
		data.put("apptype", GeneralAppInfo.getApplicationType());
	    data.put("imsi", GeneralDeviceInfo.getIMSI());
		
	    return data;
	}
	
	/**
	 * Check if response is OK. Valid responses start with
	 * 	M: 
	 * 
	 * @return true if valid response, false if not.
	 */
	public boolean isResponseOK()
	{
		boolean bResult = false;

		try
		{
			// indexOf must return exactly 0, so "M:" found later in the text still fails; a null
			// response throws here, is caught, and leaves false.
			bResult = (getResponse().indexOf("M:") == 0);
		}
		catch (Exception ex)
		{}
		
		return bResult;
	}
	
	public boolean isIdenticalMessage(ReportMessage nextMsg)
	{
		// Content is ignored, so every pair of instances matches.
		if (nextMsg instanceof ServerMsisdnMessage)
		{
			return true;
		}
		
		return false;
	}
		
	protected int getMessageAction()
	{
		return 11;
	}

	public boolean isByteResponseExpected()
	{
		return true;
	}

	public String getMessageDetail()
	{
		return "";
	}

	public int getMessageType()
	{
		return 15;
	}
}
