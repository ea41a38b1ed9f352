/*
 * Supplies diagnostic name/value pairs for ClientAttributes, with names in ATTRIBUTES and text
 * from getValue by index. Values come from a Diagnostics object and from the appInfo, accountInfo,
 * userInfo and deviceInfo sections of Settings. The mode fixed at construction chooses how many
 * indices are answered, and any mode other than 0 or 1 answers none. Dates go through
 * GeneralUtils.getDateTime, and flags become "true" or "false".
 */
package org.zaldetia.alertclient.android.misc.diagnostics;

import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.misc.settings.coding.ClientAttributes;
import org.zaldetia.alertclient.android.screen.AlertClientScreen;

public class DiagnosticAttributes extends ClientAttributes {
	/**
	 * Source of the appInfo, accountInfo, userInfo and deviceInfo values read in getValue.
	 */
	private Settings settings;
	/**
	 * 0 or 1 selects the attribute set in getValue, and any other value makes getValue return null
	 * for every index.
	 */
	int m_iDiagnosticsMode;
	/**
	 * Source of the runtime figures such as queue sizes, load times and device details.
	 */
	Diagnostics m_diagnostics;
	
	/**
	 * These constants are the indices getValue switches on, and each must equal the position of
	 * its name in the constructor's array.
	 */
	public static final int ATTRIBUTE_SMS_PORT					= 0;
	public static final int ATTRIBUTE_ACCURACY_LEVEL_VERY_GOOD	= 1;
	public static final int ATTRIBUTE_ACCURACY_LEVEL_GOOD		= 2;
	public static final int ATTRIBUTE_ACCURACY_LEVEL_POOR		= 3;
	public static final int ATTRIBUTE_LAST_CONN_RESET_TIME		= 4;
	public static final int ATTRIBUTE_USER_ID					= 5;
	public static final int ATTRIBUTE_SERIAL_NO					= 6;
	public static final int ATTRIBUTE_GPS_PERFORMANCE			= 7;
	public static final int ATTRIBUTE_REPORTING_ENABLED			= 8;
	public static final int ATTRIBUTE_BATTERY_LEVEL				= 9;
	public static final int ATTRIBUTE_APP_START_TIME			= 10;
	public static final int ATTRIBUTE_DEVICE_TIME				= 11;
	public static final int ATTRIBUTE_LAST_SETTINGS_LOAD_TIME	= 12;
	public static final int ATTRIBUTE_LAST_STATUS_TYPES_LOAD_TIME	= 13;
	public static final int ATTRIBUTE_SIM_CARD_IMSI					= 14;
	public static final int ATTRIBUTE_INITIALISATION_STATUS			= 15;
	public static final int ATTRIBUTE_NETWORK						= 16;
	public static final int ATTRIBUTE_DEVICE						= 17;
	public static final int ATTRIBUTE_DEVICE_MANUFACTURER			= 18;
	public static final int ATTRIBUTE_DEVICE_SW_VERSION				= 19;
	public static final int ATTRIBUTE_APP_SW_VERSION				= 20;
	public static final int ATTRIBUTE_NETWORK_PARAMS				= 21;
	public static final int ATTRIBUTE_PROXY_USERNAME				= 22;
	public static final int ATTRIBUTE_PROXY_PASSWORD_SET			= 23;
	public static final int ATTRIBUTE_BINARY_ID						= 24;
	public static final int ATTRIBUTE_HTTP_Q_SIZE					= 25;
	public static final int ATTRIBUTE_SMS_Q_SIZE					= 26;
	public static final int ATTRIBUTE_EMAIL_Q_SIZE					= 27;
	public static final int ATTRIBUTE_LAST_CONN_FAILURE				= 28;
	public static final int ATTRIBUTE_CURRENT_SCREEN				= 29;
	public static final int ATTRIBUTE_BINARY_ID_STRING				= 30;
	public static final int ATTRIBUTE_WAKEUP_OPTION					= 31;
	public static final int ATTRIBUTE_CONTINUOUS_WAKEUP				= 32;
	public static final int ATTRIBUTE_DAILY_WAKEUP					= 33;
	public static final int ATTRIBUTE_GPS_RESTART_LIMIT				= 34;
	public static final int ATTRIBUTE_GPS_RESTART_TIME				= 35;
	public static final int ATTRIBUTE_GPS_FAILED_RESTART_TIME		= 36;
	public static final int ATTRIBUTE_NETWORK_LOCATION_ENABLED		= 37;
	public static final int ATTRIBUTE_GPS_LOCATION_ENABLED			= 38;
	public static final int ATTRIBUTE_INSTALLER_PACKAGE				= 39;
	public static final int ATTRIBUTE_BATTERY_OPTIMISED				= 40;
	
