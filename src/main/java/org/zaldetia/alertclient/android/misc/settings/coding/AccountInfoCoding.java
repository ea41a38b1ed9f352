/*
 * Converts an AccountInfo settings object to and from the attributes of one acc-settings XML
 * element. The enabled-services, restrictions and notifications child elements are handled by
 * separate helper classes. Each setting has an integer id that serves as the case label in
 * getValue and as the position of its XML attribute name in the ATTRIBUTES array filled by the
 * constructor. To encode, an instance bound to the settings is passed to
 * ClientAttributes.setElementAttributes, and getValue turns each id into attribute text. To
 * decode, every attribute is read by name from the start tag, parsed and passed to its setter,
 * with a fixed fallback when a number or list cannot be parsed; the child elements are then
 * dispatched by tag name until the closing tag.
 */
package org.zaldetia.alertclient.android.misc.settings.coding;

import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.AccountInfo;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

/**
 * Inherits the ATTRIBUTES array and getName from ClientAttributes. An instance is either bound to
 * a settings object for encoding, or built with null only so that attribute names can be looked up
 * during decoding.
 */
public class AccountInfoCoding extends ClientAttributes
{
	/**
	 * Ids for every setting. Each value equals the index of its attribute name in the ATTRIBUTES
	 * array set in the constructor, and getValue switches on the same values. Adding a setting
	 * means appending a constant, putting its name at exactly that array position, adding a
	 * getValue case and adding a decode step; keep the number and the array position equal.
	 */
	protected static final int ATTRIBUTE_LOW_BATTERY_LEVEL = 0;
	protected static final int ATTRIBUTE_NOTIFY_GPS = 1;
	protected static final int ATTRIBUTE_NOTIFY_NETWORK = 2;
	protected static final int ATTRIBUTE_NOTIFY_HTTP = 3;
	protected static final int ATTRIBUTE_NOTIFY_SW_STATUS = 4;
	protected static final int ATTRIBUTE_NOTIFY_REPORTING = 5;
	protected static final int ATTRIBUTE_NOTIFY_HTTP_TIMEOUT = 6;
	protected static final int ATTRIBUTE_NOTIFY_SMS_TIMEOUT = 7;
	protected static final int ATTRIBUTE_WAKEUP_OPTION = 8;
	protected static final int ATTRIBUTE_CONTINUOUS_WAKEUP = 9;
	protected static final int ATTRIBUTE_DAILY_WAKEUP = 10;
	protected static final int ATTRIBUTE_GPS_RESTART_LIMIT = 11;
	protected static final int ATTRIBUTE_GPS_RESTART_TIME = 12;
	protected static final int ATTRIBUTE_GPS_FAILED_RESTART_TIME = 13;
	protected static final int ATTRIBUTE_GPS_REPORT_RETRY_TIME = 14;
	protected static final int ATTRIBUTE_GPS_CHECK_FREQUENCIES = 15;
	protected static final int ATTRIBUTE_GPS_REPORT_FREQUENCIES = 16;
	protected static final int ATTRIBUTE_URL_QUERYSTRING = 17;
	protected static final int ATTRIBUTE_ACCURACY_LEVELS = 18;
	protected static final int ATTRIBUTE_USER_RESTRICTIONS = 19;
	protected static final int ATTRIBUTE_ENABLED_SERVICES = 20;
	protected static final int ATTRIBUTE_SERVER_PATH = 21;
	protected static final int ATTRIBUTE_SERVER_MSISDN = 22;
	protected static final int ATTRIBUTE_RED_BUTTON_ENABLED = 23;
	protected static final int ATTRIBUTE_RED_BUTTON_KEYS = 24;
	protected static final int ATTRIBUTE_RED_BUTTON_PULSE_NOTIF = 25;
	protected static final int ATTRIBUTE_RED_BUTTON_ALERT_NOTIF = 26;
	protected static final int ATTRIBUTE_RED_BUTTON_PRESS_DURATION = 27;
	protected static final int ATTRIBUTE_RED_BUTTON_DISPLAY_CLIENT = 28;
	protected static final int ATTRIBUTE_BACKUP_RED_PHONES = 29;
	protected static final int ATTRIBUTE_RETRY_RED_PHONE = 30;
	protected static final int ATTRIBUTE_NO_REPORT_RED_CALL_TIME = 31;
	protected static final int ATTRIBUTE_ALLOW_USER_STOP_RED_CALL = 32;
	protected static final int ATTRIBUTE_STOP_RED_CALL_AFTER_ANSWER = 33;
	protected static final int ATTRIBUTE_RED_CALL_RETRY_TIMEOUT = 34;
	protected static final int ATTRIBUTE_ALT_LOCATION_FAILOVER_TIME = 35;
	protected static final int ATTRIBUTE_ALT_LOCATION_GPS_RETRY_TIME = 36;
	protected static final int ATTRIBUTE_ENABLE_LOCATION_IF_OFF = 37;
	protected static final int ATTRIBUTE_ALLOW_COST_FOR_LOCATION = 38;
	protected static final int ATTRIBUTE_NO_MOVEMENT_DETECTION = 39;
	protected static final int ATTRIBUTE_NO_MOVEMENT_FIX_FREQ = 40;
	protected static final int ATTRIBUTE_GPS_RESTART_INTERVAL_AC = 41;
	protected static final int ATTRIBUTE_GPS_RESTART_INTERVAL_BB = 42;
	protected static final int ATTRIBUTE_PDE_SERVER_IP = 43;
	protected static final int ATTRIBUTE_PDE_SERVER_PORT = 44;
	protected static final int ATTRIBUTE_VERIZON_PDE_CLIENTID = 45;
	protected static final int ATTRIBUTE_VERIZON_PDE_PWD = 46;
	protected static final int ATTRIBUTE_SIRFSTUDIO_CLIENT_KEY = 47;
	protected static final int ATTRIBUTE_MIN_LOCATION_INTERVAL_GEOLOC = 48;
	protected static final int ATTRIBUTE_MIN_LOCATION_INTERVAL_SIRFSTUDIO = 49;
	protected static final int ATTRIBUTE_MAX_NON_GPS_REPORT_TIME = 50;
	protected static final int ATTRIBUTE_LOCATION_MODES = 51;
	protected static final int ATTRIBUTE_ONE_FIX_LOCATION_MODES = 52;
	protected static final int ATTRIBUTE_MOVEMENT_OFFSET = 53;
	protected static final int ATTRIBUTE_MIN_SATS_FOR_REPORT = 54;
	protected static final int ATTRIBUTE_SEC_LOCATION_FAILOVER_TIME = 55;
	protected static final int ATTRIBUTE_MIN_QUALITY_SATS_FOR_REPORT = 56;
	protected static final int ATTRIBUTE_QUALITY_SAT_SIGNAL = 57;
	protected static final int ATTRIBUTE_MIN_BETTER_FIX_TIME = 58;
	protected static final int ATTRIBUTE_INACCURATE_BETTER_FIX = 59;
	protected static final int ATTRIBUTE_ACCURATE_BETTER_FIX = 60;
	protected static final int ATTRIBUTE_BETTER_FIX_THRESHOLD = 61;
	protected static final int ATTRIBUTE_INITIAL_SERVER_MSISDN = 62;
	protected static final int ATTRIBUTE_PUSH_HOST = 63;
	protected static final int ATTRIBUTE_PUSH_PORT = 64;
	protected static final int ATTRIBUTE_MESSAGE_POLL_FREQ = 65;
	protected static final int ATTRIBUTE_PUSH_RETRY_TIME = 66;
	protected static final int ATTRIBUTE_VIDEO_TUTORIAL_LINK = 67;
	protected static final int ATTRIBUTE_PDF_USER_GUIDE_LINK = 68;
	protected static final int ATTRIBUTE_SUPPORT_CONTACT_1_NAME = 69;
	protected static final int ATTRIBUTE_SUPPORT_CONTACT_1_EMAIL = 70;
	protected static final int ATTRIBUTE_SUPPORT_CONTACT_1_PHONE = 71;
	protected static final int ATTRIBUTE_SUPPORT_CONTACT_2_NAME = 72;
	protected static final int ATTRIBUTE_SUPPORT_CONTACT_2_EMAIL = 73;
	protected static final int ATTRIBUTE_SUPPORT_CONTACT_2_PHONE = 74;
	protected static final int ATTRIBUTE_SW_UPDATE_APP_URL = 75;
	protected static final int ATTRIBUTE_SW_UPDATE_LATEST_VERSION = 76;
	protected static final int ATTRIBUTE_SW_UPDATE_IGNORE_PACKAGE = 77;
	protected static final int ATTRIBUTE_SW_UPDATE_NOTIFY_USER = 78;
	protected static final int ATTRIBUTE_SW_UPDATE_NOTIFY_START_TIME = 79;
	protected static final int ATTRIBUTE_SW_UPDATE_NOTIFY_END_TIME = 80;
	protected static final int ATTRIBUTE_SW_UPDATE_SNOOZE_TIME = 81;
	protected static final int ATTRIBUTE_SW_UPDATE_USER_IGNORE_VERSION = 82;
	protected static final int ATTRIBUTE_SW_UPDATE_MANDATORY_BY_DATE = 83;
	protected static final int ATTRIBUTE_SW_UPDATE_VERSION_DETECTED = 84;
	protected static final int ATTRIBUTE_SW_UPDATE_LAST_NOTIFICATION = 85;
	protected static final int ATTRIBUTE_SW_UPDATE_IGNORED_VERSION = 86;
	protected static final int ATTRIBUTE_SW_UPDATE_NOTIFICATION_CLEARED = 87;
	protected static final int ATTRIBUTE_SW_UPDATE_CURRENT_VERSION = 88;
	/**
	 * Declared public, unlike the protected ids above, so code outside this package that is not a
	 * subclass can also refer to these three ids.
	 */
	public final static int ATTRIBUTE_MIN_GPS_SATELLITES = 89;
	public final static int ATTRIBUTE_MIN_MAX_SAT_CN0 = 90;
	public final static int ATTRIBUTE_MIN_MEAN_SAT_CN0 = 91;

