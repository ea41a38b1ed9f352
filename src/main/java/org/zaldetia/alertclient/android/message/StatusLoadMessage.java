/*
 * Requests status reports from the server under action code 2, sending only device and application
 * identity, and treats any non-empty byte reply as success.
 */
package org.zaldetia.alertclient.android.message;

import java.util.Hashtable;

import org.zaldetia.alertclient.android.misc.GeneralAppInfo;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;

public class StatusLoadMessage extends ReportMessage {
	
	public StatusLoadMessage()
	{
		super(0, 30L, false);
		setFriendlyName("Load Status Reports");
	}
		
	/**
	 * Same keys as ServerMsisdnMessage without "imsi", and "action" is "2".
	 */
	public Hashtable getMessageParameters()
	{
		Hashtable data = new Hashtable();
		
		data.put("action", Integer.toString(getMessageAction()));
		data.put("dev", Integer.toString(GeneralAppInfo.getDeviceType()));
		data.put("id", GeneralDeviceInfo.getDeviceId());
		data.put("swver", GeneralAppInfo.getSoftwareVersion());
		data.put("apptype", GeneralAppInfo.getApplicationType());
				
	    return data;
	}
	
	/**
	 * Nothing is caught here, unlike ServerMsisdnMessage.isResponseOK, so getByteResponse must
	 * return an array.
	 */
	public boolean isResponseOK()
	{
		// If any bytes of data have been received, then response is OK
		return (getByteResponse().length > 0);
	}

	protected int getMessageAction()
	{
		return 2;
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
		return 6;
	}
}