	public DiagnosticAttributes(Diagnostics diagnostics, int iDiagnosticsMode, Settings settings) {
		super();
		
		m_diagnostics = diagnostics;
		m_iDiagnosticsMode = iDiagnosticsMode;
		this.settings = settings;
		
		// Order matters here: entry n is the name for the constant whose value is n, from 0 to 40.
		// Adding an attribute means appending a name here, adding the matching constant and adding
		// a case in getValue.
		ATTRIBUTES = new String[]{
				"SMS-PORT", 
				"ACCURACY-LEVEL-VERY-GOOD", 
				"ACCURACY-LEVEL-GOOD", 
				"ACCURACY-LEVEL-POOR", 
				"LAST-CONN-RESET-TIME",
				"USER-ID",
				"SERIAL-NO",
				"GPS-PERFORMANCE",
				"REPORTING-ENABLED",
				"BATTERY-LEVEL",
				"APP-START-TIME",
				"DEVICE-TIME",
				"LAST-SETTINGS-LOAD-TIME",
				"LAST-STATUS-TYPES-LOAD-TIME",
				"SIM-CARD-IMSI",
				"INITIALISATION-STATUS",
				"NETWORK",
				"DEVICE",
				"DEVICE-MANUFACTURER",
				"DEVICE-SW-VERSION",
				"APP-SW-VERSION",
				"NETWORK-PARAMS",
				"PROXY-USERNAME",
				"PROXY-PASSWORD-SET",
				"BINARY-ID",
				"HTTP-Q-SIZE",
				"SMS-Q-SIZE",
				"EMAIL-Q-SIZE",
				"LAST-CONN-FAILURE",
				"CURRENT-SCREEN",
				"BINARY-ID-STRING",
				"WAKEUP-OPTION",
				"CONTINUOUS-WAKEUP",
				"DAILY-WAKEUP",
				"GPS-RESTART-LIMIT",
				"GPS-RESTART-TIME",
				"GPS-FAILED-RESTART-TIME",
				"NETWORK-LOCATION-ENABLED",
				"GPS-LOCATION-ENABLED",
				"INSTALLER-PACKAGE",
				"BATTERY-OPTIMISED"
		};
	}

