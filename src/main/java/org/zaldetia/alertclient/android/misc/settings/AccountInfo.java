/*
 * Holds one account's alert client settings: server endpoints, push engine timing, enabled
 * services and user restrictions, red button and red call behaviour, location and GPS thresholds,
 * reporting interval tables, software update checks and support contacts. Most members are plain
 * field accessors. Many getters return a DEFAULT_ constant or an empty string when the stored
 * value is null, so callers get a usable value before any settings are loaded. Reading and writing
 * XML go through the inherited decodeInfo and encodeInfo hooks, which hand this object to
 * AccountInfoCoding, while setProperties separately overlays three satellite thresholds.
 * isUpdateAvailable chains isIgnoreUpdatesForInstallPackage, isValidAppURL and a dotted version
 * comparison, and isSwUpdateNotificationAllowedForTimeOfDay decides whether the user may be told
 * at the current time of day.
 */
package org.zaldetia.alertclient.android.misc.settings;

import java.net.URL;
import java.util.Calendar;
import java.util.Properties;

import org.zaldetia.alertclient.android.misc.GeneralAppInfo;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.coding.AccountInfoCoding;
import org.zaldetia.alertclient.android.misc.settings.persistence.IPersistentStore;
import org.zaldetia.alertclient.android.misc.settings.persistence.SettingHandler;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

/**
 * The store and store name go to SettingHandler. The static constants here serve two roles: they
 * are the fallback values the getters return, and the label tables that the integer index
 * constants point into.
 */
public class AccountInfo extends SettingHandler
{
	/* Default message return Numbers for SMS Messages		*/
	public static final String		DEFAULT_SERVER_MSISDN	= "447700900000";

	/* Default Server Path for HTTP Return message */
	public static final String		DEFAULT_SERVER_PATH		= "https://alerts.example/callback/dweb2";
	/**
	 * getBackupServerPath turns a null field into an empty string, so callers never see this null.
	 */
	public static final String		DEFAULT_BACKUP_SERVER_PATH	= null;

	/* Default Settings for Push Engine */
	public static final String		DEFAULT_PUSH_HOST           = "push.alerts.example";
	/**
	 * This port and the two timing defaults below are also written as literals in
	 * getPushServerPort, getMessagePollFreq and getPushRetryTime, so a change here must be made
	 * there too.
	 */
	public static final int			DEFAULT_PUSH_PORT           = 80;
	/**
	 * 10 × 60 = 600, the same value getMessagePollFreq returns when its field is null.
	 */
	public static final int			DEFAULT_MESSAGE_POLL_FREQ   = (10 * 60);     /* 10 Minutes */
	public static final int			DEFAULT_PUSH_RETRY_TIME     = (1 * 60);     /* 1 Minutes */


	/* Default List of Enabled Services */
	public static final int			ENABLED_SERVICE_ALERTS			= 0;
	/**
	 * Each ENABLED_SERVICE_ value is a position in ENABLED_SERVICES and in the boolean array
	 * behind setEnabledService, so the values 0 to 4 must stay in step with the five labels.
	 */
	public static final int			ENABLED_SERVICE_STATUS			= 1;
	public static final int			ENABLED_SERVICE_PICTURE			= 2;
	public static final int			ENABLED_SERVICE_VOICE			= 3;
	public static final int			ENABLED_MOBILE_DETAILS_EDITOR	= 4;

	/**
	 * The length of this array (five) sizes the lazily created enabled-services array and bounds
	 * the index accepted by setEnabledService.
	 */
	public static final String[]	ENABLED_SERVICES				= { "Alerts", "Status Reports", "Picture Messaging", "Voice Service", "Mobile Details Editor" };
	/**
	 * These values index the seven labels in USER_RESTRICTIONS, whose length also sizes
	 * m_bUserRestrictions, so adding a restriction needs both a new constant and a new label.
	 */
	public static final int			USER_RESTRICTION_GPS_PERFORMANCE	= 0;
	public static final int			USER_RESTRICTION_REPORTING			= 1;
	public static final int			USER_RESTRICTION_AMBER_AUDIO		= 2;
	public static final int			USER_RESTRICTION_ALERT_TIMINGS		= 3;
	public static final int			USER_RESTRICTION_RED_PHONE_TRIGGERS	= 4;
	public static final int			USER_RESTRICTION_SHAKE_ALERT		= 5;
	public static final int			USER_RESTRICTION_MANDOWN_ALERT		= 6;
	public static final String[]	USER_RESTRICTIONS					= { "GPS performance", "Location reporting", "Prompt for amber audio", "Amber and delay duration options", "Call Red Phone options", "Shake Alert Options", "Mandown Alert Options" };

	/* Default wakeup option settings */
	public static final int			WAKEUP_NONE		= 0;
	/**
	 * WAKEUP_ values index WAKEUP_OPTIONS. setWakeupOption stores any int as given, so callers are
	 * expected to keep it within 0 to 2.
	 */
	public static final int			WAKEUP_CONTINUOUS	= 1;
	public static final int			WAKEUP_DAILY	= 2;

	public static final int			DEFAULT_WAKEUP_OPTION	= WAKEUP_NONE;
	public static final int			DEFAULT_CONTINUOUS_WAKEUP	= 60;              // 1 hour (mins)
	public static final int			DEFAULT_DAILY_WAKEUP	= 9 * 60;              // 09:00am (mins since midnight)

	public static final String[]	WAKEUP_OPTIONS			= { "None", "Continuous", "Daily" };

	public static final int			DEFAULT_RED_BUTTON_ALERT_NOTIF	= 0;

	public static final boolean		DEFAULT_RED_BUTTON_ENABLED		= false;
	public static final int[]		DEFAULT_RED_BUTTON_KEYS			= new int[] { 4096, 4097 };

	public static final int			DEFAULT_RED_BUTTON_PRESS_DURATION	= 3;

	public static final int			DEFAULT_RED_BUTTON_PULSE_NOTIF		= 1;

	public static final boolean		DEFAULT_RED_BUTTON_DISPLAY_CLIENT	= false;

	public static final int			DEFAULT_SETTING_NOTIFY_COVERAGE				= 0;
	public static final int			DEFAULT_SETTING_NOTIFY_GPS_AVAILABILITY		= 0;
	public static final int			DEFAULT_SETTING_NOTIFY_HTTP_FAILURES		= 0;
	public static final boolean		DEFAULT_SETTING_NOTIFY_SOFTWARE_STATUS		= true;
	public static final boolean		DEFAULT_SETTING_NOTIFY_REPORTING_MODIFIED	= true;
	/**
	 * 86400 = 24 × 60 × 60. Read with the seconds parameter of setNotifyHTTPRetryTimeout, this is
	 * one day. It is the starting value of m_iNotifyHTTPRetryTimeout.
	 */
	public static final int			DEFAULT_SETTING_NOTIFY_HTTP_RETRY_TIMEOUT	= 86400;
	public static final int			DEFAULT_SETTING_NOTIFY_SMS_RETRY_TIMEOUT	= 0;

	public static final int			DEFAULT_SETTING_LOW_BATTERY_LEVEL			= 20;

	// default for AccuracyLevels = 5, 10, 15
	private static double[]			DEFAULT_ACCURACY_LEVELS							= { 5, 10, 15 };
	/**
	 * These indices select entries in both DEFAULT_ACCURACY_LEVELS and m_dbAccuracyLevels. With
	 * the default table, VERY_GOOD resolves to 5, GOOD to 10 and POOR to 15.
	 */
	public static final int			ACCURACY_LEVEL_VERY_GOOD		= 0;
	public static final int			ACCURACY_LEVEL_GOOD					= 1;
	public static final int			ACCURACY_LEVEL_POOR					= 2;
	public static final int			DEFAULT_ACCURACY_LEVEL				= ACCURACY_LEVEL_GOOD;

	public static final boolean		DEFAULT_ALLOW_COST_FOR_LOCATION		= true;
	public static final int			DEFAULT_MOVEMENT_OFFSET				= 25;

