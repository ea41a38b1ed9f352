/*
 * Asks the server to check this handset over GPRS, optionally carrying an initialisation tag that
 * is sent as "inittag". Retries stop on account failure, and identical checks already queued can
 * be removed. With a tag, the check waits 10 seconds after an account-waiting reply and keeps GPRS
 * for 180 seconds. Quiet untagged checks keep GPRS for 600 seconds at low priority, and other
 * untagged checks keep the 10-second window. Non-quiet checks show "Checking Server" progress. The
 * body detail is empty, and success means the first response line is "OK".
 */
package org.zaldetia.alertclient.android.message;

import java.util.Hashtable;

import org.zaldetia.alertclient.android.misc.GeneralAppInfo;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;

public class ServerCheckMessage extends ReportMessage {
	
	private String m_sInitialisationTag;

	public ServerCheckMessage(String sInitialisationTag, boolean bQuietHandset, boolean bQuietServer) {
		super(TX_TYPE_GPRS, 10L, false);

		setFriendlyName("Server Check");
		setCancelRetriesOnAccountFailure(true);
		setRemoveIdenticalMessagesFromQueue(true);

		m_sInitialisationTag = sInitialisationTag;
		setQuietHandset(bQuietHandset);
		setQuietServer(bQuietServer);
		// A non-null, non-empty tag makes this an initialisation check.
		if (isInitialisationServerCheck()) {
			m_lAccountWaitingRetryDelay = 10000;
			setTimeBeforeFailoverGPRS(180L);
		} else {
			// fail over from GPRS after 10 mins
			if (bQuietHandset) {
				setTimeBeforeFailoverGPRS(600L);
				setHighPriority(false);
			}
		}

		if (!bQuietHandset) {
			showProgress(true, "Checking Server");
		}
	}
	
	public boolean isInitialisationServerCheck() {
		return (m_sInitialisationTag != null && m_sInitialisationTag.length() > 0);
	}

	public Hashtable getMessageParameters() {
		Hashtable messageParameters = new Hashtable();

		messageParameters.put("action", Integer.toString(getMessageAction()));
		messageParameters.put("dev", Integer.toString(GeneralAppInfo.getDeviceType()));
		messageParameters.put("id", GeneralDeviceInfo.getDeviceId());
		messageParameters.put("swver", GeneralAppInfo.getSoftwareVersion());
		messageParameters.put("apptype", GeneralAppInfo.getApplicationType());
		messageParameters.put("silent", isQuietServer() ? "true" : "false");

		if (isInitialisationServerCheck()) {
			messageParameters.put("inittag", m_sInitialisationTag);
		}

		return messageParameters;
	}

	public boolean isResponseOK() {
		return super.isResponseTextOK();
	}

	public String getInitialisationTag() {
		return m_sInitialisationTag;
	}

	/**
	 * Two checks match only when both are server checks, both quiet flags are equal, and the tags
	 * are both null or equal strings; a set tag never matches a null one.
	 */
	public boolean isIdenticalMessage(ReportMessage iServerMessage)
	{
		if (iServerMessage instanceof ServerCheckMessage)
		{
			if ((isQuietHandset() == iServerMessage.isQuietHandset()) && (isQuietServer() == iServerMessage.isQuietServer()))
			{
				if (m_sInitialisationTag == null)
				{
					if (((ServerCheckMessage)iServerMessage).getInitialisationTag() == null)
						return true;
				}
				else if (m_sInitialisationTag.equals(((ServerCheckMessage)iServerMessage).getInitialisationTag()))
					return true;
			}
		}

		return false;
	}

	protected int getMessageAction() {
		return REQUEST_TYPE_SERVER_CHECK;
	}

	/**
	 * Always empty, so getMessage yields only the header and footer.
	 */
	public String getMessageDetail() {
		StringBuffer messageDetail = new StringBuffer();

		return messageDetail.toString();
	}

	public boolean isByteResponseExpected() {
		return false;
	}

	public int getMessageType() {
		return ReportMessage.MESSAGE_TYPE_SERVER_CHECK;
	}
}
