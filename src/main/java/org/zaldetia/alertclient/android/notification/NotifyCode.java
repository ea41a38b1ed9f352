/*
 * Lists the status events the alert client can report, pairing each with a fixed integer code and
 * a readable description. Callers turn a code back into its constant with getNotifyCode, from an
 * int or from its decimal text, and get null when nothing matches. toString gives the description
 * instead of the constant name.
 */
package org.zaldetia.alertclient.android.notification;

public enum NotifyCode{

    /**
     * Codes run 0 through 54 and each is used once. Lookup returns the first constant whose code
     * matches, so if a new constant reused a number, lookup could never return it; a new constant
     * should take the next free number.
     */
    CODE_AC_STARTED(0, "Alert Client started"),
	CODE_AC_STOPPED(1, "Alert Client stopped"),
	CODE_AC_SUSPENDED(2, "Alert Client suspended"),
	CODE_AC_RESUMED(3, "Alert Client resumed"),
	
	CODE_GPS_FIX_AVAILABLE(4, "GPS fix available"), // User has GPS coverage
	CODE_GPS_FIX_UNAVAILABLE(5, "GPS fix unavailable"), // User has no GPS coverage
	
	CODE_IN_COVERAGE(6, "In coverage"), // User has network coverage
	CODE_OUT_OF_COVERAGE(7, "Out of coverage"), // User has no network coverage
	
	CODE_REPORTING_ENABLED(8, "Reporting enabled"),
	CODE_REPORTING_DISABLED(9, "Reporting disabled"),
	
	CODE_HTTP_FAILED(10, "HTTP connection failed"),
	CODE_HTTP_OK(11, "HTTP connection OK"),
	
	CODE_SIM_CHANGED(12, "SIM Change"),
	
	CODE_PHONE_CALL_ANSWERED(13, "Phone Call Answered"),
	CODE_PHONE_CALL_FAILED(14, "Phone Call Failed"),
	CODE_PHONE_CALL_ENDED(15, "Phone Call Ended"),
	CODE_PHONE_CALL_ENDED_BY_USER(16, "Phone Call Ended By User"),
	CODE_PHONE_CALL_RED_CALL_MODE_ENDED_BY_USER(17, "Phone Call Red Mode Ended By User"),
	CODE_PHONE_CALL_RED_CALL_MODE_EXPIRED(18, "Phone Call Red Mode Expired"),
	CODE_PHONE_CALL_RED_CALL_MODE_ALERT_CANCELLED(19, "Phone Call Red Mode Ended By Alert Cancellation"),
	CODE_PHONE_CALL_RED_CALL_MODE_SERVER_CANCELLED(20, "Phone Call Red Mode Ended By Server Request"),
	CODE_TECSOS_PHONE_CALL_CANCELLED(21, "Emergency Call Cancelled"),
	
	CODE_NETWORK_LOCATION_DISABLED(22, "Network Location Disabled"),
	CODE_NETWORK_LOCATION_ENABLED(23, "Network Location Enabled"),
	
	CODE_GPS_LOCATION_DISABLED(24, "GPS Location Disabled"),
	CODE_GPS_LOCATION_ENABLED(25, "GPS Location Enabled"),
	
	CODE_PACKAGE_UPDATED(26, "Package Updated"),
	
	CODE_TECSOS_CALL_RINGING(27, "Phone: Call Ringing"),
    CODE_TECSOS_CALL_ANSWERED(28, "Phone: Call Answered"),
	CODE_TECSOS_CALL_ENDED(29, "Phone: Call Ended"),
	CODE_TECSOS_ACTIVATION_CALL_PLACED(30, "Phone: Call Placed"),
	CODE_TECSOS_CALL_REJECTED(31, "Phone: Call Rejected"),
	CODE_TECSOS_CALL_AUTO_ANSWER(32, "Phone: Call Auto-Answer"),
	CODE_TECSOS_SOS_UNLOCKED(33, "SOS Unlocked"),
	CODE_TECSOS_SOS_LOCKED(34, "SOS Locked"),
	CODE_TECSOS_CONFIG_UPDATED(35, "Configuration Updated"),
	CODE_TECSOS_CONFIG_FAILED(36, "Configuration Update Failed"),
	
	CODE_SERVICE_STARTED(37, "Service Started"),
	CODE_TECSOS_SOS_STARTED(38, "Service Started [SOS]"),
	CODE_TECSOS_DPC_STARTED(39, "Service Started [DPC]"),
	
	CODE_HANDSET_REGISTERED(40, "Handset Registered"),
	CODE_HANDSET_ACTIVATED(41, "Handset Activated"),
	CODE_HANDSET_DEREGISTERED(42, "Handset Deregistered"),
	
	CODE_POWER_CONNECTED(43, "Power Connected"),
	CODE_POWER_DISCONNECTED(44, "Power Disconnected"),
	
	CODE_WATCHDOG_SERVICE_STARTED(45, "Watchdog Service Started"),
	CODE_WATCHDOG_SERVICE_KICKED(46, "Watchdog Service Kicked"),
	CODE_WATCHDOG_SERVICE_KICK_FAIL(47, "Watchdog Service Kick Fail"),

	CODE_AML_MODE_STARTED(48, "AML Mode Started"),
	CODE_AML_MODE_STOPPED(49, "AML Mode Stopped"),
	
	CODE_TECSOS_CALL_AUTOANSWER_NOT_ENABLED(50, "Phone: Call Auto-Answer Not Enabled"),
	
	CODE_BLUETOOTH_ACCESSORY_POWER_CONNECTED(51, "Bluetooth Accessory: Power Connected"), 
	CODE_BLUETOOTH_ACCESSORY_POWER_DISCONNECTED(52, "Bluetooth Accessory: Power Disconnected"),

	CODE_STARTED_IDLE_MODE(53, "[IDLE MODE] Started"),
	CODE_STOPPED_IDLE_MODE(54, "[IDLE MODE] Stopped");

	/**
	 * The code is read through code() and the description through toString(); both are set once by
	 * the constructor.
	 */
	int m_iNotifyCode;
	String m_sDescription;
	
	NotifyCode(int iNotifyCode, String sDescription)
	{
		m_iNotifyCode = iNotifyCode;
		m_sDescription = sDescription;
	}
	
	/**
	 * Parses the text as a decimal int, then delegates to the int lookup. For example, "7" gives
	 * CODE_OUT_OF_COVERAGE. Null, "abc" and " 7" all give null, because Integer.parseInt does not
	 * trim and its NumberFormatException is caught. A number with no constant, such as "99", also
	 * gives null through the int lookup.
	 */
	public static NotifyCode getNotifyCode(String strNotifyCode)
	{
		if (null != strNotifyCode)
		{
			try
			{
				return(getNotifyCode(Integer.parseInt(strNotifyCode)));
			}
			catch(Exception e)
			{
				return(null);
			}
		}
		else
		{
			return(null);
		}
	}
	
	/**
	 * Linear scan over every constant in declaration order. Any value outside 0 to 54, such as -1
	 * or 55, falls through to null rather than throwing.
	 */
	public static NotifyCode getNotifyCode(int iNotifyCode)
	{
		for(NotifyCode notifyCode : values())
		{
			if (notifyCode.code() == iNotifyCode)
			{
				return(notifyCode);
			}
		}
		
		return(null);
	}

	public int code() { return(m_iNotifyCode); }

	/**
	 * Because this returns the description, logging or string concatenation shows text such as
	 * "GPS fix available". valueOf cannot parse that text back; use name() or code() when a
	 * reversible form is needed.
	 */
	@Override
	public String toString()
	{
		return(this.m_sDescription);
	}
}
