package org.zaldetia.alertclient.android.message;

import org.zaldetia.alertclient.android.location.LocationInf;

/**
 * Alert report (red, amber, delay, cancel, or a sensor alert) sent with the location; an optional
 * audio file item may be attached. The detail is [alertType:duration] followed by the location
 * detail.
 */
public class AlertMessage extends LocationMessage
{
	/**
	 * Alert names, indexed by alert type: 0 red, 1 amber, 2 delay amber, 3 cancel, 4 shake
	 * (sensor), 5 man down (sensor).
	 */
	public static final String[] ALERT_TYPES = { "Red Alert", "Amber Alert", "Delay Amber", "Cancel Alert", "Shake Alert", "Man Down Alert" };

	/**
	 * Short names, indexed by alert type; sent upper-cased to the Bluetooth tag.
	 */
	public static final String[] ALERT_TYPES_SHORT = { "Red", "Amber", "Delay", "Cancel", "Shake", "ManDown" };

	/**
	 * The alert types that have a button on the alert screen, in button order.
	 */
	public static final int[] VISIBLE_ALERT_TYPES = { 0, 1, 2, 3 };

	private int m_iAlertType;

	// Duration in minutes for amber and delay alerts; -1 when unknown
	private int m_iAlertDuration = -1;

	public AlertMessage(int iAlertType, LocationInf location, int iBatteryLevel, int iTxType, int iReportReason, long lTimeBeforeFailoverGPRS, boolean bNotifyUserOfFailure)
	{
		super(location, iBatteryLevel, iTxType, iReportReason, lTimeBeforeFailoverGPRS, bNotifyUserOfFailure, false);

		m_iAlertType = iAlertType;

		// An out-of-range type, e.g. 6 or -1, gets the name "Alert". The detail still carries the
		// raw number.
		if (iAlertType >= 0 && iAlertType < ALERT_TYPES.length)
			setFriendlyName(ALERT_TYPES[iAlertType]);
		else
			setFriendlyName("Alert");
	}

	/**
	 * Red alert and the sensor alerts (shake, man down) are treated as red.
	 */
	public static boolean isRedAlert(int iAlertType)
	{
		// These indices match ALERT_TYPES: 0 red, 4 shake, 5 man down.
		return (iAlertType == 0 || iAlertType == 4 || iAlertType == 5);
	}

	public int getAlertType()
	{
		return m_iAlertType;
	}

	public int getAlertDuration()
	{
		return m_iAlertDuration;
	}

	public void setAlertDuration(int iAlertDuration)
	{
		m_iAlertDuration = iAlertDuration;
	}

	public String getMessageDetail()
	{
		StringBuffer sb = new StringBuffer();

		// [alertType:duration] then the location detail, e.g. [1:30][...] for a 30 minute amber
		sb.append('[');
		sb.append(m_iAlertType);
		sb.append(':');
		// An unset duration goes as -1, e.g. [0:-1] for a red alert.
		sb.append(m_iAlertDuration);
		sb.append(']');
		sb.append(super.getMessageDetail());

		return sb.toString();
	}

	protected int getMessageAction()
	{
		return REQUEST_TYPE_MESSAGE;
	}

	public int getMessageType()
	{
		return MESSAGE_TYPE_ALERT;
	}
}
