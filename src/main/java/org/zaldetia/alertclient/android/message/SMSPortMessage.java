/*
 * Reports the handset's SMS port number to the server. The message is low priority, quiet on the
 * handset and never notifies the user of failure. Its body detail is the port in brackets, the
 * port is also sent as the "smsport" parameter, and success means the first response line is "OK".
 */
package org.zaldetia.alertclient.android.message;

import java.util.Hashtable;

import org.zaldetia.alertclient.android.misc.GeneralAppInfo;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;

public class SMSPortMessage extends ReportMessage {
	private int m_iSMSPort;

	public SMSPortMessage(int iSMSPort, int iTxType, long lTimeBeforeFailoverGPRS) {
		super(iTxType, lTimeBeforeFailoverGPRS, false);

		setFriendlyName("SMS Port Report");
		setHighPriority(false);
		setQuietHandset(true);

		m_iSMSPort = iSMSPort;
		// A fixed 60-second delay, so getFailureRetryDelay skips the back-off table.
		m_lFailureRetryDelay = 60000L;
	}

	/**
	 * For port 5000 this gives "[5000]".
	 */
	public String getMessageDetail() {
		StringBuffer messageDetail = new StringBuffer();
		messageDetail.append('[').append(m_iSMSPort).append(']');

		return messageDetail.toString();
	}
	
	public Hashtable getMessageParameters() {
		Hashtable messageParameters = new Hashtable();

		messageParameters.put("action", Integer.toString(getMessageAction()));
		messageParameters.put("id", GeneralDeviceInfo.getDeviceId());
		messageParameters.put("apptype", GeneralAppInfo.getApplicationType());
		messageParameters.put("smsport", Integer.toString(m_iSMSPort));
		messageParameters.put("dev", Integer.toString(GeneralAppInfo.getDeviceType()));

		return messageParameters;
	}	

	public boolean isResponseOK() {
		return super.isResponseTextOK();
	}

	protected int getMessageAction() {
		return REQUEST_TYPE_REPORT_SMS_PORT;
	}

	public boolean isByteResponseExpected() {
		return false;
	}

	public int getMessageType() {
		return ReportMessage.MESSAGE_TYPE_REPORT_SMS_PORT;
	}
	
	public int getSMSPort()
	{
		return m_iSMSPort;
	}
}