	/**
	 * 5 × 60 = 300, passed to setMinimumBetterFixTime, whose parameter is named in seconds.
	 */
	public static final int			DEFAULT_MIN_BETTER_FIX_TIME			= 5 * 60;
	public static final int			DEFAULT_BETTER_FIX_THRESHOLD		= 250;
	public static final int			DEFAULT_INACCURATE_BETTER_FIX		= 10;
	public static final int			DEFAULT_ACCURATE_BETTER_FIX			= 20;

	public static final boolean		DEFAULT_NO_MOVEMENT_DETECTION		= false;
	public static final boolean		DEFAULT_RETRY_RED_PHONE				= true;
	public static final boolean		DEFAULT_ALLOW_USER_STOP_RED_CALL	= true;
	public static final boolean		DEFAULT_STOP_RED_CALL_AFTER_ANSWER	= true;

	public static final int			DEFAULT_NO_REPORT_RED_CALL_TIME		= 1 * 60;
	public static final int			DEFAULT_RED_CALL_RETRY_TIMEOUT		= 1 * 60;

	public static final int			DEFAULT_SEC_LOCATION_FAILOVER_TIME	= 1 * 60;
	public static final int			DEFAULT_ALT_LOCATION_FAILOVER_TIME	= 10 * 60;

	public static final boolean		DEFAULT_ENABLE_LOCATION_IF_OFF		= true;
	public static final int			DEFAULT_ALT_LOCATION_GPS_RETRY_TIME	= 5 * 60;

	public static final boolean		DEFAULT_PREVENT_SLEEP				= false;
	public static final int			DEFAULT_NO_MOVEMENT_FIX_FREQ		= 60;

	public static final int			DEFAULT_GPS_RESTART_INTERVAL_AC		= 15;
	public static final int			DEFAULT_GPS_RESTART_INTERVAL_BB		= 5;

	/**
	 * Three rows of three values. The first two rows are identical (10, 180, 720) and the third is
	 * (180, 360, 1080). m_iGpsCheckFrequencies refers to this same array object, so writing into
	 * the array its getter returns also changes this default.
	 */
	public static final int[][]		DEFAULT_GPS_CHECK_FREQ				= {
		{
		10,
		3 * 60,
		12 * 60,
	},
		{
			10,
			3 * 60,
			12 * 60,
		},
		{
			3 * 60,
			6 * 60,
			18 * 60,
		},
	};

	// Default Values for Reporting Interval
		public static final int[][]		DEFAULT_REPORTING_GPRS				= {
		{
			0,
			14400,
			100,
		},
		{
			5,
			120,
			0,
		},
		{
			10,
			120,
			0,
		},
		{
			15,
			120,
			0,
		},
		{
			20,
			3 * 60,
			0,
		},
		{
			25,
			3 * 60,
			0,
		},
		{
			30,
			3 * 60,
			0,
		},
		{
			35,
			3 * 60,
			0,
		},
		{
			40,
			4 * 60,
			0,
		},
		{
			45,
			4 * 60,
			0,
		},
		{
			50,
			4 * 60,
			0,
		},
		{
			55,
			4 * 60,
			0,
		},
		{
			60,
			4 * 60,
			0,
		},
		{
			65,
			4 * 60,
			0,
		},
		{
			70,
			4 * 60,
			0,
		},
		{
			75,
			5 * 60,
			0,
		},
	};

	// Default Values for Reporting Interval
	public static final int[][]		DEFAULT_REPORTING_GPRS_ROAMING		= DEFAULT_REPORTING_GPRS;

	// Default Values for Reporting Interval
	public static final int[][]		DEFAULT_REPORTING_SMS				= null;

	// Default Values for Reporting Interval
	public static final int[][]		DEFAULT_REPORTING_SMS_ROAMING		= DEFAULT_REPORTING_SMS;

	// Default Values for Reporting Interval
	public static final int[][]		DEFAULT_REPORTING_WIFI				= DEFAULT_REPORTING_GPRS_ROAMING;

	/**
	 * Starting value of m_iGpsReportRetryTime.
	 */
	public static final int			DEFAULT_GPS_REPORT_RETRY_TIME		= 240;
	/**
	 * These empty defaults make the support getters return empty strings, which isSupportEnabled
	 * treats as absent, so support is off until some link, email or phone is stored.
	 */
	public static final String		DEFAULT_SUPPORT_CONTACT_1_NAME		= "";
	public static final String		DEFAULT_SUPPORT_CONTACT_2_NAME		= "";
	public static final String		DEFAULT_SUPPORT_CONTACT_1_EMAIL		= "";
	public static final String		DEFAULT_SUPPORT_CONTACT_2_EMAIL		= "";
	public static final String		DEFAULT_SUPPORT_CONTACT_1_PHONE		= "";
	public static final String		DEFAULT_SUPPORT_CONTACT_2_PHONE		= "";
	public static final String		DEFAULT_VIDEO_TUTORIAL_LINK			= "";
	public static final String		DEFAULT_PDF_USER_GUIDE_LINK			= "";


	public static final int			DEFAULT_GPS_FAILED_RESTART_TIME						= 0;
	public static final int			DEFAULT_MIN_LOCATION_INTERVAL_SIRFSTUDIO			= 120;
	public static final int			DEFAULT_MIN_LOCATION_INTERVAL_GEOLOC				= 120;
	public static final int			DEFAULT_MAX_NON_GPS_REPORT_TIME						= 120;

	public static final int			DEFAULT_MIN_QUALITY_SATS_FOR_REPORT					= 4;
	public static final int			DEFAULT_QUALITY_SATELLITE_SIGNAL					= 25;

	public static final int			DEFAULT_MIN_SATS_FOR_REPORT							= 5;
	/**
	 * These three seed the satellite thresholds in the constructor. setProperties also falls back
	 * to them when a property is missing or not an integer.
	 */
	public static final int DEFAULT_MIN_GPS_SATELLITES = 10;
	public static final int DEFAULT_MIN_MAX_SAT_CN0 = 25;
	public static final int DEFAULT_MIN_MEAN_SAT_CN0 = 18;

	/**
	 * Starting values of m_iGpsLimitRestart and m_iGpsRestartTime.
	 */
	public static final int			DEFAULT_GPS_RESTART_LIMIT							= 0;

	public static final int			DEFAULT_GPS_RESTART_TIME							= 3;


	/**
	 * With this empty default, isValidAppURL fails because the URL constructor rejects a string
	 * that has no protocol, so isUpdateAvailable stays false until a URL is stored.
	 */
	public static final String	DEFAULT_SW_UPDATE_APP_URL							= "";
	/**
	 * An empty latest version also makes isUpdateAvailable return false before it compares
	 * anything.
	 */
	public static final String	DEFAULT_SW_UPDATE_LATEST_VERSION						= "";
	public static final int DEFAULT_SW_UPDATE_NOTIFY_START_TIME                 = 540; // 9AM
	public static final int DEFAULT_SW_UPDATE_NOTIFY_END_TIME					= 1050; // 5:30PM;
	public static final boolean DEFAULT_SW_UPDATE_NOTIFY_USER                       = false;
	public static final int DEFAULT_SW_UPDATE_SNOOZE_TIME                       = 1440; // 24 hours
	public static final boolean DEFAULT_SW_UPDATE_USER_IGNORE_VERSION               = true;
	/**
	 * getSwUpdateMandatoryByDate returns this 0L when no date has been stored.
	 */
	public static final long DEFAULT_SW_UPDATE_MANDATORY_BY_DATE                   = 0L;
	/**
	 * Semicolon-separated regular expressions. isIgnoreUpdatesForInstallPackage splits this string
	 * on ';' and tests the installer name against each part with String.matches, which must match
	 * the whole name. Each doubled backslash in the Java literal becomes a regex escape, so the
	 * dot matches only a literal '.'.
	 */
	public static final String	DEFAULT_SW_UPDATE_IGNORE_PACKAGE						= "com\\.android\\.vending;com\\..*\\.android\\..*";
	