	/**
	 * Tag name written by encodeAccountSettings around the attributes and child elements, and
	 * required as both the opening and the closing tag by decodeAccountSettings.
	 */
	protected static final String ELEMENT_ACCOUNT_INFO = "acc-settings";

	/**
	 * Settings read by getValue. It is null in the instance that decodeAttributes builds, so
	 * getValue must never be called on that instance: every case dereferences this field and would
	 * throw a NullPointerException.
	 */
	AccountInfo m_appSettings = null;

	/**
	 * Stores the given settings reference as is; null is accepted, and that is how
	 * decodeAttributes gets the attribute names without any settings to read.
	 */
	public AccountInfoCoding(AccountInfo settings)
	{
		super();
		
		m_appSettings = settings;
		
		// Replaces the inherited ATTRIBUTES with the XML attribute names, each at the index given
		// by its ATTRIBUTE_ constant. These strings are the keys in the written XML. Renaming one
		// makes decodeAttributes miss that attribute in any document written with the old name, so
		// the setting falls back to its default or, for plain strings, receives the missing value.
		this.ATTRIBUTES = new String[] 
		{ 	"LOW-BATTERY-LEVEL",              // 0
			"NOTIFY-GPS",                     // 1
			"NOTIFY-NETWORK",                 // 2
			"NOTIFY-HTTP",                    // 3
			"NOTIFY-SW-STATUS",               // 4
			"NOTIFY-REPORTING", 			  // 5
			"NOTIFY-HTTP-TIMEOUT",            // 6
			"NOTIFY-SMS-TIMEOUT",             // 7
			"WAKEUP-OPTION",                  // 8
			"CONTINUOUS-WAKEUP",              // 9
			"DAILY-WAKEUP",                   // 10
			"GPS-RESTART-LIMIT",              // 11				
			"GPS-RESTART-TIME",               // 12
			"GPS-FAILED-RESTART-TIME",        // 13
			"GPS-REPORT-RETRY-TIME",          // 14
			"GPS-CHECK-FREQUENCIES",          // 15
			"GPS-REPORT-FREQUENCIES",         // 16
			"URL-QUERYSTRING",                // 17
			"ACCURACY-LEVELS",                // 18
			"USER-RESTRICTIONS",              // 19
			"ENABLED-SERVICES",               // 20
			"SERVER-PATH",                    // 21
			"SERVER-MSISDN",                  // 22
			"RED-BUTTON-ENABLED",             // 23
			"RED-BUTTON-KEYS",                // 24
			"RED-BUTTON-PULSE-NOTIF",         // 25
			"RED-BUTTON-ALERT-NOTIF",         // 26
			"RED-BUTTON-PRESS-DURATION",      // 27
			"RED-BUTTON-DISPLAY-CLIENT",      // 28
			"BACKUP-RED-PHONES",              // 29
			"RETRY-RED-PHONE",                // 30
			"NO-REPORT-RED-CALL-TIME",        // 31
			"ALLOW-USER-STOP-RED-CALL",       // 32
			"STOP-RED-CALL-AFTER-ANSWER",     // 33
			"RED-CALL-RETRY-TIMEOUT",         // 34
			"ALT-LOCATION-FAILOVER-TIME",     // 35
			"ALT-LOCATION-GPS-RETRY-TIME",    // 36
			"ENABLE-LOCATION-IF-OFF",         // 37
			"ALLOW-COST-FOR-LOCATION",        // 38
			"NO-MOVEMENT-DETECTION",          // 39
			"NO-MOVEMENT-FIX-FREQ",           // 40
			"GPS-RESTART-INTERVAL-AC",        // 41
			"GPS-RESTART-INTERVAL-BB",        // 42
			"PDE-SERVER-IP",                  // 43
			"PDE-SERVER-PORT",                // 44
			"VERIZON-PDE-CLIENTID",           // 45
			"VERIZON-PDE-PWD",                // 46
			"SIRFSTUDIO-CLIENT-KEY",          // 47
			"MIN-LOCATION-INTERVAL-GEOLOC",   // 48
			"MIN-LOCATION-INTERVAL-SIRFSTUDIO",// 49
			"MAX-NON-GPS-REPORT-TIME",        // 50
			"LOCATION-MODES",				  // 51
			"ONE-FIX-LOCATION-MODES",		  // 52
			"MOVEMENT-OFFSET",                // 53
			"MIN-SATS-FOR-REPORT",			  // 54
			"SEC-LOCATION-FAILOVER-TIME", 	  // 55
			"MIN-QUALITY-SATS-FOR-REPORT",	  // 56
			"QUALITY-SAT-SIGNAL", 		 	  // 57
			"MIN-BETTER-FIX-TIME",			  // 58
			"INACCURATE-BETTER-FIX",		  // 59
			"ACCURATE-BETTER-FIX",			  // 60
			"BETTER-FIX-THRESHOLD",			  // 61
			"INITIAL-SERVER-MSISDN",		  // 62
			"PUSH-HOST",					  // 63
			"PUSH-PORT",					  // 64
			"MESSAGE-POLL-FREQ",			  // 65
			"PUSH-RETRY-TIME",				  // 66
			"VIDEO-TUTORIAL-LINK",			  // 67
			"PDF-USER-GUIDE-LINK",			  // 68
			"SUPPORT-CONTACT-1-NAME",		  // 69
			"SUPPORT-CONTACT-1-EMAIL",		  // 70
			"SUPPORT-CONTACT-1-PHONE",		  // 71
			"SUPPORT-CONTACT-2-NAME",		  // 72
			"SUPPORT-CONTACT-2-EMAIL",		  // 73
			"SUPPORT-CONTACT-2-PHONE",		  // 74
			"SW-APP-URL",					  // 75
			"SW-LATEST-VER",				  // 76
			"SW-IGNORE-PACKAGE",			  // 77
			"SW-NOTIFY-USER",				  // 78
			"SW-NOTIFY-START-TOD",			  // 79
			"SW-NOTIFY-END-TOD",			  // 80
			"SW-SNOOZE-TIME",				  // 81
			"SW-USER-IGNORE",				  // 82
			"SW-MANDATORY-DATE",			  // 83
			"SW-VERSION-DETECTED",			  // 84
			"SW-LAST-NOTIFICATION",		 	  // 85
			"SW-IGNORED-VERSION",			  // 86
			"SW-NOTIF-CLEARED",			 	  // 87
			"SW-CURRENT-VERSION",			  // 88
			"MIN-GPS-SATELLITES",             // 89
			"MIN-MAX-SAT-CN0",                // 90
			"MIN-MEAN-SAT-CN0" };             // 91
	}