	/**
	 * Runs two switches in sequence: the first answers the mode-0-only indices, and the second
	 * answers the indices shared by both modes. Together they cover every constant from 0 to 40,
	 * so in mode 0 the code here falls to its null default only for indices outside that range.
	 */
	public String getValue(int iAttribute) {
		// Mode 0 reports every attribute, mode 1 only the common ones
		switch(m_iDiagnosticsMode) {
			case 0:
				// A match here returns at once, while any unmatched index leaves this inner switch
				// and reaches the break, so the shared switch below is tried next.
				switch(iAttribute) {
					case ATTRIBUTE_SMS_PORT:
						return Integer.toString(settings.appInfo.getSMSPort());
					case ATTRIBUTE_ACCURACY_LEVEL_VERY_GOOD:
						// Positions 0, 1 and 2 of getAccuracyLevel feed the very good, good and
						// poor attributes, each passed through GeneralUtils.round with 1 before
						// formatting as a double.
						return Double.toString(GeneralUtils.round(settings.accountInfo.getAccuracyLevel(0), 1));
					case ATTRIBUTE_ACCURACY_LEVEL_GOOD:
						return Double.toString(GeneralUtils.round(settings.accountInfo.getAccuracyLevel(1), 1));
					case ATTRIBUTE_ACCURACY_LEVEL_POOR:
						return Double.toString(GeneralUtils.round(settings.accountInfo.getAccuracyLevel(2), 1));
					case ATTRIBUTE_LAST_CONN_RESET_TIME:
						return GeneralUtils.getDateTime(m_diagnostics.getLastConnectionResetTime(), true);
					case ATTRIBUTE_USER_ID:
						return m_diagnostics.getUserId();
					case ATTRIBUTE_SIM_CARD_IMSI:
						return m_diagnostics.getSimCardIMSI();	
					case ATTRIBUTE_NETWORK_PARAMS:
						return settings.accountInfo.getUrlQueryString();
					case ATTRIBUTE_CURRENT_SCREEN:
						// Joins the screen number, a colon and space, and the result of
						// AlertClientScreen.getScreenType for that number.
						return Integer.toString(m_diagnostics.getCurrentScreen()) + ": " +
							AlertClientScreen.getScreenType(m_diagnostics.getCurrentScreen());
					case ATTRIBUTE_BINARY_ID_STRING:
						return m_diagnostics.getBinaryIdString();	
					case ATTRIBUTE_BINARY_ID:
						return Integer.toString(m_diagnostics.getBinaryId());		
					case ATTRIBUTE_HTTP_Q_SIZE:
						return Integer.toString(m_diagnostics.getHttpQueueSize());
					case ATTRIBUTE_SMS_Q_SIZE:
						return Integer.toString(m_diagnostics.getSmsQueueSize());
					case ATTRIBUTE_EMAIL_Q_SIZE:
						return Integer.toString(m_diagnostics.getEmailQueueSize());
				}
				// Breaks to the shared switch instead of returning, so mode 0 also answers every
				// attribute listed there.
				break;
			case 1:
				// Mode 1 goes straight to the shared attributes, so asking it for a mode-0-only
				// index such as USER-ID falls to the default and returns null.
				break;
			default:
				return null;
		}
		
		// Both modes reach this switch, and indices caught by neither switch return null.
		switch(iAttribute) {
			case ATTRIBUTE_SERIAL_NO:
				return m_diagnostics.getSerialNo();
			case ATTRIBUTE_GPS_PERFORMANCE:
				return Integer.toString(settings.userInfo.getGPSPerformance());
			case ATTRIBUTE_REPORTING_ENABLED:
				return settings.userInfo.isAutoReport() ? "true" : "false";
			case ATTRIBUTE_BATTERY_LEVEL:
				return Integer.toString(m_diagnostics.getBatteryLevel());	
			case ATTRIBUTE_APP_START_TIME:
				return GeneralUtils.getDateTime(m_diagnostics.getAppStartTime(), true);
			case ATTRIBUTE_DEVICE_TIME:
				return GeneralUtils.getDateTime(m_diagnostics.getDeviceTime(), true);
			case ATTRIBUTE_LAST_SETTINGS_LOAD_TIME:
				return GeneralUtils.getDateTime(m_diagnostics.getLastSettingsLoadTime(), true);
			case ATTRIBUTE_LAST_STATUS_TYPES_LOAD_TIME:
				return GeneralUtils.getDateTime(m_diagnostics.getLastStatusTypesLoadTime(), true);
			case ATTRIBUTE_INITIALISATION_STATUS:
				return settings.appInfo.getInitialisationStatusText();
			case ATTRIBUTE_NETWORK:
				return m_diagnostics.getMobileNetwork();
			case ATTRIBUTE_DEVICE:
				return m_diagnostics.getDevice();
			case ATTRIBUTE_DEVICE_MANUFACTURER:
				return m_diagnostics.getManufacturer();
			case ATTRIBUTE_DEVICE_SW_VERSION:
				return m_diagnostics.getDeviceSwVersion();
			case ATTRIBUTE_APP_SW_VERSION:
				return m_diagnostics.getAppSwVersion();
			case ATTRIBUTE_PROXY_USERNAME:
				return settings.userInfo.getProxyUsername();
			case ATTRIBUTE_PROXY_PASSWORD_SET:
				// Reports only whether a non-blank password exists and never the password text,
				// and a password made only of spaces counts as not set.
				return settings.userInfo.getProxyPassword().trim().length() > 0 ? "true" : "false";
			case ATTRIBUTE_LAST_CONN_FAILURE:
				return settings.appInfo.getLastConnectionFailure();
			case ATTRIBUTE_WAKEUP_OPTION:
				// The wakeup and GPS restart values are the raw integers from accountInfo,
				// formatted without any unit conversion.
				return Integer.toString(settings.accountInfo.getWakeupOption());	
			case ATTRIBUTE_CONTINUOUS_WAKEUP:
				return Integer.toString(settings.accountInfo.getContinuousWakeup());	
			case ATTRIBUTE_DAILY_WAKEUP:
				return Integer.toString(settings.accountInfo.getDailyWakeup());	
			case ATTRIBUTE_GPS_RESTART_LIMIT:
				return Integer.toString(settings.accountInfo.getGpsLimitRestart());	
			case ATTRIBUTE_GPS_RESTART_TIME:
				return Integer.toString(settings.accountInfo.getGpsRestartTime());	
			case ATTRIBUTE_GPS_FAILED_RESTART_TIME:
				return Integer.toString(settings.accountInfo.getGpsFailedRestartTime());	
			case ATTRIBUTE_NETWORK_LOCATION_ENABLED:
				return settings.deviceInfo.isNetworkLocationSupported() ? "true" : "false";
			case ATTRIBUTE_GPS_LOCATION_ENABLED:
				return settings.deviceInfo.isGpsLocationSupported() ? "true" : "false";
			case ATTRIBUTE_INSTALLER_PACKAGE:
				return m_diagnostics.getInstallerPackage();	
			case ATTRIBUTE_BATTERY_OPTIMISED:
				return Boolean.toString(m_diagnostics.isBatteryOptimised());
			default:
				return null;	
		}
	}
}