	//////////////////////////////////////////////
	//	Private Member Variables
	private String								m_sServerPath;
	private String								m_sBackupServerPath;
	private String								m_sServerMSISDN;
	/**
	 * Kept separate from m_sServerMSISDN. Both getters return an empty string for null.
	 */
	private String								m_sInitialServerMSISDN;



	private int									m_iLowBatteryLevel							= DEFAULT_SETTING_LOW_BATTERY_LEVEL;
	private boolean								m_bNotifySwStatus							= DEFAULT_SETTING_NOTIFY_SOFTWARE_STATUS;
	private boolean								m_bNotifyReportingModified					= DEFAULT_SETTING_NOTIFY_REPORTING_MODIFIED;
	private int									m_iNotifyNetworkCoverage;
	private int									m_iNotifyGpsAvailability;
	private int									m_iNotifyHttpFailures;
	/**
	 * Fields with an initialiser here start at their DEFAULT_ constant. The other notify fields
	 * have none and hold whatever the decoder or setters give them.
	 */
	private int									m_iNotifyHTTPRetryTimeout					= DEFAULT_SETTING_NOTIFY_HTTP_RETRY_TIMEOUT;
	private int									m_iNotifySMSRetryTimeout					= DEFAULT_SETTING_NOTIFY_SMS_RETRY_TIMEOUT;
	private int									m_iWakeupOption								= DEFAULT_WAKEUP_OPTION;
	private int									m_iContinuousWakeup							= DEFAULT_CONTINUOUS_WAKEUP;
	private int									m_iDailyWakeup								= DEFAULT_DAILY_WAKEUP;

	/**
	 * Null until setEnabledService allocates it or setEnabledServices supplies one.
	 * isServiceEnabled reports false while it is null.
	 */
	private boolean[]							m_bEnabledServices;
	/**
	 * Sized to USER_RESTRICTIONS and never reassigned in this class, so the index checks in the
	 * restriction accessors match its length.
	 */
	private boolean[]							m_bUserRestrictions							= new boolean[USER_RESTRICTIONS.length];

	private boolean								m_bRedButtonEnabled;
	private int[]								m_iRedButtonKeys;
	private int									m_iRedButtonPressDuration;
	private int									m_iRedButtonPulseNotif;
	private int									m_iRedButtonAlertNotif;
	private boolean								m_bRedButtonDisplayClient;

	private int									m_iMinSatsForReport;
	private int									m_iQualitySatelliteSignal;
	private int									m_iMinQualitySatsForReport;
	/**
	 * These three thresholds are set in the constructor and can be overridden through
	 * setProperties or their setters.
	 */
	private int 					minGpsSatellites;
	private int 					minMaxSatCn0;
	private int 					minMeanSatCn0;

	private int									m_iInaccurateBetterFix;
	private int									m_iAccurateBetterFix;
	private int									m_iMinimumBetterFixTime;
	private int									m_iBetterFixThreshold;
	private int									m_iSecondaryLocationFailoverTime;
	private int									m_iAltLocationFailoverTime;
	private int									m_iAltLocationGPSRetryTime;
	private boolean								m_bEnableLocationIfOff;
	private boolean								m_bAllowCostForLocation;
	/**
	 * Both location mode arrays are stored and returned by reference, with no copy and no default.
	 */
	private int[]								m_iLocationModes;
	private int[]								m_iOneFixLocationModes;


	private boolean								m_bNoMovementDetection;
	private boolean								m_bPreventSleep							= DEFAULT_PREVENT_SLEEP;
	private int									m_iNoMovementFixFreq;
	private int									m_iMovementOffset;

	/**
	 * Null until set. The array is kept by reference, so later edits by the caller show here.
	 */
	private String[]							m_sBackupRedAlertPhoneNos;
	private boolean								m_bRetryRedPhoneWhileRed;
	private int									m_iNoReportRedCallTime;
	private boolean								m_bAllowUserToStopRedCall;
	private boolean								m_bStopRedCallRetriesOnAnswer;
	private int									m_iRedCallRetryTimeout;

	private int									m_iGPSRestartIntervalAC;
	private int									m_iGPSRestartIntervalBB;
	/**
	 * Starts as three zeros, so getAccuracyLevel returns the static defaults until a level above
	 * zero is stored.
	 */
	private double[] 						m_dbAccuracyLevels						= new double[3];
	/**
	 * Shares the DEFAULT_GPS_CHECK_FREQ array object rather than a copy.
	 */
	private int[][]								m_iGpsCheckFrequencies					= DEFAULT_GPS_CHECK_FREQ;
	private int									m_iGpsReportRetryTime					= DEFAULT_GPS_REPORT_RETRY_TIME;

	/**
	 * Starts as the shared DEFAULT_REPORTING_GPRS table: 16 rows of three values, whose first
	 * column runs 0, 5, 10 up to 75. getReportingGPRS falls back to that table when this field is
	 * null. The other reporting getters return their field unchanged, even when it is null.
	 */
	private int[][]								m_iReportingGPRS						= DEFAULT_REPORTING_GPRS;
	/**
	 * The roaming and Wi-Fi defaults are the same array object as DEFAULT_REPORTING_GPRS, so
	 * editing a row through any of these three fields changes all of them.
	 */
	private int[][]								m_iReportingGPRSRoaming					= DEFAULT_REPORTING_GPRS_ROAMING;
	/**
	 * Both SMS defaults are null, so getReportingSMS and getReportingSMSRoaming return null until
	 * a table is set.
	 */
	private int[][]								m_iReportingSMS							= DEFAULT_REPORTING_SMS;
	private int[][]								m_iReportingSMSRoaming					= DEFAULT_REPORTING_SMS_ROAMING;
	private int[][]								m_iReportingWifi						= DEFAULT_REPORTING_WIFI;
	private String								m_sURLQueryString;




	private String								m_sSiRFstudioClientKey;
	private String								m_sVerizonPdePwd;
	private String								m_sVerizonPdeClientID;
	private String								m_sPdeServerIP;
	private int									m_iPdeServerPort;

	private int									m_iGpsLimitRestart						= DEFAULT_GPS_RESTART_LIMIT;
	private int									m_iGpsRestartTime						= DEFAULT_GPS_RESTART_TIME;
	private int									m_iGpsFailedRestartTime					= DEFAULT_GPS_FAILED_RESTART_TIME;

	private int									m_iMinimumLocationIntervalGeoLocation;
	private int									m_iMinimumLocationIntervalSiRFstudio;

	private int									m_iMaxNonGpsReportTime;

	private String								m_sPushServerHost;
	/**
	 * Boxed so that null can mean "not set". The getters turn null into fixed numbers.
	 */
	private Integer								m_iPushServerPort;
	private Integer								m_iMessagePollFreq;
	private Integer								m_iPushRetryTime;


	private String								swUpdateAppURL;
	private String								swUpdateLatestVersion;
	private String									swUpdateIgnoreForInstallPackage;
	/**
	 * Boxed. getSwUpdateLastNotification reports 0 while this is null.
	 */
	private Long									swUpdateLastNotification;
	private String									swUpdateIgnoredVersion;

	private String swUpdateVersionDetected;
	/**
	 * A null here reads as true through getSwUpdateNotificationCleared.
	 */
	private Boolean swUpdateNotificationCleared;
	private String swUpdateCurrentVersion;
	private String								videoTutorialLink;
	private String								pdfUserGuideLink;
	private String								supportContact1Name;
	private String								supportContact2Name;
	private String								supportContact1Email;
	private String								supportContact2Email;
	private String								supportContact1Phone;
	private String								supportContact2Phone;

	/**
	 * Boxed minutes since midnight. A null start or end falls back to 540 or 1050 in the getters,
	 * which are 09:00 and 17:30.
	 */
	private Integer swUpdateNotifyStartTimeOfDay;
	private Integer swUpdateNotifyEndTimeOfDay;
	private Boolean swUpdateNotifyUser;
	private Integer swUpdateSnoozeTime;
	private Boolean swUpdateUserIgnoreVersion;
	private Long swUpdateMandatoryByDate;