	/**
	 * Returns the attribute text for one id, or null for an id with no case. Ints use
	 * Integer.toString and longs Long.toString. Booleans come out as lowercase "true" or "false",
	 * whether written with a ternary or with Boolean.toString; that is the form the exact
	 * "true".equals checks in decodeAttributes require to read true back.
	 */
	@Override
	public String getValue(int id)
	{
		switch (id)
		{
		case ATTRIBUTE_LOW_BATTERY_LEVEL:
			// Written in decimal, for example 20 becomes "20"; decodeAttributes reads it back with
			// Integer.parseInt and falls back to 20.
			return Integer.toString(m_appSettings.getLowBatteryLevel());  

		// decodeAttributes has no step for ids 1 to 7, 19 or 20. Changing how these are written
		// therefore needs no matching change in that method.
		case ATTRIBUTE_NOTIFY_GPS:
			return Integer.toString(m_appSettings.notifyGpsAvailability());  

		case ATTRIBUTE_NOTIFY_NETWORK:
			return Integer.toString(m_appSettings.notifyNetworkCoverage());  

		case ATTRIBUTE_NOTIFY_HTTP:
			return Integer.toString(m_appSettings.notifyHttpFailures());  

		case ATTRIBUTE_NOTIFY_SW_STATUS:
			return m_appSettings.notifySwStatus() ? "true" : "false";  

		case ATTRIBUTE_NOTIFY_REPORTING: 
			return m_appSettings.notifyReportingModified() ? "true" : "false";

		case ATTRIBUTE_NOTIFY_HTTP_TIMEOUT:
			return Integer.toString(m_appSettings.getNotifyHTTPRetryTimeout());  

		case ATTRIBUTE_NOTIFY_SMS_TIMEOUT:
			return Integer.toString(m_appSettings.getNotifySMSRetryTimeout());  

		case ATTRIBUTE_WAKEUP_OPTION:
			// Wakeup and GPS timing values are plain decimal ints; the daily wakeup fallback of 9
			// * 60 is written as "540".
			return Integer.toString(m_appSettings.getWakeupOption());  

		case ATTRIBUTE_CONTINUOUS_WAKEUP:
			return Integer.toString(m_appSettings.getContinuousWakeup());  

		case ATTRIBUTE_DAILY_WAKEUP:
			return Integer.toString(m_appSettings.getDailyWakeup());  

		case ATTRIBUTE_GPS_RESTART_LIMIT:
			return Integer.toString(m_appSettings.getGpsLimitRestart());  

		case ATTRIBUTE_GPS_RESTART_TIME:
			return Integer.toString(m_appSettings.getGpsRestartTime());  

		case ATTRIBUTE_GPS_FAILED_RESTART_TIME:
			return Integer.toString(m_appSettings.getGpsFailedRestartTime());  

		case ATTRIBUTE_GPS_REPORT_RETRY_TIME:
			return Integer.toString(m_appSettings.getGpsReportRetryTime());  

		// Int arrays are flattened to comma-separated text by GeneralUtils. decodeAttributes reads
		// these two tables back with csvToIntArray and an extra argument of 3.
		case ATTRIBUTE_GPS_CHECK_FREQUENCIES:
			return GeneralUtils.intArrayToCsv(m_appSettings.getGpsCheckFrequencies());  

		case ATTRIBUTE_GPS_REPORT_FREQUENCIES:
			// The GPS-REPORT-FREQUENCIES attribute is filled from getReportingGPRS and is read
			// back through setReportingGPRS.
			return GeneralUtils.intArrayToCsv(m_appSettings.getReportingGPRS());  

		case ATTRIBUTE_URL_QUERYSTRING:
			// String cases return the setting itself, so null can come back here as well as for an
			// unknown id.
			return m_appSettings.getUrlQueryString();  

		case ATTRIBUTE_ACCURACY_LEVELS:
			// Accuracy levels are written as comma-separated doubles. On decode they are written
			// back into the array the settings already hold, not into a new one.
			return GeneralUtils.doubleArrayToCsv(m_appSettings.getAccuracyLevels());  

		case ATTRIBUTE_USER_RESTRICTIONS:
			// User restrictions and enabled services are written as comma-separated booleans.
			return GeneralUtils.boolArrayToCsv(m_appSettings.getUserRestrictions());  

		case ATTRIBUTE_ENABLED_SERVICES:
			return GeneralUtils.boolArrayToCsv(m_appSettings.getEnabledServices());  

		case ATTRIBUTE_SERVER_PATH:
			return m_appSettings.getServerPath();  

		case ATTRIBUTE_SERVER_MSISDN:
			return m_appSettings.getServerMSISDN();  

		case ATTRIBUTE_RED_BUTTON_ENABLED:
			return m_appSettings.getRedButtonEnabled() ? "true" : "false";  

		case ATTRIBUTE_RED_BUTTON_KEYS: 
			// Red button keys use the same int-list format; if decoding fails,
			// AccountInfo.DEFAULT_RED_BUTTON_KEYS is restored instead of null.
			return GeneralUtils.intArrayToCsv(m_appSettings.getRedButtonKeys());

		case ATTRIBUTE_RED_BUTTON_PULSE_NOTIF:
			return Integer.toString(m_appSettings.getRedButtonPulseNotif());

		case ATTRIBUTE_RED_BUTTON_ALERT_NOTIF:
			return Integer.toString(m_appSettings.getRedButtonAlertNotif());

		case ATTRIBUTE_RED_BUTTON_PRESS_DURATION:
			return Integer.toString(m_appSettings.getRedButtonPressDuration());

		case ATTRIBUTE_RED_BUTTON_DISPLAY_CLIENT:
			return m_appSettings.getRedButtonDisplayClient() ? "true" : "false";

		case ATTRIBUTE_BACKUP_RED_PHONES:
			// Backup phone numbers are joined into comma-separated text and split again with
			// csvToStringArray when decoding.
			return GeneralUtils.stringArrayToCsv(m_appSettings.getBackupRedAlertPhoneNos());

		case ATTRIBUTE_RETRY_RED_PHONE:
			return m_appSettings.getRetryRedPhoneWhileRed() ? "true" : "false";

		case ATTRIBUTE_NO_REPORT_RED_CALL_TIME:
			return Integer.toString(m_appSettings.getNoReportRedCallTime());  

		case ATTRIBUTE_ALLOW_USER_STOP_RED_CALL:
			return m_appSettings.getAllowUserToStopRedCall() ? "true" : "false";

		case ATTRIBUTE_STOP_RED_CALL_AFTER_ANSWER:
			return m_appSettings.getStopRedCallRetriesOnAnswer() ? "true" : "false";

		case ATTRIBUTE_RED_CALL_RETRY_TIMEOUT:
			return Integer.toString(m_appSettings.getRedCallRetryTimeout());  

		case ATTRIBUTE_ALT_LOCATION_FAILOVER_TIME:
			return Integer.toString(m_appSettings.getAltLocationFailoverTime());  

		case ATTRIBUTE_ALT_LOCATION_GPS_RETRY_TIME:
			return Integer.toString(m_appSettings.getAltLocationGPSRetryTime());  

		case ATTRIBUTE_ENABLE_LOCATION_IF_OFF:
			return m_appSettings.getEnableLocationIfOff() ? "true" : "false";  

		case ATTRIBUTE_ALLOW_COST_FOR_LOCATION:
			return m_appSettings.getAllowCostForLocation() ? "true" : "false";  

		case ATTRIBUTE_NO_MOVEMENT_DETECTION:
			return m_appSettings.getNoMovementDetection() ? "true" : "false";

		case ATTRIBUTE_NO_MOVEMENT_FIX_FREQ:
			return Integer.toString(m_appSettings.getNoMovementFixFreq());

		case ATTRIBUTE_GPS_RESTART_INTERVAL_AC:
			return Integer.toString(m_appSettings.getGpsRestartIntervalAC());

		case ATTRIBUTE_GPS_RESTART_INTERVAL_BB:
			return Integer.toString(m_appSettings.getGpsRestartIntervalBB());

		case ATTRIBUTE_PDE_SERVER_IP:
			return m_appSettings.getPdeServerIP();

		case ATTRIBUTE_PDE_SERVER_PORT:
			return Integer.toString(m_appSettings.getPdeServerPort());

		case ATTRIBUTE_VERIZON_PDE_CLIENTID:
			return m_appSettings.getVerizonPdeClientID();

		case ATTRIBUTE_VERIZON_PDE_PWD:
			return m_appSettings.getVerizonPdePwd();

		case ATTRIBUTE_SIRFSTUDIO_CLIENT_KEY:
			return m_appSettings.getSiRFstudioClientKey();

		case ATTRIBUTE_MIN_LOCATION_INTERVAL_GEOLOC:
			return Integer.toString(m_appSettings.getMinimumLocationIntervalGeoLocation());

		case ATTRIBUTE_MIN_LOCATION_INTERVAL_SIRFSTUDIO:
			return Integer.toString(m_appSettings.getMinimumLocationIntervalSiRFstudio());

		case ATTRIBUTE_MAX_NON_GPS_REPORT_TIME:
			return Integer.toString(m_appSettings.getMaxNonGpsReportTime());

		case ATTRIBUTE_LOCATION_MODES:
			// Both location mode lists decode to null, not to a default, when the conversion
			// throws.
			return GeneralUtils.intArrayToCsv(m_appSettings.getLocationModes());

		case ATTRIBUTE_ONE_FIX_LOCATION_MODES:
			return GeneralUtils.intArrayToCsv(m_appSettings.getOneFixLocationModes());

		case ATTRIBUTE_MOVEMENT_OFFSET:
			return Integer.toString(m_appSettings.getMovementOffset());

		case ATTRIBUTE_MIN_SATS_FOR_REPORT:
			return Integer.toString(m_appSettings.getMinSatsForReport());

		case ATTRIBUTE_SEC_LOCATION_FAILOVER_TIME:
			return Integer.toString(m_appSettings.getSecondaryLocationFailoverTime());

		case ATTRIBUTE_MIN_QUALITY_SATS_FOR_REPORT:
			return Integer.toString(m_appSettings.getMinQualitySatsForReport());

		case ATTRIBUTE_QUALITY_SAT_SIGNAL:
			return Integer.toString(m_appSettings.getQualitySatelliteSignal());

		case ATTRIBUTE_MIN_BETTER_FIX_TIME:
			return Integer.toString(m_appSettings.getMinimumBetterFixTime());

		case ATTRIBUTE_INACCURATE_BETTER_FIX:
			return Integer.toString(m_appSettings.getInaccurateBetterFix());

		case ATTRIBUTE_ACCURATE_BETTER_FIX:
			return Integer.toString(m_appSettings.getAccurateBetterFix());

		case ATTRIBUTE_BETTER_FIX_THRESHOLD:
			return Integer.toString(m_appSettings.getBetterFixThreshold());

		case ATTRIBUTE_INITIAL_SERVER_MSISDN:
			return m_appSettings.getInitialServerMSISDN();

		case ATTRIBUTE_PUSH_HOST:
			return m_appSettings.getPushServerHost();

		case ATTRIBUTE_PUSH_PORT:
			return Integer.toString(m_appSettings.getPushServerPort());

		case ATTRIBUTE_MESSAGE_POLL_FREQ:
			return Integer.toString(m_appSettings.getMessagePollFreq());

		case ATTRIBUTE_PUSH_RETRY_TIME:
			return Integer.toString(m_appSettings.getPushRetryTime());

		case ATTRIBUTE_VIDEO_TUTORIAL_LINK:
			return m_appSettings.getVideoTutorialLink();

		case ATTRIBUTE_PDF_USER_GUIDE_LINK:
			return m_appSettings.getPdfUserGuideLink();

		case ATTRIBUTE_SUPPORT_CONTACT_1_NAME:
			return m_appSettings.getSupportContact1Name();

		case ATTRIBUTE_SUPPORT_CONTACT_1_EMAIL:
			return m_appSettings.getSupportContact1Email();

		case ATTRIBUTE_SUPPORT_CONTACT_1_PHONE:
			return m_appSettings.getSupportContact1Phone();

		case ATTRIBUTE_SUPPORT_CONTACT_2_NAME:
			return m_appSettings.getSupportContact2Name();

		case ATTRIBUTE_SUPPORT_CONTACT_2_EMAIL:
			return m_appSettings.getSupportContact2Email();

		case ATTRIBUTE_SUPPORT_CONTACT_2_PHONE:
			return m_appSettings.getSupportContact2Phone();

		case ATTRIBUTE_SW_UPDATE_APP_URL:
			return m_appSettings.getSwUpdateAppURL();

		case ATTRIBUTE_SW_UPDATE_LATEST_VERSION:
			return m_appSettings.getSwUpdateLatestVersion();

		case ATTRIBUTE_SW_UPDATE_IGNORE_PACKAGE:
			return m_appSettings.getSwUpdateIgnoreForInstallPackage();

		case ATTRIBUTE_SW_UPDATE_NOTIFY_USER:
			// Boolean.toString gives the same lowercase text as the ternaries used for the other
			// flags.
			return Boolean.toString(m_appSettings.getSwUpdateNotifyUser());

		case ATTRIBUTE_SW_UPDATE_NOTIFY_START_TIME:
			return Integer.toString(m_appSettings.getSwUpdateNotifyStartTimeOfDay());

		case ATTRIBUTE_SW_UPDATE_NOTIFY_END_TIME:
			return Integer.toString(m_appSettings.getSwUpdateNotifyEndTimeOfDay());

		case ATTRIBUTE_SW_UPDATE_SNOOZE_TIME:
			return Integer.toString(m_appSettings.getSwUpdateSnoozeTime());

		case ATTRIBUTE_SW_UPDATE_USER_IGNORE_VERSION:
			return Boolean.toString(m_appSettings.getSwUpdateUserIgnoreVersion());

		case ATTRIBUTE_SW_UPDATE_MANDATORY_BY_DATE:
			// Dates and notification times are longs, written with Long.toString and parsed back
			// with Long.parseLong, with 0 as the fallback.
			return Long.toString(m_appSettings.getSwUpdateMandatoryByDate());

		case ATTRIBUTE_SW_UPDATE_VERSION_DETECTED:
			return m_appSettings.getSwUpdateVersionDetected();

		case ATTRIBUTE_SW_UPDATE_LAST_NOTIFICATION:
			return Long.toString(m_appSettings.getSwUpdateLastNotification());

		case ATTRIBUTE_SW_UPDATE_IGNORED_VERSION:
			return m_appSettings.getSwUpdateIgnoredVersion();

		case ATTRIBUTE_SW_UPDATE_NOTIFICATION_CLEARED:
			return Boolean.toString(m_appSettings.getSwUpdateNotificationCleared());

		case ATTRIBUTE_SW_UPDATE_CURRENT_VERSION:
			return m_appSettings.getSwUpdateCurrentVersion();

		// These three ids are decoded first in decodeAttributes, with fallbacks of 10, 25 and 18.
		case ATTRIBUTE_MIN_GPS_SATELLITES:
			return Integer.toString(m_appSettings.getMinGpsSatellites());

		case ATTRIBUTE_MIN_MAX_SAT_CN0:
			return Integer.toString(m_appSettings.getMinMaxSatCn0());
			
		case ATTRIBUTE_MIN_MEAN_SAT_CN0:
			return Integer.toString(m_appSettings.getMinMeanSatCn0());
		}

		// Reached only for an id without a case above, such as 92 or -1; the caller gets null
		// rather than an exception.
		return null;
	}

