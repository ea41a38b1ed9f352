package org.zaldetia.alertclient.android.message;

import java.util.Hashtable;

import org.zaldetia.alertclient.android.misc.GeneralAppInfo;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;

/**
 * Asks the server how long the current amber alert has left. The reply body is the remaining time
 * in milliseconds (0 = no amber), read by the listener; any HTTP 200 reply counts as OK. It is
 * re-sent every few minutes, so a new one replaces any copy still queued.
 */
public class AmberSyncMessage extends ReportMessage
{
	public AmberSyncMessage()
	{
		// A short GPRS window: the next sync is scheduled when this one completes
		super(TX_TYPE_GPRS, 60L, false);

		setFriendlyName("Amber Sync");
		setHighPriority(false);
		setQuietHandset(true);
		setRemoveIdenticalMessagesFromQueue(true);
	}

	/**
	 * Any two amber syncs count as identical, so with identical-message removal on, a new one
	 * replaces every copy still queued.
	 */
	public boolean isIdenticalMessage(ReportMessage iServerMessage)
	{
		return (iServerMessage instanceof AmberSyncMessage);
	}

	public Hashtable getMessageParameters()
	{
		Hashtable messageParameters = new Hashtable();

		// The action code alone tells the server this is an amber sync; the device id says whose
		// amber to look up.
		messageParameters.put("action", Integer.toString(getMessageAction()));
		messageParameters.put("dev", Integer.toString(GeneralAppInfo.getDeviceType()));
		messageParameters.put("id", GeneralDeviceInfo.getDeviceId());
		messageParameters.put("apptype", GeneralAppInfo.getApplicationType());

		return messageParameters;
	}

	/**
	 * The body is a bare number, not "OK", so only the HTTP code is checked.
	 */
	public boolean isResponseOK()
	{
		// A 200 with any body, even an empty one, is OK; the body is left for the listener to read
		// as the remaining time.
		return (getResponseCode() == 200);
	}

	public boolean isByteResponseExpected()
	{
		return false;
	}

	protected int getMessageAction()
	{
		return REQUEST_TYPE_SYNC_AMBER;
	}

	/**
	 * No detail text; everything is in the request parameters.
	 */
	public String getMessageDetail()
	{
		return "";
	}

	public int getMessageType()
	{
		return MESSAGE_TYPE_SYNC_AMBER;
	}
}