	/**
	 * SettingHandler is constructed first, as Java requires. The three satellite thresholds are
	 * then set to their defaults, and setProperties can later replace them.
	 */
	public AccountInfo(IPersistentStore store, String storeName)
	{
		super(store, storeName);
		setMinGpsSatellites(DEFAULT_MIN_GPS_SATELLITES);
		setMinMaxSatCn0(DEFAULT_MIN_MAX_SAT_CN0);
		setMinMeanSatCn0(DEFAULT_MIN_MEAN_SAT_CN0);
	}

	/**
	 * Overlays only the three satellite thresholds, each parsed on its own. A missing key makes
	 * getProperty return its null default, and Integer.parseInt(null) then throws
	 * NumberFormatException. That, or a non-numeric value, resets just that one threshold to its
	 * default. A null Properties returns early and leaves all three unchanged.
	 */
	public void setProperties(Properties p) {
		if (p == null) {
			return;
		}
		// The coding object is built here only to supply the keys passed to getProperty.
		AccountInfoCoding c = new AccountInfoCoding(null);

		try {
			// Example: a value of "12" stores 12, while "12a" throws and the catch stores
			// DEFAULT_MIN_GPS_SATELLITES, which is 10.
			setMinGpsSatellites(Integer.parseInt(p.getProperty(c.getName(89), null)));
		}
		catch(Exception e) {
			setMinGpsSatellites(DEFAULT_MIN_GPS_SATELLITES);
		}
		try {
			// This block is separate, so a failure here does not undo the value set just above.
			setMinMaxSatCn0(Integer.parseInt(p.getProperty(c.getName(90), null)));
		}
		catch(Exception e) {
			setMinMaxSatCn0(DEFAULT_MIN_MAX_SAT_CN0);
		}

		try {
			setMinMeanSatCn0(Integer.parseInt(p.getProperty(c.getName(91), null)));
		}
		catch(Exception e) {
			setMinMeanSatCn0(DEFAULT_MIN_MEAN_SAT_CN0);
		}
	}

	public int getMinGpsSatellites() {
		return minGpsSatellites;
	}

	public void setMinGpsSatellites(int minGpsSatellites) {
		this.minGpsSatellites = minGpsSatellites;
	}

	public int getMinMaxSatCn0() {
		return minMaxSatCn0;
	}

	public void setMinMaxSatCn0(int minMaxSatCn0) {
		this.minMaxSatCn0 = minMaxSatCn0;
	}

	public int getMinMeanSatCn0() {
		return minMeanSatCn0;
	}

	public void setMinMeanSatCn0(int minMeanSatCn0) {
		this.minMeanSatCn0 = minMeanSatCn0;
	}

	public int getBetterFixThreshold()
	{
		return m_iBetterFixThreshold;
	}

	public void setBetterFixThreshold(int iAmount)
	{
		m_iBetterFixThreshold = iAmount;
	}

	public int getInaccurateBetterFix()
	{
		return m_iInaccurateBetterFix;
	}

	public void setInaccurateBetterFix(int iMinutes)
	{
		m_iInaccurateBetterFix = iMinutes;
	}

	public int getAccurateBetterFix()
	{
		return m_iAccurateBetterFix;
	}

	public void setAccurateBetterFix(int iMinutes)
	{
		m_iAccurateBetterFix = iMinutes;
	}

	public int getMinQualitySatsForReport()
	{
		return m_iMinQualitySatsForReport;
	}

	public void setMinQualitySatsForReport(int iMinQualitySatsForReport)
	{
		m_iMinQualitySatsForReport = iMinQualitySatsForReport;
	}

	public int getQualitySatelliteSignal()
	{
		return m_iQualitySatelliteSignal;
	}

	public void setQualitySatelliteSignal(int iQualitySatelliteSignal)
	{
		m_iQualitySatelliteSignal = iQualitySatelliteSignal;
	}

	public int getMinSatsForReport()
	{
		return m_iMinSatsForReport;
	}

