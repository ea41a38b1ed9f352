/*
 * Base for SMS report senders. sendMessage checks network coverage and asks the subclass whether
 * the message may go by SMS, with test mode overriding a refusal. It then picks the Unicode flag
 * from the user's SMS format, resolves the server number and hands everything to the subclass's
 * sendSMS. getServerMsisdn falls back from the account's server number to its initial number and
 * then to a built-in default. On a true result the message gets an "OK" response; otherwise
 * m_sFailureReason is set and logged.
 */
package org.zaldetia.alertclient.android.server.sms;

import java.io.IOException;

import org.zaldetia.alertclient.IAndroidListener;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.message.ReportMessage;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.server.ReportSenderThread;

public abstract class TextSenderThread extends ReportSenderThread {

	/**
	 * Retry delay in milliseconds (15 000), returned by getRetryTime.
	 */
	final int RETRY_TIME = 15 * 1000;
	final String DEFAULT_SERVER_MSISDN = "447700900123";
	
	public TextSenderThread(String threadName, IClientListener clientListener, IAndroidListener androidListener) {
		super(threadName, androidListener.getAndroidContext(), clientListener, androidListener);
	}
	
    protected abstract boolean isSMSPermitted(ReportMessage msg);
	
	protected abstract boolean sendSMS(ReportMessage msg, String phone, boolean bIsUnicode) throws IOException, Throwable;
	
	@Override
	public int getReportType() {
		return 1;
	}
	
	@Override
	public int getRetryTime() {
		return RETRY_TIME;
	}
		
	private boolean isValidServerMsisdn(final String sMsisdn){
		return sMsisdn != null && sMsisdn.length() != 0;
	}

	/**
	 * Null or empty values are skipped: with no server number and an empty initial number, the
	 * built-in default is returned.
	 */
	protected String getServerMsisdn(Settings settings) {	
		String sServerMSISDN = settings.accountInfo.getServerMSISDN();
		if (isValidServerMsisdn(sServerMSISDN)) {
			return sServerMSISDN;
		} else {
			sServerMSISDN = settings.accountInfo.getInitialServerMSISDN();
			if (isValidServerMsisdn(sServerMSISDN)) {
				return sServerMSISDN;
			}
		}
		return DEFAULT_SERVER_MSISDN; 
	}
	
	@Override
	protected boolean sendMessage(ReportMessage msg, boolean bIsTestMessage) {
		boolean bUseUnicode = false;

		try {

			if (!GeneralDeviceInfo.isOutOfCoverage()) {

				if (isSMSPermitted(msg) || settings.appInfo.isTestMode()) {

					// Unicode is used only when m_iSmsFormat is exactly 1; any other value sends
					// plain text.
					bUseUnicode = (settings.userInfo.m_iSmsFormat == 1);
					String serverMSISDN = getServerMsisdn(settings);
					Logger.info("Sending SMS: " + msg.getFriendlyName() + (settings.appInfo.isDebugMode() ? " : " + msg.getMessage() : ""));
					if(settings.appInfo.isDebugMode()){
						Logger.info("Sending SMS");
					}
					if(sendSMS(msg, serverMSISDN, bUseUnicode)){
						msg.setResponse("OK".getBytes());
						return true;
					}
					
				} else {
					m_sFailureReason = "SMS not permitted";
				}

			} else {
				m_sFailureReason = "Out of coverage";
			}
		}catch (IOException e) {
			m_sFailureReason = "IOException: ";
			if(e.getMessage() != null)
				m_sFailureReason += e.getMessage();
			else
				m_sFailureReason += "NULL";
		} catch (Throwable e) {
			m_sFailureReason = "Exception (" + e.getClass() + "): ";
			if(e.getMessage() != null)
				m_sFailureReason += e.getMessage();
			else
				m_sFailureReason += "NULL";
		}

		Logger.info("SMS error (" + msg.getFriendlyName() + "): " + m_sFailureReason);
		return false;
	}
}