	/**
	 * Copies every attribute of the current start tag into appSettings, looking each one up by
	 * name through getName on a throwaway instance. Each numeric or list value is parsed in its
	 * own try block, so one bad value resets only that setting to its fallback and the rest still
	 * load. Integer.parseInt throws for absent, empty, non-numeric or out-of-range text, such as
	 * "abc" or "3000000000". The steps are independent, so their order has no effect, except that
	 * the accuracy step reads the current levels.
	 */
	private static void decodeAttributes(KXmlParser parser, AccountInfo appSettings)
	{
		// Built with null settings only to call getName; getValue must not be called on it.
		AccountInfoCoding codingAttributes = new AccountInfoCoding(null);

		try
		{
			// An absent or non-integer value makes parseInt throw, and the catch then stores the
			// fallback. The next two steps fall back to 25 and 18 in the same way.
			appSettings.setMinGpsSatellites(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_MIN_GPS_SATELLITES))));
		}
		catch (Exception e)
		{
			appSettings.setMinGpsSatellites(10);
		}

		try
		{
			appSettings.setMinMaxSatCn0(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_MIN_MAX_SAT_CN0))));
		}
		catch (Exception e)
		{
			appSettings.setMinMaxSatCn0(25);
		}

		try
		{
			appSettings.setMinMeanSatCn0(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_MIN_MEAN_SAT_CN0))));
		}
		catch (Exception e)
		{
			appSettings.setMinMeanSatCn0(18);
		}

		// String settings take the looked-up value unchanged, with no fallback and no trimming, so
		// an absent attribute is passed straight to the setter.
		appSettings.setSwUpdateCurrentVersion(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SW_UPDATE_CURRENT_VERSION)));

		appSettings.setSwUpdateVersionDetected(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SW_UPDATE_VERSION_DETECTED)));

		appSettings.setSwUpdateIgnoredVersion(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SW_UPDATE_IGNORED_VERSION)));

		try
		{
			// Long.parseLong follows the same rule as parseInt: absent or malformed text falls
			// back, here to 0L.
			appSettings.setSwUpdateLastNotification(Long.parseLong(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SW_UPDATE_LAST_NOTIFICATION))));
		}
		catch (Exception e)
		{
			appSettings.setSwUpdateLastNotification(0L);
		}
		
		try
		{
			// Boolean.parseBoolean never throws. It accepts "true" in any letter case and returns
			// false for anything else, including null. The exact "true".equals checks further down
			// reject "TRUE".
			appSettings.setSwUpdateNotificationCleared(Boolean.parseBoolean(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SW_UPDATE_NOTIFICATION_CLEARED))));
		}
		catch (Exception e)
		{
			appSettings.setSwUpdateNotificationCleared(false);
		}

		appSettings.setSwUpdateAppURL(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SW_UPDATE_APP_URL)));

		appSettings.setSwUpdateLatestVersion(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SW_UPDATE_LATEST_VERSION)));

		appSettings.setSwUpdateIgnoreForInstallPackage(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SW_UPDATE_IGNORE_PACKAGE)));

		/* default to ignoring else will prompt for every new version */
		try
		{
			appSettings.setSwUpdateUserIgnoreVersion(Boolean.parseBoolean(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SW_UPDATE_USER_IGNORE_VERSION))));
		}
		catch (Exception e)
		{
			appSettings.setSwUpdateUserIgnoreVersion(true);
		}

		try
		{
			appSettings.setSwUpdateNotifyUser(Boolean.parseBoolean(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SW_UPDATE_NOTIFY_USER))));
		}
		catch (Exception e)
		{
			appSettings.setSwUpdateNotifyUser(false);
		}

		try
		{
			// The fallback 9 * 60 is 540, and 17 * 60 + 30 below is 1050; both match their
			// time-of-day comments if the value counts minutes from midnight.
			appSettings.setSwUpdateNotifyStartTimeOfDay(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SW_UPDATE_NOTIFY_START_TIME))));
		}
		catch (Exception e)
		{
			appSettings.setSwUpdateNotifyStartTimeOfDay(9 * 60); // default: 9am
		}

		try
		{
			appSettings.setSwUpdateNotifyEndTimeOfDay(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SW_UPDATE_NOTIFY_END_TIME))));
		}
		catch (Exception e)
		{
			appSettings.setSwUpdateNotifyEndTimeOfDay((17 * 60) + 30); // default: 5.30pm
		}

		try
		{
			appSettings.setSwUpdateSnoozeTime(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SW_UPDATE_SNOOZE_TIME))));
		}
		catch (Exception e)
		{
			appSettings.setSwUpdateSnoozeTime((24 * 60)); // default: 1440 = 24H
		}

		try
		{
			// Both long dates fall back to 0L, so an absent mandatory date decodes the same as a
			// stored zero.
			appSettings.setSwUpdateMandatoryByDate(Long.parseLong(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SW_UPDATE_MANDATORY_BY_DATE))));
		}
		catch (Exception e)
		{
			appSettings.setSwUpdateMandatoryByDate(0L);
		}

		// The links and the two support contacts are copied as plain strings, without validation
		// and without any fallback.
		appSettings.setVideoTutorialLink(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_VIDEO_TUTORIAL_LINK)));

		appSettings.setPdfUserGuideLink(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_PDF_USER_GUIDE_LINK)));

		appSettings.setSupportContact1Name(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SUPPORT_CONTACT_1_NAME)));

		appSettings.setSupportContact1Email(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SUPPORT_CONTACT_1_EMAIL)));

		appSettings.setSupportContact1Phone(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SUPPORT_CONTACT_1_PHONE)));

		appSettings.setSupportContact2Name(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SUPPORT_CONTACT_2_NAME)));

		appSettings.setSupportContact2Email(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SUPPORT_CONTACT_2_EMAIL)));

		appSettings.setSupportContact2Phone(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SUPPORT_CONTACT_2_PHONE)));

		try
		{
			// Fallbacks for the better-fix settings are 10, 20 and 250, used when the attribute is
			// absent or not an integer.
			appSettings.setInaccurateBetterFix(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_INACCURATE_BETTER_FIX))));
		}
		catch (Exception e)
		{
			appSettings.setInaccurateBetterFix(10);
		}
		
		try
		{
			appSettings.setAccurateBetterFix(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_ACCURATE_BETTER_FIX))));
		}
		catch (Exception e)
		{
			appSettings.setAccurateBetterFix(20);
		}

		try
		{
			appSettings.setBetterFixThreshold(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_BETTER_FIX_THRESHOLD))));
		}
		catch (Exception e)
		{
			appSettings.setBetterFixThreshold(250);
		}
		
		try
		{
			// Fallbacks for the satellite counts: 5 for the minimum satellites and 4 for the
			// minimum quality satellites; the signal setting below falls back to 25.
			appSettings.setMinSatsForReport(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_MIN_SATS_FOR_REPORT))));
		}
		catch (Exception e)
		{
			appSettings.setMinSatsForReport(5);
		}

		try
		{
			appSettings.setMinQualitySatsForReport(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_MIN_QUALITY_SATS_FOR_REPORT))));
		}
		catch (Exception e)
		{
			appSettings.setMinQualitySatsForReport(4);
		}

		try
		{
			appSettings.setQualitySatelliteSignal(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_QUALITY_SAT_SIGNAL))));
		}
		catch (Exception e)
		{
			appSettings.setQualitySatelliteSignal(25);
		}

		try
		{
			// All three steps here fall back to 120 when the value is absent or does not parse.
			appSettings.setMaxNonGpsReportTime(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_MAX_NON_GPS_REPORT_TIME))));
		}
		catch (Exception e)
		{
			appSettings.setMaxNonGpsReportTime(120);
		}
		
		try
		{
			appSettings.setMinimumLocationIntervalGeoLocation(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_MIN_LOCATION_INTERVAL_GEOLOC))));
		}
		catch (Exception e)
		{
			appSettings.setMinimumLocationIntervalGeoLocation(120);
		}
		
		try
		{
			appSettings.setMinimumLocationIntervalSiRFstudio(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_MIN_LOCATION_INTERVAL_SIRFSTUDIO))));
		}
		catch (Exception e)
		{
			appSettings.setMinimumLocationIntervalSiRFstudio(120);
		}

		// Flags are read with an exact, case-sensitive comparison. "true" gives true, while
		// "True", "1", an empty string or an absent attribute all give false. No try block is
		// needed because equals accepts null.
		appSettings.setEnableLocationIfOff("true".equals(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_ENABLE_LOCATION_IF_OFF))));

		appSettings.setAllowCostForLocation("true".equals(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_ALLOW_COST_FOR_LOCATION))));

		appSettings.setNoMovementDetection("true".equals(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_NO_MOVEMENT_DETECTION))));

		try
		{
			// From here through the PDE port, each int has its own fallback in order: 600, 300,
			// 60, 300, 60, 15, 5 and 0.
			appSettings.setAltLocationFailoverTime(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_ALT_LOCATION_FAILOVER_TIME))));
		}
		catch (Exception e)
		{
			appSettings.setAltLocationFailoverTime(600);
		}

		try
		{
			appSettings.setMinimumBetterFixTime(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_MIN_BETTER_FIX_TIME))));
		}
		catch (Exception e)
		{
			appSettings.setMinimumBetterFixTime(300);
		}

		try
		{
			appSettings.setSecondaryLocationFailoverTime(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SEC_LOCATION_FAILOVER_TIME))));
		}
		catch (Exception e)
		{
			appSettings.setSecondaryLocationFailoverTime(60);
		}

		try
		{
			appSettings.setAltLocationGPSRetryTime(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_ALT_LOCATION_GPS_RETRY_TIME))));
		}
		catch (Exception e)
		{
			appSettings.setAltLocationGPSRetryTime(300);
		}

		try
		{
			appSettings.setNoMovementFixFreq(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_NO_MOVEMENT_FIX_FREQ))));
		}
		catch (Exception e)
		{
			appSettings.setNoMovementFixFreq(60);
		}

		try
		{
			appSettings.setGpsRestartIntervalAC(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_GPS_RESTART_INTERVAL_AC))));
		}
		catch (Exception e)
		{
			appSettings.setGpsRestartIntervalAC(15);
		}

		try
		{
			appSettings.setGpsRestartIntervalBB(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_GPS_RESTART_INTERVAL_BB))));
		}
		catch (Exception e)
		{
			appSettings.setGpsRestartIntervalBB(5);
		}

		try
		{
			appSettings.setPdeServerPort(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_PDE_SERVER_PORT))));
		}
		catch (Exception e)
		{
			appSettings.setPdeServerPort(0);
		}

		appSettings.setPdeServerIP(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_PDE_SERVER_IP)));

		appSettings.setVerizonPdeClientID(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_VERIZON_PDE_CLIENTID)));

		appSettings.setVerizonPdePwd(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_VERIZON_PDE_PWD)));

		appSettings.setSiRFstudioClientKey(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SIRFSTUDIO_CLIENT_KEY)));

		try
		{
			// If csvToIntArray throws, the list is set to null rather than to an empty array or a
			// default; the next step does the same.
			appSettings.setLocationModes(GeneralUtils.csvToIntArray(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_LOCATION_MODES))));
		}
		catch (Exception e)
		{
			appSettings.setLocationModes(null);
		}

		try
		{
			appSettings.setOneFixLocationModes(GeneralUtils.csvToIntArray(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_ONE_FIX_LOCATION_MODES))));
		}
		catch (Exception e)
		{
			appSettings.setOneFixLocationModes(null);
		}
		
		try
		{
			appSettings.setMovementOffset(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_MOVEMENT_OFFSET))));
		}
		catch (Exception e)
		{
			appSettings.setMovementOffset(25);
		}
		
		try
		{
			// A failed split stores null for the backup phone list.
			appSettings.setBackupRedAlertPhoneNos(GeneralUtils.csvToStringArray(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_BACKUP_RED_PHONES))));
		}
		catch (Exception e)
		{
			appSettings.setBackupRedAlertPhoneNos(null);
		}

		try
		{
			// Both red-call timing values fall back to 60.
			appSettings.setNoReportRedCallTime(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_NO_REPORT_RED_CALL_TIME))));
		}
		catch (Exception e)
		{
			appSettings.setNoReportRedCallTime(60);
		}

		try
		{
			appSettings.setRedCallRetryTimeout(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_RED_CALL_RETRY_TIMEOUT))));
		}
		catch (Exception e)
		{
			appSettings.setRedCallRetryTimeout(60);
		}

		// These five red-button and red-call flags use the same exact "true" comparison as the
		// location flags, so anything else gives false.
		appSettings.setRetryRedPhoneWhileRed("true".equals(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_RETRY_RED_PHONE))));

		appSettings.setAllowUserToStopRedCall("true".equals(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_ALLOW_USER_STOP_RED_CALL))));

		appSettings.setStopRedCallRetriesOnAnswer("true".equals(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_STOP_RED_CALL_AFTER_ANSWER))));

		appSettings.setRedButtonEnabled("true".equals(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_RED_BUTTON_ENABLED))));

		appSettings.setRedButtonDisplayClient("true".equals(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_RED_BUTTON_DISPLAY_CLIENT))));

		// intarray throw exception
		try
		{
			// Unlike the other int lists, which become null on failure, this one restores
			// AccountInfo.DEFAULT_RED_BUTTON_KEYS.
			appSettings.setRedButtonKeys(GeneralUtils.csvToIntArray(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_RED_BUTTON_KEYS))));
		}
		catch (Exception e)
		{
			appSettings.setRedButtonKeys(AccountInfo.DEFAULT_RED_BUTTON_KEYS);
		}

		try
		{
			// Fallbacks: pulse notification 1, alert notification 0, press duration 3.
			appSettings.setRedButtonPulseNotif(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_RED_BUTTON_PULSE_NOTIF))));
		}
		catch (Exception e)
		{
			appSettings.setRedButtonPulseNotif(1);
		}

		try
		{
			appSettings.setRedButtonAlertNotif(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_RED_BUTTON_ALERT_NOTIF))));
		}
		catch (Exception e)
		{
			appSettings.setRedButtonAlertNotif(0);
		}

		try
		{
			appSettings.setRedButtonPressDuration(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_RED_BUTTON_PRESS_DURATION))));
		}
		catch (Exception e)
		{
			appSettings.setRedButtonPressDuration(3);
		}

		// The server path, both MSISDN values and the query string are plain strings with no
		// fallback.
		appSettings.setServerPath(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SERVER_PATH)));

		appSettings.setServerMSISDN(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_SERVER_MSISDN)));

		appSettings.setInitialServerMSISDN(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_INITIAL_SERVER_MSISDN)));

		appSettings.setUrlQueryString(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_URL_QUERYSTRING)));

		try //accuracy failure
		{
			// The catch below is empty, so no default is applied on failure: setAccuracyLevels is
			// skipped, and the settings keep the array object they already held.
			String accuracyString = parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_ACCURACY_LEVELS));
			
			// The existing array is passed in and any return value is ignored, so the parsed
			// levels can only arrive by being written into this array.
			double[] accuracyLevels = appSettings.getAccuracyLevels();
			
			GeneralUtils.csvToDoubleArray(accuracyString, accuracyLevels);
			
			// Stores back the same array object that was read above and passed to
			// csvToDoubleArray.
			appSettings.setAccuracyLevels(accuracyLevels);
			
		} 
		catch (Exception e) {}

		try
		{
			appSettings.setLowBatteryLevel(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_LOW_BATTERY_LEVEL))));
		}
		catch (Exception e)
		{
			 appSettings.setLowBatteryLevel(20); // 20% default
		}

		try
		{
			// Wakeup fallbacks: option 0 and continuous wakeup 60; the daily wakeup below falls
			// back to 9 * 60 = 540.
			appSettings.setWakeupOption(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_WAKEUP_OPTION))));
		}
		catch (Exception e)
		{
			appSettings.setWakeupOption(0);
		}

		try
		{
			appSettings.setContinuousWakeup(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_CONTINUOUS_WAKEUP))));
		}
		catch (Exception e)
		{
			appSettings.setContinuousWakeup(60);
		}

		try
		{
			appSettings.setDailyWakeup(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_DAILY_WAKEUP))));
		}
		catch (Exception e)
		{
			// 9 AM default
			appSettings.setDailyWakeup(9 * 60);
		}

		try
		{
			// GPS restart fallbacks: limit 0, restart time 3 and failed restart time 0; report
			// retry falls back to AccountInfo.DEFAULT_GPS_REPORT_RETRY_TIME.
			appSettings.setGpsLimitRestart(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_GPS_RESTART_LIMIT))));
		}
		catch (Exception e)
		{
			appSettings.setGpsLimitRestart(0);
		}

		try
		{
			appSettings.setGpsRestartTime(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_GPS_RESTART_TIME))));
		}
		catch (Exception e)
		{
			appSettings.setGpsRestartTime(3);
		}

		try
		{
			appSettings.setGpsFailedRestartTime(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_GPS_FAILED_RESTART_TIME))));
		}
		catch (Exception e)
		{
			appSettings.setGpsFailedRestartTime(0);
		}

		try
		{
			appSettings.setGpsReportRetryTime(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_GPS_REPORT_RETRY_TIME))));
		}
		catch (Exception e)
		{
			appSettings.setGpsReportRetryTime(AccountInfo.DEFAULT_GPS_REPORT_RETRY_TIME);
		}

		// Each table is written one row per line with three values a row, as the options give it.
		try
		{
			// csvToIntArray gets a second argument of 3 here, unlike the other list fields. Any
			// failure restores AccountInfo.DEFAULT_GPS_CHECK_FREQ.
			appSettings.setGpsCheckFrequencies(GeneralUtils.csvToIntArray(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_GPS_CHECK_FREQUENCIES)), 3));
		}
		catch (Exception e)
		{
			appSettings.setGpsCheckFrequencies(AccountInfo.DEFAULT_GPS_CHECK_FREQ);
		}

		try
		{
			// The report table falls back to AccountInfo.DEFAULT_REPORTING_GPRS on any failure.
			appSettings.setReportingGPRS(GeneralUtils.csvToIntArray(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_GPS_REPORT_FREQUENCIES)), 3));
		}
		catch (Exception e)
		{
			appSettings.setReportingGPRS(AccountInfo.DEFAULT_REPORTING_GPRS);
		}

		// The push host is a plain string with no fallback. The port falls back to 80, the poll
		// frequency to 600 and the push retry time to 60.
		appSettings.setPushServerHost(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_PUSH_HOST)));
		
		try
		{
			appSettings.setPushServerPort(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_PUSH_PORT))));
		}
		catch (Exception e)
		{
			appSettings.setPushServerPort(80);
		}
		
		try
		{
			appSettings.setMessagePollFreq(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_MESSAGE_POLL_FREQ))));
		}
		catch (Exception e)
		{
			appSettings.setMessagePollFreq(600);
		}
		
		try
		{
			appSettings.setPushRetryTime(Integer.parseInt(parser.getAttributeValue(null, codingAttributes.getName(AccountInfoCoding.ATTRIBUTE_PUSH_RETRY_TIME))));
		}
		catch (Exception e)
		{
			appSettings.setPushRetryTime(60);
		}
	}

	/**
	 * Writes one acc-settings element: the start tag, then every attribute taken from a new
	 * instance bound to data, then the enabled-services, restrictions and notifications children
	 * through their helpers, then the end tag. Attributes belong to the start tag, so they must be
	 * written before any child element starts. Any serializer exception propagates, and the
	 * element is then left unclosed.
	 */
	public static void encodeAccountSettings(KXmlSerializer serializer, AccountInfo data) throws Exception
	{
		serializer.startTag(null, ELEMENT_ACCOUNT_INFO);

		ClientAttributes.setElementAttributes(serializer, new AccountInfoCoding(data));
		// decodeAccountSettings accepts these three children in any order, so reading does not
		// depend on the order they are written in here.
		EnabledServiceAttributes.encodeEnabledServices(serializer, data);
		RestrictionAttributes.encodeRestrictions(serializer, data);
		NotificationAttributes.encodeNotifications(serializer, data);

		serializer.endTag(null, ELEMENT_ACCOUNT_INFO);
	}

	/**
	 * Expects the parser to be on the acc-settings start tag; otherwise require throws. Attributes
	 * are read first, then each child tag is handed to its helper. Children may appear in any
	 * order, any of them may be absent, and a repeated child is simply decoded again. The method
	 * returns with the parser on the acc-settings end tag.
	 */
	public static void decodeAccountSettings(KXmlParser parser, AccountInfo data) throws Exception
	{
		parser.require(KXmlParser.START_TAG, null, ELEMENT_ACCOUNT_INFO);

		// Must run before nextTag, because once the parser moves off the start tag its attributes
		// can no longer be read.
		decodeAttributes(parser, data);

		// nextTag skips whitespace and stops at the next start or end tag. The loop ends at the
		// first end tag it reaches after the helpers have consumed their own elements; an unknown
		// start tag is passed over with a single next call before the loop continues.
		while (parser.nextTag() != KXmlParser.END_TAG)
		{
			if (parser.getName().equals("enabled-services"))
			{
				// Each helper must leave the parser on its own end tag, and the require after it
				// throws otherwise. A helper that reads too little or too much therefore fails
				// here instead of confusing the loop.
				EnabledServiceAttributes.decodeEnabledServices(parser, data);
				parser.require(KXmlParser.END_TAG, null, "enabled-services");
			}
			else if (parser.getName().equals("restrictions"))
			{
				RestrictionAttributes.decodeRestrictions(parser, data);
				parser.require(KXmlParser.END_TAG, null, "restrictions");
			}
			else if (parser.getName().equals("notifications"))
			{
				NotificationAttributes.decodeNotifications(parser, data);
				parser.require(KXmlParser.END_TAG, null, "notifications");
			}
			else
			{
			    // Unknown tag: step past it
				parser.next();
			}
		}

		// Confirms that the end tag which stopped the loop is acc-settings itself and not some
		// other end tag.
		parser.require(KXmlParser.END_TAG, null, ELEMENT_ACCOUNT_INFO);
	}
}