	public void setMinSatsForReport(int iMinSatsForReport)
	{
		m_iMinSatsForReport = iMinSatsForReport;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller reach this object directly.
	 */
	public int[] getLocationModes()
	{
		return m_iLocationModes;
	}

	public void setLocationModes(int[] iLocationModes)
	{
		m_iLocationModes = iLocationModes;
	}

	public int[] getOneFixLocationModes()
	{
		return m_iOneFixLocationModes;
	}

	public void setOneFixLocationModes(int[] iLocationModes)
	{
		m_iOneFixLocationModes = iLocationModes;
	}


	public int getMovementOffset()
	{
		return m_iMovementOffset;
	}

	public void setMovementOffset(int iAmount)
	{
		m_iMovementOffset = iAmount;
	}


	public String[] getBackupRedAlertPhoneNos()
	{
		return m_sBackupRedAlertPhoneNos;
	}

	public void setBackupRedAlertPhoneNos(String[] sBackupRedAlertPhoneNos)
	{
		m_sBackupRedAlertPhoneNos = sBackupRedAlertPhoneNos;
	}


	public boolean getRetryRedPhoneWhileRed()
	{
		return m_bRetryRedPhoneWhileRed;
	}

	public void setRetryRedPhoneWhileRed(boolean bRetryRedPhoneWhileRed)
	{
		m_bRetryRedPhoneWhileRed = bRetryRedPhoneWhileRed;
	}

	public int getNoReportRedCallTime()
	{
		return m_iNoReportRedCallTime;
	}

	public void setNoReportRedCallTime(int iMinutes)
	{
		m_iNoReportRedCallTime = iMinutes;
	}

	public boolean getAllowUserToStopRedCall()
	{
		return m_bAllowUserToStopRedCall;
	}

	public void setAllowUserToStopRedCall(boolean bAllow)
	{
		m_bAllowUserToStopRedCall = bAllow;
	}

	public int getRedCallRetryTimeout()
	{
		return m_iRedCallRetryTimeout;
	}

	public void setRedCallRetryTimeout(int iSecs)
	{
		m_iRedCallRetryTimeout = iSecs;
	}

	public boolean getStopRedCallRetriesOnAnswer()
	{
		return m_bStopRedCallRetriesOnAnswer;
	}

	public void setStopRedCallRetriesOnAnswer(boolean bAllow)
	{
		m_bStopRedCallRetriesOnAnswer = bAllow;
	}

	public int getGpsReportRetryTime()
	{
		return m_iGpsReportRetryTime;
	}

	public void setGpsReportRetryTime(int iSecs)
	{
		m_iGpsReportRetryTime = iSecs;
	}

	public int[][] getGpsCheckFrequencies()
	{
		return m_iGpsCheckFrequencies;
	}

	public void setGpsCheckFrequencies(int[][] iGpsCheckFrequencies)
	{
		m_iGpsCheckFrequencies = iGpsCheckFrequencies;
	}

	public int[][] getReportingGPRS()
	{
		// A null field yields the shared default table, so this getter never returns null.
		return m_iReportingGPRS == null ? DEFAULT_REPORTING_GPRS : m_iReportingGPRS;
	}

	public void setReportingGPRS(int[][] iReportingGPRS)
	{
		m_iReportingGPRS = iReportingGPRS;
	}

	public int[][] getReportingGPRSRoaming()
	{
		// Unlike getReportingGPRS, this getter has no fallback and returns whatever was stored,
		// null included.
		return m_iReportingGPRSRoaming;
	}

	public void setReportingGPRSRoaming(int[][] iReportingGPRS)
	{
		m_iReportingGPRSRoaming = iReportingGPRS;
	}

	public int[][] getReportingSMS()
	{
		return m_iReportingSMS;
	}

	public void setReportingSMS(int[][] iReportingSMS)
	{
		m_iReportingSMS = iReportingSMS;
	}

	public int[][] getReportingSMSRoaming()
	{
		return m_iReportingSMSRoaming;
	}

	public void setReportingSMSRoaming(int[][] iReportingSMS)
	{
		m_iReportingSMSRoaming = iReportingSMS;
	}

	public int[][] getReportingWifi()
	{
		return m_iReportingWifi;
	}

	public void setReportingWifi(int[][] iReportingWifi)
	{
		m_iReportingWifi = iReportingWifi;
	}

	public int getWakeupOption()
	{
		return m_iWakeupOption;
	}

	public void setWakeupOption(int iWakeupOption)
	{
		m_iWakeupOption = iWakeupOption;
	}

	public int getContinuousWakeup()
	{
		return m_iContinuousWakeup;
	}

	public void setContinuousWakeup(int iMinutes)
	{
		m_iContinuousWakeup = iMinutes;
	}

	public int getDailyWakeup()
	{
		return m_iDailyWakeup;
	}

	public void setDailyWakeup(int iMinutes)
	{
		m_iDailyWakeup = iMinutes;
	}

	public int getGpsLimitRestart()
	{
		return m_iGpsLimitRestart;
	}

	public void setGpsLimitRestart(int iMins)
	{
		m_iGpsLimitRestart = iMins;
	}

	public int getGpsRestartTime()
	{
		return m_iGpsRestartTime;
	}

	public void setGpsRestartTime(int iMins)
	{
		m_iGpsRestartTime = iMins;
	}

	public int getGpsFailedRestartTime()
	{
		return m_iGpsFailedRestartTime;
	}

	public void setGpsFailedRestartTime(int iMins)
	{
		m_iGpsFailedRestartTime = iMins;
	}

	/**
	 * sets the (system) default accuracy levels.
	 * 
	 * @param iLevel
	 *            - one of: ACCURACY_LEVEL_VERY_GOOD, ACCURACY_LEVEL_GOOD, ACCURACY_LEVEL_POOR
	 * @param dbAccuracy
	 *            - accuracy level to set
	 */
	public static void setDefaultAccuracyLevel(int iLevel, double dbAccuracy)
	{
		// An index outside the table is ignored. Because the array is static, the new value
		// applies to every instance.
		if ((iLevel >= 0) && (iLevel < DEFAULT_ACCURACY_LEVELS.length))
		{
			DEFAULT_ACCURACY_LEVELS[iLevel] = dbAccuracy;
		}
	}

	/**
	 * returns the array of accuracy levels
	 * entries that are not above 0 fall back to the default values (see DEFAULT_ACCURACY_LEVELS)
	 * 
	 * @return array of accuracy levels
	 */
	public double[] getAccuracyLevels()
	{
		// Returns the raw array, where entries of zero or less have not yet been replaced by
		// defaults. getAccuracyLevel gives the resolved value.
		return m_dbAccuracyLevels;
	}

	/**
	 * returns an accuracy level
	 * 
	 * @param iLevel
	 *            - one of: ACCURACY_LEVEL_VERY_GOOD, ACCURACY_LEVEL_GOOD, ACCURACY_LEVEL_POOR
	 * @return accuracy level
	 */
	public double getAccuracyLevel(int iLevel)
	{
		// An entry of zero or less counts as unset. Example: levels {0, 12, 0} resolve to 5, 12
		// and 15. An index outside the array yields the GOOD default, 10.
		if ((iLevel >= 0) && (iLevel < m_dbAccuracyLevels.length))
		{
			return m_dbAccuracyLevels[iLevel] > 0 ? m_dbAccuracyLevels[iLevel] : DEFAULT_ACCURACY_LEVELS[iLevel];
		}
		// default to good
		return DEFAULT_ACCURACY_LEVELS[ACCURACY_LEVEL_GOOD];
	}

	/**
	 * sets an accuracy level
	 * 
	 * @param iLevel
	 *            - one of: ACCURACY_LEVEL_VERY_GOOD, ACCURACY_LEVEL_GOOD, ACCURACY_LEVEL_POOR
	 * @param dbAccuracy
	 *            accuracy level to set
	 */
	public void setAccuracyLevel(int iLevel, double dbAccuracy)
	{
		// Negative values are rejected but zero is accepted. getAccuracyLevel then treats a zero
		// as unset and returns the static default instead.
		if ((iLevel >= 0) && (iLevel < m_dbAccuracyLevels.length) && (dbAccuracy >= 0))
		{
			m_dbAccuracyLevels[iLevel] = dbAccuracy;
		}
	}

	/**
	 * sets all accuracy levels
	 * 
	 * @param dbAccuracy
	 *            array of accuracy levels to set
	 */
	public void setAccuracyLevels(double[] dbAccuracy)
	{
		// The array is replaced only when it is currently null, or when the new array is non-null
		// and holds one entry per level. A null or different-length argument leaves the levels
		// unchanged.
		if (m_dbAccuracyLevels == null
				|| (dbAccuracy != null && (dbAccuracy.length >= 0) && (dbAccuracy.length == m_dbAccuracyLevels.length)))
		{
			// Keeps the caller's array itself, so later writes to that array change these levels.
			m_dbAccuracyLevels = dbAccuracy;
		}
	}

	public String getUrlQueryString()
	{
		return m_sURLQueryString;
	}

	public void setUrlQueryString(String sURLQueryString)
	{
		m_sURLQueryString = sURLQueryString;
	}

	public int getNotifyHTTPRetryTimeout()
	{
		return m_iNotifyHTTPRetryTimeout;
	}

	public void setNotifyHTTPRetryTimeout(int iSecs)
	{
		m_iNotifyHTTPRetryTimeout = iSecs;
	}

	public int getNotifySMSRetryTimeout()
	{
		return m_iNotifySMSRetryTimeout;
	}

	public void setNotifySMSRetryTimeout(int iSecs)
	{
		m_iNotifySMSRetryTimeout = iSecs;
	}

	public int getLowBatteryLevel()
	{
		return m_iLowBatteryLevel;
	}

	public void setLowBatteryLevel(int iLevel)
	{
		m_iLowBatteryLevel = iLevel;
	}

	public boolean notifySwStatus()
	{
		return m_bNotifySwStatus;
	}

	public void setNotifySwStatus(boolean bEnable)
	{
		m_bNotifySwStatus = bEnable;
	}

	public int notifyGpsAvailability()
	{
		return m_iNotifyGpsAvailability;
	}

	public void setNotifyGpsAvailability(int iAvailability)
	{
		m_iNotifyGpsAvailability = iAvailability;
	}

	public int notifyNetworkCoverage()
	{
		return m_iNotifyNetworkCoverage;
	}

	public void setNotifyNetworkCoverage(int iNetworkCoverage)
	{
		m_iNotifyNetworkCoverage = iNetworkCoverage;
	}

	public int notifyHttpFailures()
	{
		return m_iNotifyHttpFailures;
	}

	public void setNotifyHttpFailures(int iFailures)
	{
		m_iNotifyHttpFailures = iFailures;
	}

	public boolean notifyReportingModified()
	{
		return m_bNotifyReportingModified;
	}

	public void setNotifyReportingModified(boolean bModified)
	{
		m_bNotifyReportingModified = bModified;
	}

	public void setEnabledService(int iType, boolean bStatus)
	{
		// An out-of-range type is ignored and no array is allocated.
		if ((iType >= 0) && (iType < ENABLED_SERVICES.length))
		{
			// make sure the enabled services array is initialised
			if (m_bEnabledServices == null)
			{
				// A new array starts with every service false, so enabling one service leaves all
				// the others disabled.
				m_bEnabledServices = new boolean[ENABLED_SERVICES.length];
			}
			m_bEnabledServices[iType] = bStatus;
		}
	}

	public void setEnabledServices(boolean[] bEnabledServices)
	{
		// Replaces the whole array as given. isServiceEnabled bounds its lookups by the length of
		// the array actually held.
		m_bEnabledServices = bEnabledServices;
	}

	public boolean[] getEnabledServices()
	{
		return m_bEnabledServices;
	}

	public boolean isServiceEnabled(int iType)
	{
		// A null array or an out-of-range index reads as disabled.
		if ((m_bEnabledServices != null) && (iType >= 0) && (iType < m_bEnabledServices.length))
		{
			return m_bEnabledServices[iType];
		}
		return false;
	}

	public void setUserRestriction(int iType, boolean bRestricted)
	{
		if ((iType >= 0) && (iType < USER_RESTRICTIONS.length))
		{
			m_bUserRestrictions[iType] = bRestricted;
		}
	}

	public boolean[] getUserRestrictions()
	{
		return m_bUserRestrictions;
	}

	public boolean getUserRestriction(int iType)
	{
		if ((iType >= 0) && (iType < USER_RESTRICTIONS.length))
		{
			return m_bUserRestrictions[iType];
		}
		// An unknown restriction index reads as restricted (true), the opposite of
		// isServiceEnabled's default.
		return true;
	}

	public String getServerPath()
	{
		// Null becomes an empty string here. DEFAULT_SERVER_PATH is not the fallback.
		return m_sServerPath == null ? "" : m_sServerPath;
	}

	public void setServerPath(String sServerPath)
	{
		m_sServerPath = sServerPath;
	}

	public String getBackupServerPath()
	{
		return m_sBackupServerPath == null ? "" : m_sBackupServerPath;
	}

	public void setBackupServerPath(String sServerPath)
	{
		m_sBackupServerPath = sServerPath;
	}

	public String getServerMSISDN()
	{
		return m_sServerMSISDN == null ? "" : m_sServerMSISDN;
	}

	public void setServerMSISDN(String sMSISDN)
	{
		m_sServerMSISDN = sMSISDN;
	}

	public String getInitialServerMSISDN()
	{
		return m_sInitialServerMSISDN == null ? "" : m_sInitialServerMSISDN;
	}

	public void setInitialServerMSISDN(String sInitialMSISDN)
	{
		m_sInitialServerMSISDN = sInitialMSISDN;
	}

	public boolean getRedButtonEnabled()
	{
		return m_bRedButtonEnabled;
	}

	public void setRedButtonEnabled(boolean bEnabled)
	{
		m_bRedButtonEnabled = bEnabled;
	}

	public int[] getRedButtonKeys()
	{
		return m_iRedButtonKeys;
	}

	public void setRedButtonKeys(int[] iButtons)
	{
		m_iRedButtonKeys = iButtons;
	}

	public int getRedButtonPressDuration()
	{
		return m_iRedButtonPressDuration;
	}

	public void setRedButtonPressDuration(int iDuration)
	{
		m_iRedButtonPressDuration = iDuration;
	}

	public int getRedButtonPulseNotif()
	{
		return m_iRedButtonPulseNotif;
	}

	public void setRedButtonPulseNotif(int iRedButtonPulseNotification)
	{
		m_iRedButtonPulseNotif = iRedButtonPulseNotification;
	}

	public int getRedButtonAlertNotif()
	{
		return m_iRedButtonAlertNotif;
	}

	public void setRedButtonAlertNotif(int iRedButtonAlertNotif)
	{
		m_iRedButtonAlertNotif = iRedButtonAlertNotif;
	}

	public boolean getRedButtonDisplayClient()
	{
		return m_bRedButtonDisplayClient;
	}

	public void setRedButtonDisplayClient(boolean bDisplayClient)
	{
		m_bRedButtonDisplayClient = bDisplayClient;
	}

	public int getMinimumBetterFixTime()
	{
		return m_iMinimumBetterFixTime;
	}

	public void setMinimumBetterFixTime(int iSecs)
	{
		m_iMinimumBetterFixTime = iSecs;
	}

	public int getAltLocationFailoverTime()
	{
		return m_iAltLocationFailoverTime;
	}

	public void setAltLocationFailoverTime(int iSecs)
	{
		m_iAltLocationFailoverTime = iSecs;
	}

	public int getSecondaryLocationFailoverTime()
	{
		return m_iSecondaryLocationFailoverTime;
	}

	public void setSecondaryLocationFailoverTime(int iSecs)
	{
		m_iSecondaryLocationFailoverTime = iSecs;
	}

	public int getAltLocationGPSRetryTime()
	{
		return m_iAltLocationGPSRetryTime;
	}

	public void setAltLocationGPSRetryTime(int iSecs)
	{
		m_iAltLocationGPSRetryTime = iSecs;
	}

	public boolean getEnableLocationIfOff()
	{
		return m_bEnableLocationIfOff;
	}

	public void setEnableLocationIfOff(boolean bEnable)
	{
		m_bEnableLocationIfOff = bEnable;
	}

	public boolean getAllowCostForLocation()
	{
		return m_bAllowCostForLocation;
	}

	public void setAllowCostForLocation(boolean bAllow)
	{
		m_bAllowCostForLocation = bAllow;
	}

	public boolean getNoMovementDetection()
	{
		return m_bNoMovementDetection;
	}

	public void setNoMovementDetection(boolean bDetect)
	{
		m_bNoMovementDetection = bDetect;
	}

	public boolean getPreventSleep()
	{
		return m_bPreventSleep;
	}

	public void setPreventSleep(boolean bPreventSleep)
	{
		m_bPreventSleep = bPreventSleep;
	}

	public int getNoMovementFixFreq()
	{
		return m_iNoMovementFixFreq;
	}

	public void setNoMovementFixFreq(int iMinutes)
	{
		m_iNoMovementFixFreq = iMinutes;
	}

	public int getGpsRestartIntervalAC()
	{
		return m_iGPSRestartIntervalAC;
	}

	public void setGpsRestartIntervalAC(int iMinutes)
	{
		m_iGPSRestartIntervalAC = iMinutes;
	}

	public int getGpsRestartIntervalBB()
	{
		return m_iGPSRestartIntervalBB;
	}

	public void setGpsRestartIntervalBB(int iMinutes)
	{
		m_iGPSRestartIntervalBB = iMinutes;
	}


	// SiRF Studio Props

	public String getPdeServerIP()
	{
		return m_sPdeServerIP;
	}

	public void setPdeServerIP(String iServerIP)
	{
		m_sPdeServerIP = iServerIP;
	}

	public int getPdeServerPort()
	{
		return m_iPdeServerPort;
	}

	public void setPdeServerPort(int iServerPort)
	{
		m_iPdeServerPort = iServerPort;
	}

	public String getVerizonPdeClientID()
	{
		return m_sVerizonPdeClientID;
	}

	public void setVerizonPdeClientID(String iClientID)
	{
		m_sVerizonPdeClientID = iClientID;
	}

	public String getVerizonPdePwd()
	{
		return m_sVerizonPdePwd;
	}

	public void setVerizonPdePwd(String iPwd)
	{
		m_sVerizonPdePwd = iPwd;
	}

	public String getSiRFstudioClientKey()
	{
		return m_sSiRFstudioClientKey;
	}

	public void setSiRFstudioClientKey(String iClientID)
	{
		m_sSiRFstudioClientKey = iClientID;
	}

	public int getMinimumLocationIntervalGeoLocation()
	{
		return m_iMinimumLocationIntervalGeoLocation;
	}

	public void setMinimumLocationIntervalGeoLocation(int iGeolocationInterval)
	{
		m_iMinimumLocationIntervalGeoLocation = iGeolocationInterval;
	}

	public int getMinimumLocationIntervalSiRFstudio()
	{
		return m_iMinimumLocationIntervalSiRFstudio;
	}

	public void setMinimumLocationIntervalSiRFstudio(int iSiRFstudioInterval)
	{
		m_iMinimumLocationIntervalSiRFstudio = iSiRFstudioInterval;
	}

	public int getMaxNonGpsReportTime()
	{
		return m_iMaxNonGpsReportTime;
	}

	public void setMaxNonGpsReportTime(int iMaxNonGpsReportTime)
	{
		m_iMaxNonGpsReportTime = iMaxNonGpsReportTime;
	}

	public String getPushServerHost()
	{
		// Falls back to the same host string as DEFAULT_PUSH_HOST, written here as a literal.
		return m_sPushServerHost == null ? "push.alerts.example" : m_sPushServerHost;
	}

	public void setPushServerHost(String m_sPushServerHost)
	{
		this.m_sPushServerHost = m_sPushServerHost;
	}

	public Integer getPushServerPort()
	{
		// 80 matches DEFAULT_PUSH_PORT.
		return m_iPushServerPort != null ? m_iPushServerPort : 80;
	}

	public void setPushServerPort(Integer m_iPushServerPort)
	{
		this.m_iPushServerPort = m_iPushServerPort;
	}

	public Integer getMessagePollFreq()
	{
		// 600 equals DEFAULT_MESSAGE_POLL_FREQ, which is 10 × 60.
		return m_iMessagePollFreq != null ? m_iMessagePollFreq : 600 ;
	}

	public void setMessagePollFreq(Integer m_iMessagePollFreq)
	{
		this.m_iMessagePollFreq = m_iMessagePollFreq;
	}

	public Integer getPushRetryTime()
	{
		// 60 equals DEFAULT_PUSH_RETRY_TIME.
		return m_iPushRetryTime != null ? m_iPushRetryTime : 60;
	}

	public void setPushRetryTime(Integer m_iPushRetryTime)
	{
		this.m_iPushRetryTime = m_iPushRetryTime;
	}

	public String getSwUpdateAppURL()
	{
		// A null field yields the empty default, which isValidAppURL rejects.
		return swUpdateAppURL == null ? DEFAULT_SW_UPDATE_APP_URL : swUpdateAppURL;
	}

	public void setSwUpdateAppURL(String swUpdateAppURL)
	{
		this.swUpdateAppURL = swUpdateAppURL;
	}

	public String getSwUpdateLatestVersion()
	{
		return swUpdateLatestVersion == null ? DEFAULT_SW_UPDATE_LATEST_VERSION : swUpdateLatestVersion;
	}

	public void setSwUpdateLatestVersion(String swUpdateAppVersion)
	{
		this.swUpdateLatestVersion = swUpdateAppVersion;
	}

	public String getSwUpdateIgnoreForInstallPackage()
	{
		// A stored null brings back the default pattern list. A stored empty string splits into
		// one empty pattern, which no non-empty installer name matches, so nothing is ignored.
		return swUpdateIgnoreForInstallPackage == null ? DEFAULT_SW_UPDATE_IGNORE_PACKAGE : swUpdateIgnoreForInstallPackage;
	}

	public void setSwUpdateIgnoreForInstallPackage(String installedPackage)
	{
		this.swUpdateIgnoreForInstallPackage = installedPackage;
	}

	public Boolean getSwUpdateNotifyUser()
	{
		// Unset means the user is not notified (false).
		return swUpdateNotifyUser != null ? swUpdateNotifyUser : DEFAULT_SW_UPDATE_NOTIFY_USER;
	}

	public void setSwUpdateNotifyUser(Boolean swUpdateNotifyUser)
	{
		this.swUpdateNotifyUser = swUpdateNotifyUser;
	}

	public  Integer getSwUpdateNotifyStartTimeOfDay()
	{
		return swUpdateNotifyStartTimeOfDay != null ? swUpdateNotifyStartTimeOfDay : DEFAULT_SW_UPDATE_NOTIFY_START_TIME;
	}

	public void setSwUpdateNotifyStartTimeOfDay(Integer swUpdateNotifyStartTimeOfDay)
	{
		this.swUpdateNotifyStartTimeOfDay = swUpdateNotifyStartTimeOfDay;
	}

	public  Integer getSwUpdateNotifyEndTimeOfDay()
	{
		return swUpdateNotifyEndTimeOfDay != null ? swUpdateNotifyEndTimeOfDay : DEFAULT_SW_UPDATE_NOTIFY_END_TIME;
	}

	public void setSwUpdateNotifyEndTimeOfDay(Integer swUpdateNotifyEndTimeOfDay)
	{
		this.swUpdateNotifyEndTimeOfDay = swUpdateNotifyEndTimeOfDay;
	}

	public Integer getSwUpdateSnoozeTime()
	{
		return swUpdateSnoozeTime != null ? swUpdateSnoozeTime : DEFAULT_SW_UPDATE_SNOOZE_TIME;
	}

	public  void setSwUpdateSnoozeTime(Integer swUpdateSnoozeTime)
	{
		this.swUpdateSnoozeTime = swUpdateSnoozeTime;
	}

	public Boolean getSwUpdateUserIgnoreVersion()
	{
		return swUpdateUserIgnoreVersion != null ? swUpdateUserIgnoreVersion : DEFAULT_SW_UPDATE_USER_IGNORE_VERSION;
	}

	public  void setSwUpdateUserIgnoreVersion(Boolean swUpdateUserIgnoreVersion)
	{
		this.swUpdateUserIgnoreVersion = swUpdateUserIgnoreVersion;
	}

	public Long getSwUpdateMandatoryByDate()
	{
		return swUpdateMandatoryByDate != null ? swUpdateMandatoryByDate : DEFAULT_SW_UPDATE_MANDATORY_BY_DATE;
	}

	public  void setSwUpdateMandatoryByDate(Long swUpdateUserIgnoreVersion)
	{
		this.swUpdateMandatoryByDate = swUpdateUserIgnoreVersion;
	}

	public Long getSwUpdateLastNotification()
	{
		// Reports 0 while no notification time has been stored.
		return swUpdateLastNotification != null ? swUpdateLastNotification : 0L;
	}

	public  void setSwUpdateLastNotification(Long swUpdateLastNotification)
	{
		this.swUpdateLastNotification = swUpdateLastNotification;
	}

	public String getSwUpdateIgnoredVersion()
	{
		return swUpdateIgnoredVersion == null ? "" : swUpdateIgnoredVersion;
	}

	public void setSwUpdateIgnoredVersion(String swUpdateIgnoredVersion)
	{
		this.swUpdateIgnoredVersion = swUpdateIgnoredVersion;
	}
	public String getSwUpdateVersionDetected()
	{
		return swUpdateVersionDetected == null ? "" : swUpdateVersionDetected;
	}

	public void setSwUpdateVersionDetected(String swUpdateVersionDetected)
	{
		this.swUpdateVersionDetected = swUpdateVersionDetected;
	}

	public Boolean getSwUpdateNotificationCleared()
	{
		// Unset reads as cleared (true).
		return swUpdateNotificationCleared != null ? swUpdateNotificationCleared: true;
	}

	public void setSwUpdateNotificationCleared(Boolean swUpdateNotificationCleared)
	{
		this.swUpdateNotificationCleared = swUpdateNotificationCleared;
	}
	public String getSwUpdateCurrentVersion()
	{
		return swUpdateCurrentVersion == null ? "" : swUpdateCurrentVersion;
	}

	public void setSwUpdateCurrentVersion(String swUpdateCurrentVersion)
	{
		this.swUpdateCurrentVersion = swUpdateCurrentVersion;
	}

	/**
	 * Allows notification unless the current minute of the day falls outside the start to end
	 * window. Equal start and end means no window at all. A start below the end is a same-day
	 * window. A start above the end is a window that wraps past midnight.
	 */
	public boolean isSwUpdateNotificationAllowedForTimeOfDay()
	{
		boolean isNotificationAllowed = false;

		if (getSwUpdateNotifyStartTimeOfDay() != null && getSwUpdateNotifyEndTimeOfDay() != null )
		{
			// Example: start and end both 540 means notifications are allowed at any time.
			if(getSwUpdateNotifyStartTimeOfDay().equals(getSwUpdateNotifyEndTimeOfDay()))
			{
				isNotificationAllowed = true;
			}
			else {
				Calendar cal = Calendar.getInstance();
				// Calendar.getInstance uses the default time zone, so 14:25 local time gives 14 ×
				// 60 + 25 = 865.
				int minutesSinceMidnight = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
				
				// Same-day window, inclusive at both ends. With the defaults 540 and 1050, the
				// minutes 865 and 1050 are allowed, but 500 and 1051 are not.
				if (getSwUpdateNotifyStartTimeOfDay() < getSwUpdateNotifyEndTimeOfDay())
				{
					if (minutesSinceMidnight >= getSwUpdateNotifyStartTimeOfDay()) {
						// start time is before end time: notify only between start and end time
						isNotificationAllowed = minutesSinceMidnight <= getSwUpdateNotifyEndTimeOfDay();
					}
				}
				else {
					// end time is before start time, read as: no update between end and start,
					// so we can notify after the start time or before the end time
					isNotificationAllowed =  (minutesSinceMidnight > getSwUpdateNotifyStartTimeOfDay()|| minutesSinceMidnight  < getSwUpdateNotifyEndTimeOfDay());
				}
			}
		}
		else {
			isNotificationAllowed = true;
		}
		// Wrapped example: start 1320 (22:00) and end 360 (06:00) allow 1380 and 300 but not 720.
		// In that branch, minutes exactly at the start or the end are excluded, unlike in the
		// same-day branch.
		return isNotificationAllowed;
	}
	/**
	 * Returns true when the installer name from GeneralUtils.getInstaller fully matches any of the
	 * ';'-separated patterns. A null or empty installer name is never ignored.
	 */
	public boolean isIgnoreUpdatesForInstallPackage()
	{
		boolean isIgnored = false;
		if(getSwUpdateIgnoreForInstallPackage()== null)
		{
			return isIgnored;	
		}

		if (GeneralUtils.getInstaller() == null || GeneralUtils.getInstaller().length() == 0)
		{
			return isIgnored;
		}
		// Example: the patterns "a\.b;a\..*" split into two. The installer "a.b" matches the first
		// and ends the loop, while "xa.b" matches neither, because the whole string must match. A
		// malformed pattern throws PatternSyntaxException out of this method.
		for (String packagePattern: getSwUpdateIgnoreForInstallPackage().split(";"))
		{
			if(GeneralUtils.getInstaller().matches(packagePattern))
			{
				isIgnored = true;
				break;
			}
		}
		return isIgnored;
	}

	/**
	 * Only checks that java.net.URL can parse the string, which needs a known protocol. No
	 * connection is opened.
	 */
	public boolean isValidAppURL()
	{
		try
		{
			new URL(getSwUpdateAppURL());
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	/**
	 * Returns false early for an ignored installer, an empty latest version or an unparseable
	 * update URL. Only after these checks does it compare the versions.
	 */
	public boolean isUpdateAvailable()
	{
		boolean result = false;
		if (isIgnoreUpdatesForInstallPackage())
		{
			return result;
		}

		if (getSwUpdateLatestVersion() == null || getSwUpdateLatestVersion().length() == 0)
		{
			return result;
		}

		if(!isValidAppURL())
		{
			return result;
		}

		// Both versions are split on literal dots. GeneralAppInfo.getSoftwareVersion supplies the
		// running version.
		String[] appVersionValues = getSwUpdateLatestVersion().split("\\.");
		String[] currentVersionValues = GeneralAppInfo.getSoftwareVersion().split("\\.");

		// A version made only of dots, such as ".", splits into an empty array and is stopped
		// here.
		if (appVersionValues.length == 0 || currentVersionValues.length == 0 )
		{
			return result;
		}

		try
		{
			// Compares parts from the left and stops at the first difference. Latest 2.10.1
			// against current 2.9: 10 > 9, so true. Latest 2.1.5 against 2.1: the current version
			// runs out at the third part, so true. Latest 2.1 against 2.1.5: the loop ends with
			// all compared parts equal, so false.
			for (int i =0; i < appVersionValues.length; i++)
			{

				if (i >= currentVersionValues.length)
				{
					result = true;
					break;
				}
				// A non-numeric part such as "1b" throws NumberFormatException, and the catch then
				// reports that no update is available.
				int availableVersion = Integer.parseInt(appVersionValues[i]);
				int currentVersion = Integer.parseInt(currentVersionValues[i]);

				if (currentVersion < availableVersion)
				{
					result = true;
					break;
				}
				else if (currentVersion > availableVersion)
				{
					result =  false;
					break;
				}
				// if equal version value, continue comparing
			}
		}
		catch(Exception e)
		{
			result = false;
		}

		return result;
	}
	public String getVideoTutorialLink()
	{
		return videoTutorialLink == null ? DEFAULT_VIDEO_TUTORIAL_LINK : videoTutorialLink;
	}

	public void setVideoTutorialLink(String videoTutorialLink)
	{
		this.videoTutorialLink = videoTutorialLink;
	}

	public String getPdfUserGuideLink()
	{
		return pdfUserGuideLink == null ? DEFAULT_PDF_USER_GUIDE_LINK : pdfUserGuideLink;
	}

	public void setPdfUserGuideLink(String pdfUserGuideLink)
	{
		this.pdfUserGuideLink = pdfUserGuideLink;
	}

	public String getSupportContact1Name()
	{
		return supportContact1Name == null ? DEFAULT_SUPPORT_CONTACT_1_NAME : supportContact1Name;
	}

	public void setSupportContact1Name(String supportContact1Name)
	{
		this.supportContact1Name = supportContact1Name;
	}

	public String getSupportContact1Email()
	{
		return supportContact1Email == null ? DEFAULT_SUPPORT_CONTACT_1_EMAIL : supportContact1Email;
	}

	public void setSupportContact1Email(String supportContact1Email)
	{
		this.supportContact1Email = supportContact1Email;
	}

	public String getSupportContact1Phone()
	{
		return supportContact1Phone == null ? DEFAULT_SUPPORT_CONTACT_1_PHONE : supportContact1Phone;
	}

	public void setSupportContact1Phone(String supportContact1Phone)
	{
		this.supportContact1Phone = supportContact1Phone;
	}

	public String getSupportContact2Name()
	{
		return supportContact2Name == null ? DEFAULT_SUPPORT_CONTACT_2_NAME : supportContact2Name;
	}

	public void setSupportContact2Name(String supportContact2Name)
	{
		this.supportContact2Name = supportContact2Name;
	}

	public String getSupportContact2Email()
	{
		return supportContact2Email == null ? DEFAULT_SUPPORT_CONTACT_2_EMAIL : supportContact2Email;
	}

	public void setSupportContact2Email(String supportContact2Email)
	{
		this.supportContact2Email = supportContact2Email;
	}

	public String getSupportContact2Phone()
	{
		return supportContact2Phone == null ? DEFAULT_SUPPORT_CONTACT_2_PHONE : supportContact2Phone;
	}

	public void setSupportContact2Phone(String supportContact2Phone)
	{
		this.supportContact2Phone = supportContact2Phone;
	}


	/**
	 * True as soon as either link, either email or either phone number is non-empty. Contact names
	 * alone do not enable support. Example: only a stored support phone number gives true.
	 */
	public boolean isSupportEnabled()
	{
		boolean isEnabled = false;

		if (getVideoTutorialLink().length() > 0)
		{
			isEnabled = true;
		}else if (getPdfUserGuideLink().length() > 0)
		{
			isEnabled = true;
		}else if (getSupportContact1Email().length() > 0)
		{
			isEnabled = true;
		}else if (getSupportContact2Email().length() > 0)
		{
			isEnabled = true;
		}else if (getSupportContact1Phone().length() > 0)
		{
			isEnabled = true;
		}else if (getSupportContact2Phone().length() > 0)
		{
			isEnabled = true;
		}

		return isEnabled;
	}
	/////////////////////////////////////////
	//	Inherited Methods
	/////////////////////////////////////////

	@Override
	protected void decodeInfo(KXmlParser parser) throws Exception
	{
		// Parsing is delegated to AccountInfoCoding, with this instance passed as the target of
		// the decoded settings.
		AccountInfoCoding.decodeAccountSettings(parser, this);
	}

	@Override
	protected void encodeInfo(KXmlSerializer serial) throws Exception
	{
		// Writing is delegated to AccountInfoCoding, with this instance passed as the source of
		// the settings to encode.
		AccountInfoCoding.encodeAccountSettings(serial, this);
	}

}
