/*
 * Turns the options XML document, received as bytes, into values on the Settings object that the
 * client listener supplies, and then saves every section of it. decodeOptions first reads every
 * attribute of the root settings tag. It then walks the root's child elements and hands each known
 * one to a decoder method, which reads that element's attributes or children and advances the
 * shared KXmlParser past it. Values missing from the document fall back to fixed defaults. Many
 * user-editable values are overwritten only on the first load, or when the matching
 * user-restriction entry or allow-edit flag bars the user from changing them. Each decoder must
 * leave the parser on its element's end tag so that the caller's nextTag loop can carry on.
 */
package org.zaldetia.alertclient.android.misc.settings.options;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Properties;
import java.util.Vector;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.networkinfo.UrlParameter;
import org.zaldetia.alertclient.android.misc.settings.AccountInfo;
import org.zaldetia.alertclient.android.misc.settings.BluetoothTagInfo;
import org.zaldetia.alertclient.android.misc.settings.ClientInfo;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.xml.KXmlParser;

/**
 * Holds the wire names of the options document and its decode methods. decodeOptions is the public
 * entry point, and it creates an instance so that it can call the element decoders, which are
 * instance methods.
 */
public class OptionsXMLDecoder {

	/**
	 * Name of the root element: decodeOptions requires the document to open and close with it. The
	 * ATTRIBUTE_ names that follow, down to the mandown group, are read from this root start tag
	 * before any child element is visited.
	 */
	static final String ELEMENT_SETTINGS = "settings";
	static final String ATTRIBUTE_INITIAL_REPORTING = "initial-reporting";
	static final String ATTRIBUTE_CALL_RED_ON_RED_ALERT = "call-red-on-red-alert";
	static final String ATTRIBUTE_CALL_RED_ON_AMBER_EXPIRY = "call-red-on-amber-expiry";
	/**
	 * This root attribute is applied only when present and has no default, so a document without
	 * it keeps the previously stored type.
	 */
	static final String ATTRIBUTE_NOTIFICATION_TYPE = "amber-notify-type";
	static final String ATTRIBUTE_AMBER_REMINDER_TIME = "amber-reminder-time";
	static final String ATTRIBUTE_AMBER_REMINDER_FREQUENCY = "amber-reminder-freq";

	static final String ATTRIBUTE_GPS_PERFORMANCE = "gps-performance";
	static final String ATTRIBUTE_URL_QUERYSTRING = "url-querystring";
	static final String ATTRIBUTE_AUDIO_ON_AMBER = "audio-on-amber";
	static final String ATTRIBUTE_LOW_BATTERY_LEVEL = "low-battery-level";

	static final String ATTRIBUTE_RED_ALERT_PHONE = "red-phone";
	static final String ATTRIBUTE_AMBER_ALERT_PHONE = "amber-phone";

	static final String ATTRIBUTE_PREVENT_SLEEP = "prevent-sleep";
	static final String ATTRIBUTE_WAKEUP_OPTION = "wakeup-option";
	static final String ATTRIBUTE_CONTINUOUS_WAKEUP = "continuous-wakeup";
	static final String ATTRIBUTE_DAILY_WAKEUP = "daily-wakeup";
	static final String ATTRIBUTE_GPS_LIMIT_RESTART = "gps-limit-restart";
	static final String ATTRIBUTE_GPS_RESTART_TIME = "gps-restart-time";
	static final String ATTRIBUTE_GPS_FAILED_RESTART_TIME = "gps-failed-restart-time";
	
	static final String ATTRIBUTE_RED_BUTTON_ENABLED = "red-button";
	static final String ATTRIBUTE_RED_BUTTON_KEYS = "red-button-keys";
	static final String ATTRIBUTE_RED_BUTTON_PRESS_DURATION = "red-button-press-time";
	static final String ATTRIBUTE_RED_BUTTON_PULSE_NOTIF = "red-button-pulse-notif";
	static final String ATTRIBUTE_RED_BUTTON_ALERT_NOTIF = "red-button-alert-notif";
	static final String ATTRIBUTE_RED_BUTTON_DISPLAY_CLIENT = "red-button-display-client";

	static final String ATTRIBUTE_BACKUP_RED_PHONES = "backup-red-phones";
	static final String ATTRIBUTE_RETRY_RED_PHONE = "retry-red-phone";
	static final String ATTRIBUTE_NO_REPORT_RED_CALL_TIME = "no-report-red-call-time";
	static final String ATTRIBUTE_ALLOW_USER_STOP_RED_CALL = "allow-user-stop-red-call";
	static final String ATTRIBUTE_RED_CALL_RETRY_TIMEOUT = "red-call-retry-timeout";
	static final String ATTRIBUTE_STOP_RED_CALL_AFTER_ANSWER = "stop-red-call-after-answer";

	static final String ATTRIBUTE_ALT_LOCATION_FAILOVER_TIME = "alt-location-failover-time";
	static final String ATTRIBUTE_ALT_LOCATION_GPS_RETRY_TIME = "alt-location-gps-retry-time";
	static final String ATTRIBUTE_ENABLE_LOCATION_IF_OFF = "enable-location-if-off";
	static final String ATTRIBUTE_ALLOW_COST_FOR_LOCATION = "allow-cost-for-location";
	static final String ATTRIBUTE_NO_MOVEMENT_DETECTION = "no-movement-detection";
	static final String ATTRIBUTE_NO_MOVEMENT_FIX_FREQ = "no-movement-fix-freq";
	static final String ATTRIBUTE_GPS_RESTART_INTERVAL_AC = "gps-restart-interval-ac";
	static final String ATTRIBUTE_GPS_RESTART_INTERVAL_BB = "gps-restart-interval-bb";
	static final String ATTRIBUTE_PDE_SERVER_IP = "pde-server-ip";
	static final String ATTRIBUTE_PDE_SERVER_PORT = "pde-server-port";
	static final String ATTRIBUTE_VERIZON_PDE_CLIENTID = "verizon-pde-clientid";
	static final String ATTRIBUTE_VERIZON_PDE_PWD = "verizon-pde-pwd";
	static final String ATTRIBUTE_SIRFSTUDIO_CLIENT_KEY = "sirfstudio-client-key";
	static final String ATTRIBUTE_MIN_LOCATION_INTERVAL_GEOLOC = "min-loc-interval-geoloc";
	static final String ATTRIBUTE_MIN_LOCATION_INTERVAL_SIRFSTUDIO = "min-loc-interval-sirfstudio";
	static final String ATTRIBUTE_LOCATION_MODES = "location-modes";
	static final String ATTRIBUTE_ONE_FIX_LOCATION_MODES = "one-fix-location-modes";
	static final String ATTRIBUTE_MOVEMENT_OFFSET = "movement-offset";

	static final String ATTRIBUTE_PRIMARY_URL = "primary-url";
	static final String ATTRIBUTE_BACKUP_URL = "backup-url";
	static final String ATTRIBUTE_SERVER_MSISDN = "server-msisdn";
	static final String ATTRIBUTE_SMS_PORT = "sms-port";
	static final String ATTRIBUTE_PUSH_HOST = "push-host";
	static final String ATTRIBUTE_PUSH_PORT = "push-port";
	static final String ATTRIBUTE_MESSAGE_POLL_FREQ = "msg-poll-freq";
	static final String ATTRIBUTE_PUSH_RETRY_TIME = "push-retry-time";

	static final String ATTRIBUTE_ENABLE_SHAKE_ALERT = "enable-shake-alert";
	static final String ATTRIBUTE_ENABLE_MANDOWN_ALERT = "enable-mandown-alert";
	static final String ATTRIBUTE_ACCELERATION_AXES_SHAKE_ALERT = "acceleration-axes-shake-alert";
	static final String ATTRIBUTE_ACCELERATION_SHAKE_ALERT = "acceleration-shake-alert";
	static final String ATTRIBUTE_ACCELERATION_PERIOD_SHAKE_ALERT = "acceleration-period-shake-alert";
	static final String ATTRIBUTE_RESET_PERIOD_SHAKE_ALERT = "reset-period-shake-alert";
	static final String ATTRIBUTE_USER_DISABLE_SHAKE_ALERT = "user-disable-shake-alert";
	static final String ATTRIBUTE_USER_CALIBRATE_SHAKE_ALERT = "user-calibrate-shake-alert";
	static final String ATTRIBUTE_USER_CONFIGURE_SHAKE_ALERT = "user-configure-shake-alert";
	static final String ATTRIBUTE_ENABLE_SHAKE_ALERT_ON_AMBER = "enable-shake-alert-on-amber";
	static final String ATTRIBUTE_USER_DISABLE_MANDOWN_ALERT = "user-disable-mandown-alert";
	static final String ATTRIBUTE_USER_CALIBRATE_MANDOWN_ALERT = "user-calibrate-mandown-alert";
	static final String ATTRIBUTE_USER_CONFIGURE_MANDOWN_ALERT = "user-configure-mandown-alert";
	static final String ATTRIBUTE_SHAKE_WARNING_NOTIFICATION = "shake-warning-notification";
	static final String ATTRIBUTE_SHAKE_WARNING_PERIOD = "shake-warning-period";
	static final String ATTRIBUTE_ENABLE_MANDOWN_ALERT_ON_AMBER = "enable-mandown-alert-on-amber";
	static final String ATTRIBUTE_ACCELERATION_MANDOWN_ALERT = "acceleration-mandown-alert";
	static final String ATTRIBUTE_ACCELERATION_PERIOD_MANDOWN_ALERT = "acceleration-period-mandown-alert";
	static final String ATTRIBUTE_MANDOWN_WARNING_NOTIFICATION = "mandown-warning-notification";
	static final String ATTRIBUTE_MANDOWN_WARNING_PERIOD = "mandown-warning-period";

	/**
	 * Child element of settings. decodeReportingElement reads its attributes together with the
	 * better-fix ones further down, and it is dispatched whether or not it is written as an empty
	 * tag.
	 */
	static final String ELEMENT_REPORTING = "reporting";
	static final String ATTRIBUTE_MAX_NON_GPS_REPORT_TIME = "max-non-gps-report-time";
	static final String ATTRIBUTE_REPORTING_RETRY_TIME = "rep-retry-time";
	static final String ATTRIBUTE_REPORTING_GPS_CHECK_FREQ = "rep-gps-check-freq";
	static final String ATTRIBUTE_BAR_NON_PREFERRED_URLS = "bar-non-pref-urls";
	static final String ATTRIBUTE_NETWORK_PREFERRED_URLS = "network-pref-url";
	static final String ATTRIBUTE_NETWORK_ADDITIONAL_URLS = "network-add-url";
	static final String ATTRIBUTE_NETWORK_BARRED_URLS = "network-barred-url";
	static final String ATTRIBUTE_REPORTING_FREQ_GPRS = "rep-freq-gprs";
	static final String ATTRIBUTE_REPORTING_FREQ_GPRS_ROAMING = "rep-freq-gprs-roaming";
	static final String ATTRIBUTE_REPORTING_FREQ_SMS = "rep-freq-sms";
	static final String ATTRIBUTE_REPORTING_FREQ_SMS_ROAMING = "rep-freq-sms-roaming";
	static final String ATTRIBUTE_REPORTING_FREQ_WIFI = "rep-freq-wifi";

	/**
	 * Lock-screen child element. The short attribute names below are looked up only on this
	 * element, so its "enabled" does not clash with the notification "enabled" attribute.
	 */
	static final String ELEMENT_LOCK_SCREEN = "lck-scr";
	static final String ATTRIBUTE_LOCK_SCREEN_ENABLED = "enabled";
	static final String ATTRIBUTE_LOCK_SCREEN_ALLOW_EDIT = "allow-edit";
	static final String ATTRIBUTE_LOCK_SCREEN_RED_ENABLED = "red-enabled";
	static final String ATTRIBUTE_LOCK_SCREEN_RED_CLICKS = "red-clicks";
	static final String ATTRIBUTE_LOCK_SCREEN_RED_TIME_PERIOD = "red-time";
	static final String ATTRIBUTE_LOCK_SCREEN_RED_DELAY = "red-delay";
	static final String ATTRIBUTE_LOCK_SCREEN_RED_NOTIFICATION = "red-notif";
	static final String ATTRIBUTE_LOCK_SCREEN_AMBER_ENABLED = "amber-enabled";
	static final String ATTRIBUTE_LOCK_SCREEN_AMBER_CLICKS = "amber-clicks";
	static final String ATTRIBUTE_LOCK_SCREEN_AMBER_TIME_PERIOD = "amber-time";
	static final String ATTRIBUTE_LOCK_SCREEN_AMBER_DELAY = "amber-delay";
	static final String ATTRIBUTE_LOCK_SCREEN_AMBER_NOTIFICATION = "amber-notif";
	static final String ATTRIBUTE_LOCK_SCREEN_DELAY_ENABLED = "delay-enabled";
	static final String ATTRIBUTE_LOCK_SCREEN_DELAY_CLICKS = "delay-clicks";
	static final String ATTRIBUTE_LOCK_SCREEN_DELAY_TIME_PERIOD = "delay-time";
	static final String ATTRIBUTE_LOCK_SCREEN_DELAY_DELAY = "delay-delay";
	static final String ATTRIBUTE_LOCK_SCREEN_DELAY_NOTIFICATION = "delay-notif";
	static final String ATTRIBUTE_LOCK_SCREEN_CANCEL_ENABLED = "cancel-enabled";
	static final String ATTRIBUTE_LOCK_SCREEN_CANCEL_CLICKS = "cancel-clicks";
	static final String ATTRIBUTE_LOCK_SCREEN_CANCEL_TIME_PERIOD = "cancel-time";
	static final String ATTRIBUTE_LOCK_SCREEN_CANCEL_DELAY = "cancel-delay";
	static final String ATTRIBUTE_LOCK_SCREEN_CANCEL_NOTIFICATION = "cancel-notif";

	/**
	 * Read from the reporting element, not the root, and each one gets a fixed default in
	 * decodeReportingElement when absent.
	 */
	static final String ATTRIBUTE_BETTER_FIX_THRESHOLD = "better-fix-threshold";
	static final String ATTRIBUTE_INACCURATE_BETTER_FIX_PERCENT = "inaccurate-better-fix-percent";
	static final String ATTRIBUTE_ACCURATE_BETTER_FIX_PERCENT = "accurate-better-fix-percent";
	static final String ATTRIBUTE_MIN_BETTER_FIX_TIME = "min-better-fix-time";

	/**
	 * Back on the root tag: the failure-control flag is on only for the exact text "true", and the
	 * two times fall back to 180 when absent.
	 */
	static final String ATTRIBUTE_WIFI_FAILURE_CONTROL = "wifi-failure-control";
    static final String ATTRIBUTE_WIFI_FAIL_BUFFER_TIME = "wifi-fail-buffer-time";

    static final String ATTRIBUTE_WIFI_FAIL_PERIOD = "wifi-fail-period";

    /**
     * Root attribute whose whole text is parsed as java.util.Properties by handleDeviceSettings.
     */
    static final String ATTRIBUTE_DEVICE_SETTINGS = "device-settings";

	/**
	 * Help links and support contacts, each stored as an empty string when the attribute is
	 * absent.
	 */
	static final String ATTRIBUTE_VIDEO_TUTORIAL_LINK = "video-tutorial-link";
	static final String ATTRIBUTE_PDF_USER_GUIDE_LINK = "pdf-user-guide-link";
	static final String ATTRIBUTE_SUPPORT_CONTACT_1_NAME = "support-contact-1-name";
	static final String ATTRIBUTE_SUPPORT_CONTACT_1_PHONE = "support-contact-1-phone";
	static final String ATTRIBUTE_SUPPORT_CONTACT_1_EMAIL = "support-contact-1-email";
	static final String ATTRIBUTE_SUPPORT_CONTACT_2_NAME = "support-contact-2-name";
	static final String ATTRIBUTE_SUPPORT_CONTACT_2_PHONE = "support-contact-2-phone";
    static final String ATTRIBUTE_SUPPORT_CONTACT_2_EMAIL = "support-contact-2-email";

    /**
     * Software-update attributes. Each numeric one falls back to a default when it is absent or
     * does not parse.
     */
    static final String ATTRIBUTE_SW_UPDATE_APP_URL = "sw-app-url";
    static final String ATTRIBUTE_SW_UPDATE_LATEST_VERSION = "sw-latest-ver";
    static final String ATTRIBUTE_SW_UPDATE_MANDATORY_BY_DATE = "sw-mandatory-date";
    static final String ATTRIBUTE_SW_UPDATE_NOTIFY_START_TIME = "sw-notify-start-tod";
    static final String ATTRIBUTE_SW_UPDATE_NOTIFY_END_TIME = "sw-notify-end-tod";
    static final String ATTRIBUTE_SW_UPDATE_NOTIFY_USER = "sw-notify-user";
    static final String ATTRIBUTE_SW_UPDATE_SNOOZE_TIME = "sw-snooze-time";
    static final String ATTRIBUTE_SW_UPDATE_USER_IGNORE_VERSION = "sw-user-ignore";
    static final String ATTRIBUTE_SW_UPDATE_IGNORE_PACKAGE = "sw-ignore-package";

    /**
     * Child element whose content decodeNetworkElement skips without reading.
     */
    static final String ELEMENT_NETWORK = "network";

	/**
	 * Container and entry names for per-device accuracy thresholds. The manufacturer and model
	 * attributes narrow down which entry applies to the running device.
	 */
	static final String ELEMENT_ACCURACY_LEVELS = "accuracy-levels";
	static final String ELEMENT_ACCURACY_LEVEL = "accuracy-level";
	static final String ATTRIBUTE_ACCURACY_VERY_GOOD = "accuracy-very-good";
	static final String ATTRIBUTE_ACCURACY_GOOD = "accuracy-good";
	static final String ATTRIBUTE_ACCURACY_POOR = "accuracy-poor";
	static final String ATTRIBUTE_ACCURACY_MANUFACTURER = "accuracy-manufacturer";
	static final String ATTRIBUTE_ACCURACY_MODEL = "accuracy-model";

	/**
	 * Container of user-restriction entries. Each entry gives an index into the restrictions array
	 * and a restricted flag.
	 */
	static final String ELEMENT_USER_RESTRICTIONS = "user-restrictions";
	static final String ELEMENT_USER_RESTRICTION = "user-restriction";
	static final String ATTRIBUTE_RESTRICTION_INDEX = "ur-index";
	static final String ATTRIBUTE_RESTRICTED = "restricted";
	
	/**
	 * Container and entry names for lists of durations. ATTRIBUTE_DURATION is read from every
	 * entry of both the amber list and the delay list.
	 */
	static final String ELEMENT_AMBER_TIMES = "amber-times";
	static final String ELEMENT_AMBER_TIME = "amber-time";
	static final String ATTRIBUTE_DURATION = "duration";

	static final String ELEMENT_DELAY_TIMES = "delay-times";
	static final String ELEMENT_DELAY_TIME = "delay-time";

	/**
	 * The notifications container carries two retry timeouts. Its children each carry either a
	 * time or an enabled attribute.
	 */
	static final String ELEMENT_NOTIFICATIONS = "notifications";
	static final String ATTRIBUTE_NOTIFICATIONS_HTTP_TIMEOUT = "http-timeout";
	static final String ATTRIBUTE_NOTIFICATIONS_SMS_TIMEOUT = "sms-timeout";
	static final String ELEMENT_NOTIFICATION_GPS = "notification-gps";
	static final String ELEMENT_NOTIFICATION_COVERAGE = "notification-net";
	static final String ELEMENT_NOTIFICATION_HTTP = "notification-http";
	static final String ELEMENT_NOTIFICATION_REPORTING = "notification-rep";
    static final String ELEMENT_NOTIFICATION_SOFTWARE = "notification-sw";
	static final String ATTRIBUTE_NOTIFICATION_TIME = "time";
	static final String ATTRIBUTE_NOTIFICATION_ENABLED = "enabled";

	/**
	 * Bluetooth tag attributes, all read from the root settings tag by decodeBluetoothTagSettings.
	 * Each allow-edit flag decides whether the matching values are overwritten after the first
	 * load.
	 */
	static final String ATTRIBUTE_BT_ENABLED = "bt-enabled";
	static final String ATTRIBUTE_BT_ALLOW_EDIT_LOW_BATTERY_LEVEL = "bt-allow-edit-low-battery-level";
	static final String ATTRIBUTE_BT_TAG_LOW_BATTERY_LEVEL = "bt-low-battery-level";
	static final String ATTRIBUTE_BT_ALLOW_EDIT_LOW_BATTERY_NOTIFICATION = "bt-allow-edit-low-battery-notification";
	static final String ATTRIBUTE_BT_LOW_BATTERY_NOTIFICATION = "bt-low-battery-notification";
	static final String ATTRIBUTE_BT_LOW_BATTERY_NOTIFICATION_FREQUENCY = "bt-low-battery-notification-frequency";
	static final String ATTRIBUTE_BT_ALLOW_EDIT_LOST_CONNECTION_TIMEOUT = "bt-allow-edit-lost-connection-timeout";
	static final String ATTRIBUTE_BT_LOST_CONNECTION_TIMEOUT = "bt-lost-connection-timeout";
	static final String ATTRIBUTE_BT_ALLOW_EDIT_LOST_CONNECTION_NOTIFICATION = "bt-allow-edit-lost-connection-notification";
	static final String ATTRIBUTE_BT_LOST_CONNECTION_NOTIFICATION = "bt-lost-connection-notification";
	static final String ATTRIBUTE_BT_LOST_CONNECTION_NOTIFICATION_FREQUENCY = "bt-lost-connection-notification-frequency";
	static final String ATTRIBUTE_BT_PAUSE_NOTIFICATION_TIMES = "bt-pause-notification-times";
	static final String ATTRIBUTE_BT_SCHEDULE = "bt-schedule";
	static final String ATTRIBUTE_BT_ALLOW_EDIT_PAUSE_NOTIFICATION_TIMES = "bt-allow-edit-pause-notification-times";
	static final String ATTRIBUTE_BT_ALLOW_EDIT_SCHEDULE_NOTIFICATIONS = "bt-allow-edit-schedule-notifications";
	static final String ATTRIBUTE_BT_SCHEDULE_NOTIFICATION_FREQUENCY = "bt-schedule-notification-frequency";
	static final String ATTRIBUTE_BT_TAG_ON_OUTSIDE_SCHEDULE_NOTIFICATION = "bt-tag-on-outside-schedule-notification";
	static final String ATTRIBUTE_BT_TAG_OFF_INSIDE_SCHEDULE_NOTIFICATION = "bt-bt-tag-off-inside-schedule-notification";
	static final String ATTRIBUTE_BT_TAG_ON_NOT_AMBER_SCHEDULE_NOTIFICATION = "bt-tag-on-not-amber-schedule-notification";
	static final String ATTRIBUTE_BT_TAG_OFF_AMBER_SCHEDULE_NOTIFICATION = "bt-bt-tag-off-amber-schedule-notification";
	static final String ATTRIBUTE_BT_ALLOW_EDIT_SCHEDULE	 = "bt-allow-edit-schedule";

	String builder;
	String temp;

	/**
	 * Runs the built-in sample decode and prints the stack trace of any exception instead of
	 * letting it escape.
	 */
	public static void main(String[] args) {
		try{
			testReportingDecode();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a small settings document with a few root attributes and an empty reporting element.
	 * Its gps check matrix separates rows with escaped carriage-return and line-feed references,
	 * which decodeOptionMatrix normalises. The document is then decoded.
	 */
	private static void testReportingDecode() throws Exception{
		String str = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<settings amber-phone=\"447700900123\" gps-limit-restart=\"60\" gps-performance=\"0\" gps-restart-time=\"1\">";
			str += "  <reporting rep-gps-check-freq=\"20,181,602&#13;&#10;180,601,901&#13;&#10;600,900,1200&#13;&#10;\" rep-retry-time=\"1440\"/>";
			str +="</settings>";

		decodeOptions(str.getBytes(), null);
	}

	/**
	 * Decodes a whole options document into the listener's Settings and saves it. Because the
	 * method is static synchronized, calls through this class run one at a time. Any parse,
	 * require or number error propagates to the caller. When that happens none of the save calls
	 * at the end run, and the first-load flag is not cleared, although setters already called
	 * before the error are not undone here.
	 */
	public static synchronized void decodeOptions(byte[] response,
			IClientListener clientListener) throws Exception {
		Logger.info("Decoding Options");
		// All decoded values go into this one object, whose account, user, app, network,
		// lock-screen and bluetooth sections are saved at the end.
		Settings settings = clientListener.getSettings();

		KXmlParser parser = new KXmlParser();
        // The bytes are read with the UTF-8 encoding passed here.
        parser.setInput(new ByteArrayInputStream(response), "UTF-8");
		parser.nextTag();
		// nextTag skips the XML declaration and any whitespace up to the first tag. require then
		// throws unless that tag is the settings start tag.
		parser.require(parser.START_TAG, null, ELEMENT_SETTINGS);

		// Holds the name of the child element being dispatched in the loop below.
		String temp;
		String initialReporting, callRedOnRedAlert, callRedOnAmberExpiry, notificationType;
		String amberReminderTime, amberReminderFreq, gpsPerformance, audioOnAmber, redPhone, amberPhone, lowBatteryLevel;

		String  redCallRetryTimeout, stopRedCallAfterAnswer;
		String altLocationFailoverTime, altLocationGpsRetryTime;
		String enableLocationIfOff, allowCostForLocation, gpsRestartIntervalAC, gpsRestartIntervalBB;
		String backupRedPhones, retryRedPhone, noReportRedCallTime;
		String allowUserStopRedCall;
		String urlQuerystring,
		preventSleep, wakeupOption, continuousWakeup, dailyWakeup, gpsLimitRestart, gpsRestartTime,gpsFailedRestartTime;
		String pdeServerIp, pdeServerPort, movementOffset;
		String primaryUrl, backupUrl, serverMsisdn, userConfigureShakeAlert;
        String pushHost, pushPort, msgPollFreq, pushRetryTime;
		String minimumLocationIntervalGeoloc, minimumLocationIntervalSirfstudio, locationModes, oneFixLocationModes;
		String verizonPdeClientId, verizonPdePwd, sirfstudioClientKey;
		String enableShakeAlert, enableMandownAlert, accelerationAxesShakeAlert, accelerationShakeAlert, accelerationPeriodShakeAlert, resetPeriodShakeAlert;
		String userDisableShakeAlert, userCalibrateShakeAlert, enableShakeAlertOnAmber, shakeWarningNotification, shakeWarningPeriod ;
		String userDisableMandownAlert, userCalibrateMandownAlert, userConfigureMandownAlert, enableMandownAlertOnAmber, accelerationMandownAlert, accelerationPeriodMandownAlert, mandownWarningNotification, mandownWarningPeriod;
		String redButton, redButtonKeys, redButtonPressTime, redButtonPulseNotif, redButtonAlertNotif, redButtonDisplayClient;

        String deviceSettings;

        String wifiFailureControl, wifiFailBufferTime, wifiFailPeriod;
        String videoTutorialLink, pdfUserGuideLink;
        String supportContact1Name, supportContact1Phone, supportContact1Email,
            supportContact2Name, supportContact2Phone, supportContact2Email;
        String updateAppUrl, updateLatestVer, updateMandatoryDate, updateNotifyStartTime, updateNotifyEndTime,
            updateNotifyUser, updateSnoozeTime, updateUserIgnore, updateIgnorePackage;

		OptionsXMLDecoder decoder = new OptionsXMLDecoder();

		// These stay null unless the matching list element is decoded. Null later selects the
		// ClientInfo default lists.
		int[] ambers = null, delays = null;
		// One flag per entry of AccountInfo.USER_RESTRICTIONS, all false until a user-restrictions
		// element sets them. Indices 0 to 6 are used below to decide which user settings the
		// server may overwrite after the first load.
		boolean[] restrictions = new boolean[AccountInfo.USER_RESTRICTIONS.length];

		Logger.info("Decoding attributes");
		// Every root attribute has to be read now, while the parser still sits on the settings
		// start tag. Once the child loop advances the parser, getAttributeValue refers to other
		// tags. A missing attribute yields null, which later selects a default.
		initialReporting = parser.getAttributeValue(null, ATTRIBUTE_INITIAL_REPORTING);
		callRedOnRedAlert = parser.getAttributeValue(null, ATTRIBUTE_CALL_RED_ON_RED_ALERT);
		callRedOnAmberExpiry = parser.getAttributeValue(null, ATTRIBUTE_CALL_RED_ON_AMBER_EXPIRY);
		notificationType = parser.getAttributeValue(null, ATTRIBUTE_NOTIFICATION_TYPE);
		amberReminderTime = parser.getAttributeValue(null, ATTRIBUTE_AMBER_REMINDER_TIME);
		amberReminderFreq = parser.getAttributeValue(null, ATTRIBUTE_AMBER_REMINDER_FREQUENCY);
		gpsPerformance = parser.getAttributeValue(null, ATTRIBUTE_GPS_PERFORMANCE);
		audioOnAmber = parser.getAttributeValue(null, ATTRIBUTE_AUDIO_ON_AMBER);
		redPhone = parser.getAttributeValue(null, ATTRIBUTE_RED_ALERT_PHONE);
		amberPhone = parser.getAttributeValue(null, ATTRIBUTE_AMBER_ALERT_PHONE);
		lowBatteryLevel = parser.getAttributeValue(null, ATTRIBUTE_LOW_BATTERY_LEVEL);
		urlQuerystring = parser.getAttributeValue(null, ATTRIBUTE_URL_QUERYSTRING);
		preventSleep = parser.getAttributeValue(null, ATTRIBUTE_PREVENT_SLEEP);
		wakeupOption = parser.getAttributeValue(null, ATTRIBUTE_WAKEUP_OPTION);
		continuousWakeup = parser.getAttributeValue(null, ATTRIBUTE_CONTINUOUS_WAKEUP);
		dailyWakeup = parser.getAttributeValue(null, ATTRIBUTE_DAILY_WAKEUP);
		gpsLimitRestart = parser.getAttributeValue(null, ATTRIBUTE_GPS_LIMIT_RESTART);
		gpsRestartTime = parser.getAttributeValue(null, ATTRIBUTE_GPS_RESTART_TIME);
		gpsFailedRestartTime = parser.getAttributeValue(null, ATTRIBUTE_GPS_FAILED_RESTART_TIME);
		redButton = parser.getAttributeValue(null, ATTRIBUTE_RED_BUTTON_ENABLED);
		redButtonKeys = parser.getAttributeValue(null, ATTRIBUTE_RED_BUTTON_KEYS);
		redButtonPressTime = parser.getAttributeValue(null, ATTRIBUTE_RED_BUTTON_PRESS_DURATION);
		redButtonPulseNotif = parser.getAttributeValue(null, ATTRIBUTE_RED_BUTTON_PULSE_NOTIF);
		redButtonAlertNotif = parser.getAttributeValue(null, ATTRIBUTE_RED_BUTTON_ALERT_NOTIF);
		redButtonDisplayClient = parser.getAttributeValue(null, ATTRIBUTE_RED_BUTTON_DISPLAY_CLIENT);
		backupRedPhones = parser.getAttributeValue(null, ATTRIBUTE_BACKUP_RED_PHONES);
		retryRedPhone = parser.getAttributeValue(null, ATTRIBUTE_RETRY_RED_PHONE);
		noReportRedCallTime = parser.getAttributeValue(null, ATTRIBUTE_NO_REPORT_RED_CALL_TIME);
		allowUserStopRedCall = parser.getAttributeValue(null, ATTRIBUTE_ALLOW_USER_STOP_RED_CALL);

		redCallRetryTimeout = parser.getAttributeValue(null, ATTRIBUTE_RED_CALL_RETRY_TIMEOUT);
		stopRedCallAfterAnswer = parser.getAttributeValue(null, ATTRIBUTE_STOP_RED_CALL_AFTER_ANSWER);

		altLocationFailoverTime = parser.getAttributeValue(null, ATTRIBUTE_ALT_LOCATION_FAILOVER_TIME);
		altLocationGpsRetryTime = parser.getAttributeValue(null, ATTRIBUTE_ALT_LOCATION_GPS_RETRY_TIME);
		enableLocationIfOff = parser.getAttributeValue(null, ATTRIBUTE_ENABLE_LOCATION_IF_OFF);
		allowCostForLocation = parser.getAttributeValue(null, ATTRIBUTE_ALLOW_COST_FOR_LOCATION);
		String noMovementDetection = parser.getAttributeValue(null, ATTRIBUTE_NO_MOVEMENT_DETECTION);
		String noMovementFixFreq = parser.getAttributeValue(null, ATTRIBUTE_NO_MOVEMENT_FIX_FREQ);
		gpsRestartIntervalAC = parser.getAttributeValue(null, ATTRIBUTE_GPS_RESTART_INTERVAL_AC);
		gpsRestartIntervalBB = parser.getAttributeValue(null, ATTRIBUTE_GPS_RESTART_INTERVAL_BB);
		pdeServerIp = parser.getAttributeValue(null, ATTRIBUTE_PDE_SERVER_IP);
		pdeServerPort = parser.getAttributeValue(null, ATTRIBUTE_PDE_SERVER_PORT);
		verizonPdeClientId = parser.getAttributeValue(null, ATTRIBUTE_VERIZON_PDE_CLIENTID);
		verizonPdePwd = parser.getAttributeValue(null, ATTRIBUTE_VERIZON_PDE_PWD);
		sirfstudioClientKey = parser.getAttributeValue(null, ATTRIBUTE_SIRFSTUDIO_CLIENT_KEY);
		minimumLocationIntervalGeoloc = parser.getAttributeValue(null, ATTRIBUTE_MIN_LOCATION_INTERVAL_GEOLOC);
		minimumLocationIntervalSirfstudio = parser.getAttributeValue(null, ATTRIBUTE_MIN_LOCATION_INTERVAL_SIRFSTUDIO);
		locationModes = parser.getAttributeValue(null, ATTRIBUTE_LOCATION_MODES);
		oneFixLocationModes = parser.getAttributeValue(null, ATTRIBUTE_ONE_FIX_LOCATION_MODES);
		movementOffset = parser.getAttributeValue(null, ATTRIBUTE_MOVEMENT_OFFSET);

        primaryUrl = parser.getAttributeValue(null, ATTRIBUTE_PRIMARY_URL);
        backupUrl = parser.getAttributeValue(null, ATTRIBUTE_BACKUP_URL);
		serverMsisdn = parser.getAttributeValue(null, ATTRIBUTE_SERVER_MSISDN);
		parser.getAttributeValue(null, ATTRIBUTE_SMS_PORT);
		pushHost = parser.getAttributeValue(null, ATTRIBUTE_PUSH_HOST);
		pushPort = parser.getAttributeValue(null, ATTRIBUTE_PUSH_PORT);
		msgPollFreq = parser.getAttributeValue(null, ATTRIBUTE_MESSAGE_POLL_FREQ);
		pushRetryTime = parser.getAttributeValue(null, ATTRIBUTE_PUSH_RETRY_TIME);
		enableShakeAlert = parser.getAttributeValue(null, ATTRIBUTE_ENABLE_SHAKE_ALERT);
		enableMandownAlert = parser.getAttributeValue(null, ATTRIBUTE_ENABLE_MANDOWN_ALERT);
		accelerationAxesShakeAlert = parser.getAttributeValue(null, ATTRIBUTE_ACCELERATION_AXES_SHAKE_ALERT);
		accelerationShakeAlert = parser.getAttributeValue(null, ATTRIBUTE_ACCELERATION_SHAKE_ALERT);
		accelerationPeriodShakeAlert = parser.getAttributeValue(null, ATTRIBUTE_ACCELERATION_PERIOD_SHAKE_ALERT);
		resetPeriodShakeAlert = parser.getAttributeValue(null, ATTRIBUTE_RESET_PERIOD_SHAKE_ALERT);
		userDisableShakeAlert = parser.getAttributeValue(null, ATTRIBUTE_USER_DISABLE_SHAKE_ALERT);
		userCalibrateShakeAlert = parser.getAttributeValue(null, ATTRIBUTE_USER_CALIBRATE_SHAKE_ALERT);
		userConfigureShakeAlert = parser.getAttributeValue(null, ATTRIBUTE_USER_CONFIGURE_SHAKE_ALERT);
		enableShakeAlertOnAmber = parser.getAttributeValue(null, ATTRIBUTE_ENABLE_SHAKE_ALERT_ON_AMBER);
		shakeWarningNotification = parser.getAttributeValue(null, ATTRIBUTE_SHAKE_WARNING_NOTIFICATION);
		shakeWarningPeriod = parser.getAttributeValue(null, ATTRIBUTE_SHAKE_WARNING_PERIOD);
		accelerationMandownAlert = parser.getAttributeValue(null, ATTRIBUTE_ACCELERATION_MANDOWN_ALERT);
		accelerationPeriodMandownAlert = parser.getAttributeValue(null, ATTRIBUTE_ACCELERATION_PERIOD_MANDOWN_ALERT);
		userDisableMandownAlert = parser.getAttributeValue(null, ATTRIBUTE_USER_DISABLE_MANDOWN_ALERT);
		userCalibrateMandownAlert = parser.getAttributeValue(null, ATTRIBUTE_USER_CALIBRATE_MANDOWN_ALERT);
		userConfigureMandownAlert = parser.getAttributeValue(null, ATTRIBUTE_USER_CONFIGURE_MANDOWN_ALERT);
		enableMandownAlertOnAmber = parser.getAttributeValue(null, ATTRIBUTE_ENABLE_MANDOWN_ALERT_ON_AMBER);
		mandownWarningNotification = parser.getAttributeValue(null, ATTRIBUTE_MANDOWN_WARNING_NOTIFICATION);
		mandownWarningPeriod = parser.getAttributeValue(null, ATTRIBUTE_MANDOWN_WARNING_PERIOD);


        deviceSettings = parser.getAttributeValue(null, ATTRIBUTE_DEVICE_SETTINGS);
        // The device-settings value is applied straight away. When it is absent, the account
        // properties are left as they were.
        handleDeviceSettings(deviceSettings, settings);


		videoTutorialLink = parser.getAttributeValue(null, ATTRIBUTE_VIDEO_TUTORIAL_LINK);
		pdfUserGuideLink = parser.getAttributeValue(null, ATTRIBUTE_PDF_USER_GUIDE_LINK);
		supportContact1Name = parser.getAttributeValue(null, ATTRIBUTE_SUPPORT_CONTACT_1_NAME);
		supportContact1Phone = parser.getAttributeValue(null, ATTRIBUTE_SUPPORT_CONTACT_1_PHONE);
		supportContact1Email = parser.getAttributeValue(null, ATTRIBUTE_SUPPORT_CONTACT_1_EMAIL);
		supportContact2Name = parser.getAttributeValue(null, ATTRIBUTE_SUPPORT_CONTACT_2_NAME);
    	supportContact2Phone = parser.getAttributeValue(null, ATTRIBUTE_SUPPORT_CONTACT_2_PHONE);
    	supportContact2Email = parser.getAttributeValue(null, ATTRIBUTE_SUPPORT_CONTACT_2_EMAIL);

        // Absent help and support fields are stored as empty strings, never as null.
        settings.accountInfo.setVideoTutorialLink(videoTutorialLink == null ? "" : videoTutorialLink);
        settings.accountInfo.setPdfUserGuideLink(pdfUserGuideLink == null ? "" : pdfUserGuideLink);
        settings.accountInfo.setSupportContact1Name(supportContact1Name == null ? "" : supportContact1Name);
        settings.accountInfo.setSupportContact1Email(supportContact1Email == null ? "" : supportContact1Email);
        settings.accountInfo.setSupportContact1Phone(supportContact1Phone == null ? "" : supportContact1Phone);
        settings.accountInfo.setSupportContact2Name(supportContact2Name == null ? "" : supportContact2Name);
        settings.accountInfo.setSupportContact2Email(supportContact2Email == null ? "" : supportContact2Email);
        settings.accountInfo.setSupportContact2Phone(supportContact2Phone == null ? "" : supportContact2Phone);

        updateAppUrl = parser.getAttributeValue(null, ATTRIBUTE_SW_UPDATE_APP_URL);
        updateIgnorePackage = parser.getAttributeValue(null, ATTRIBUTE_SW_UPDATE_IGNORE_PACKAGE);
        updateLatestVer = parser.getAttributeValue(null, ATTRIBUTE_SW_UPDATE_LATEST_VERSION);
        updateMandatoryDate = parser.getAttributeValue(null, ATTRIBUTE_SW_UPDATE_MANDATORY_BY_DATE);
        updateNotifyStartTime = parser.getAttributeValue(null, ATTRIBUTE_SW_UPDATE_NOTIFY_START_TIME);
        updateNotifyEndTime = parser.getAttributeValue(null, ATTRIBUTE_SW_UPDATE_NOTIFY_END_TIME);
        updateNotifyUser = parser.getAttributeValue(null, ATTRIBUTE_SW_UPDATE_NOTIFY_USER);
        updateSnoozeTime = parser.getAttributeValue(null, ATTRIBUTE_SW_UPDATE_SNOOZE_TIME);
        updateUserIgnore = parser.getAttributeValue(null, ATTRIBUTE_SW_UPDATE_USER_IGNORE_VERSION);

        settings.accountInfo.setSwUpdateAppURL(updateAppUrl == null ? "" : updateAppUrl);
        // A missing ignore-package value is replaced by a fixed default pattern string, not by an
        // empty one.
        settings.accountInfo.setSwUpdateIgnoreForInstallPackage(updateIgnorePackage == null ? "com\\.android\\.vending;com\\..*\\.android\\..*" : updateIgnorePackage);
        settings.accountInfo.setSwUpdateLatestVersion(updateLatestVer == null ? "" : updateLatestVer);
        try {
            // Long.parseLong throws NumberFormatException for null as well as for malformed text,
            // so a missing date and a bad date both store 0.
            settings.accountInfo.setSwUpdateMandatoryByDate(Long.parseLong(updateMandatoryDate));
        }catch(Exception ex){
            settings.accountInfo.setSwUpdateMandatoryByDate(0L);
        }
        try {
            // Start and end times count minutes after midnight, as the fallback arithmetic shows:
            // 9 * 60 = 540 for 09:00 and 17 * 60 + 30 = 1050 for 17:30.
            settings.accountInfo.setSwUpdateNotifyStartTimeOfDay(Integer.parseInt(updateNotifyStartTime));
        }catch(Exception ex){
            settings.accountInfo.setSwUpdateNotifyStartTimeOfDay(9 * 60);    // 09:00
        }
        try {
        settings.accountInfo.setSwUpdateNotifyEndTimeOfDay(Integer.parseInt(updateNotifyEndTime));
        }catch(Exception  ex){
            settings.accountInfo.setSwUpdateNotifyEndTimeOfDay((17 * 60) + 30);     // 17:30
        }
        try {
        // Boolean.parseBoolean does not throw. It returns true only for "true" in any letter case,
        // so null or any other text stores false.
        settings.accountInfo.setSwUpdateNotifyUser(Boolean.parseBoolean(updateNotifyUser));
        }catch(Exception ex){
            settings.accountInfo.setSwUpdateNotifyUser(false);
        }
        try {
            // The snooze time falls back to 24 * 60 = 1440 when the attribute is absent or not an
            // integer.
            settings.accountInfo.setSwUpdateSnoozeTime(Integer.parseInt(updateSnoozeTime));
        }catch(Exception ex){
            settings.accountInfo.setSwUpdateSnoozeTime(24 * 60);
        }
        try {
        // As above, any value other than "true" in some letter case, including an absent one,
        // stores false here.
        settings.accountInfo.setSwUpdateUserIgnoreVersion(Boolean.parseBoolean(updateUserIgnore));
        }catch(Exception ex){
            settings.accountInfo.setSwUpdateUserIgnoreVersion(true);
        }

        wifiFailureControl = parser.getAttributeValue(null, ATTRIBUTE_WIFI_FAILURE_CONTROL);
        wifiFailBufferTime = parser.getAttributeValue(null, ATTRIBUTE_WIFI_FAIL_BUFFER_TIME);
        wifiFailPeriod = parser.getAttributeValue(null, ATTRIBUTE_WIFI_FAIL_PERIOD);

        if(wifiFailureControl != null){
            // Only the exact lower-case text "true" turns the flag on, so "TRUE" or "1" store
            // false. Every "true".equals test below follows the same rule.
            settings.userInfo.setWifiFailureControl("true".equals(wifiFailureControl));
        }else{
            settings.userInfo.setWifiFailureControl(false);
        }

        if(wifiFailBufferTime != null){
            // Integer.parseInt throws on malformed text here with no fallback, ending the decode
            // before anything is saved. The same holds for every parseInt below that has no try
            // block.
            settings.userInfo.setWifiFailBufferTime(Integer.parseInt(wifiFailBufferTime));
        }else{
            settings.userInfo.setWifiFailBufferTime(180);
        }

        if(wifiFailPeriod != null){
            settings.userInfo.setWifiFailPeriod(Integer.parseInt(wifiFailPeriod));
        }else{
            settings.userInfo.setWifiFailPeriod(180);
        }

        // The bluetooth attributes also live on the root tag, so this call has to run before the
        // child loop moves the parser.
        decodeBluetoothTagSettings(parser, settings);

		// defaults for notification settings
		settings.accountInfo.setNotifyHTTPRetryTimeout(86400);
		// These defaults are set before the child loop on purpose. decodeNotificationsElement
		// overwrites only the values whose attributes or children it finds, so the rest keep the
		// values set here.
		settings.accountInfo.setNotifySMSRetryTimeout(0);
		settings.accountInfo.setNotifyGpsAvailability(0);
		settings.accountInfo.setNotifyNetworkCoverage(0);
		settings.accountInfo.setNotifyHttpFailures(0);
		settings.accountInfo.setNotifyReportingModified(true);
		settings.accountInfo.setNotifySwStatus(true);

		// defaults for accuracy levels
		settings.accountInfo.setAccuracyLevel(0, 0.0);
		// The levels are zeroed before the loop so that, when no accuracy-level entry matches this
		// device, all three end up 0.0 instead of keeping older values.
		settings.accountInfo.setAccuracyLevel(1, 0.0);
		settings.accountInfo.setAccuracyLevel(2, 0.0);

		// read all sub-elements
		while (parser.nextTag() != parser.END_TAG) {
			// nextTag stops only on start or end tags and skips whitespace, throwing if it meets
			// other text. The loop ends on the settings end tag because every branch leaves the
			// parser on the end tag of the child it handled.
			temp = parser.getName();
			Logger.info("Decoding '" + temp + "'"+(parser.isEmptyElementTag()?" [empty]":""));

			// List-style elements are dispatched only when they are not written as a self-closing
			// tag. A self-closing one falls through to the empty-element branch, and its defaults
			// then apply.
			if (!parser.isEmptyElementTag() && temp.equals(ELEMENT_USER_RESTRICTIONS)) {
				decoder.decodeRestrictionsElement(parser, restrictions);

			} else if (!parser.isEmptyElementTag() && temp.equals(ELEMENT_AMBER_TIMES)) {
				ambers = decoder.decodeTimesElement(parser, ELEMENT_AMBER_TIME);

			} else if (!parser.isEmptyElementTag() && temp.equals(ELEMENT_DELAY_TIMES)) {
				delays = decoder.decodeTimesElement(parser, ELEMENT_DELAY_TIME);

			} else if (!parser.isEmptyElementTag() && temp.equals(ELEMENT_NOTIFICATIONS)) {
				decoder.decodeNotificationsElement(parser, settings);

			} else if (!parser.isEmptyElementTag() && temp.equals(ELEMENT_ACCURACY_LEVELS)) {
				decoder.decodeAccuracyLevelsElement(parser, settings);

			} else if (!parser.isEmptyElementTag() && temp.equals(ELEMENT_NETWORK)) {
				decoder.decodeNetworkElement(parser, settings);

			} else if (temp.equals(ELEMENT_REPORTING)) {
				decoder.decodeReportingElement(parser, settings);

			} else if (temp.equals(ELEMENT_LOCK_SCREEN)) {
				decoder.decodeLockScreenElement(parser, settings);

			} else if (parser.isEmptyElementTag()) {
				// For any other empty element, next() moves from its start tag to the matching end
				// tag, and the loop's nextTag then steps past it.
				parser.next();

			} else {
				// encountered an unrecognized element
				while (parser.nextTag() != parser.END_TAG || !temp.equals(parser.getName()))
					{}
			}
		}

		// The enable and user-permission flags are overwritten on every decode. Their defaults
		// differ: a missing user-calibrate, user-configure or user-disable value gives true, but a
		// missing enable value gives false.
		settings.userInfo.setShakeAlertEnabled(enableShakeAlert != null ? "true".equals(enableShakeAlert) : false);
		settings.userInfo.setMandownAlertEnabled(enableMandownAlert != null ? "true".equals(enableMandownAlert) : false);
		settings.userInfo.setAccelerationAxesShakeAlert(accelerationAxesShakeAlert != null ? accelerationAxesShakeAlert : "xyz");
		settings.userInfo.setResetPeriodShakeAlert(resetPeriodShakeAlert != null ? Integer.parseInt(resetPeriodShakeAlert) : 400);
		settings.userInfo.setUserCalibrateShakeAlert(userCalibrateShakeAlert != null ? "true".equals(userCalibrateShakeAlert) : true);
		settings.userInfo.setUserConfigureShakeAlert(userConfigureShakeAlert != null ? "true".equals(userConfigureShakeAlert) : true);
		settings.userInfo.setUserCalibrateMandownAlert(userCalibrateMandownAlert != null ? "true".equals(userCalibrateMandownAlert) : true);
		settings.userInfo.setUserConfigureMandownAlert(userConfigureMandownAlert != null ? "true".equals(userConfigureMandownAlert) : true);
		settings.userInfo.setUserDisableShakeAlert(userDisableShakeAlert != null ? "true".equals(userDisableShakeAlert) : true);
		settings.userInfo.setEnableShakeAlertOnAmber(enableShakeAlertOnAmber != null ? "true".equals(enableShakeAlertOnAmber) : false);
		settings.userInfo.setUserDisableMandownAlert(userDisableMandownAlert != null ? "true".equals(userDisableMandownAlert) : true);
		settings.userInfo.setEnableMandownAlertOnAmber(enableMandownAlertOnAmber != null ? "true".equals(enableMandownAlertOnAmber) : false);

		// The shake thresholds come from the server only on the first load, when restriction 5 is
		// set, or when the user may not configure shake alerts. The configure flag was written
		// just above, so this test sees the value from this document. In every other case the
		// user's own values stay.
		if (settings.appInfo.isFirstOptionsLoad() || restrictions[5] || !settings.userInfo.getUserConfigureShakeAlert()) {
			settings.userInfo.setAccelerationShakeAlert(accelerationShakeAlert != null ? Float.parseFloat(accelerationShakeAlert) : 19.0F);
			settings.userInfo.setAccelerationPeriodShakeAlert(accelerationPeriodShakeAlert != null ? Integer.parseInt(accelerationPeriodShakeAlert) : 1500);
			settings.userInfo.setShakeWarningNotification(shakeWarningNotification != null ? Integer.parseInt(shakeWarningNotification) : 1);
			settings.userInfo.setShakeWarningPeriod(shakeWarningPeriod != null ? Integer.parseInt(shakeWarningPeriod) : 10);
		}
		// The mandown thresholds follow the same rule, gated by restriction 6 and the mandown
		// configure flag written above.
		if (settings.appInfo.isFirstOptionsLoad() || restrictions[6] || !settings.userInfo.getUserConfigureMandownAlert()) {
			settings.userInfo.setAccelerationMandownAlert(accelerationMandownAlert != null ? Float.parseFloat(accelerationMandownAlert) : 1.0F);
			settings.userInfo.setAccelerationPeriodMandownAlert(accelerationPeriodMandownAlert != null ? Integer.parseInt(accelerationPeriodMandownAlert) : 30000);
			settings.userInfo.setMandownWarningNotification(mandownWarningNotification != null ? Integer.parseInt(mandownWarningNotification) : 0);
			settings.userInfo.setMandownWarningPeriod(mandownWarningPeriod != null ? Integer.parseInt(mandownWarningPeriod) : 30);
		}

		// defaults for server parameters
		if (primaryUrl != null){
			// Missing server path and SMS number fall back to built-in defaults, so these are
			// always set to a non-null value.
			settings.accountInfo.setServerPath(primaryUrl);
		}else{
			settings.accountInfo.setServerPath("https://alerts.example/callback/dweb2");
        }

        if (backupUrl != null){
            settings.accountInfo.setBackupServerPath(backupUrl);
        }else{
            settings.accountInfo.setBackupServerPath(AccountInfo.DEFAULT_BACKUP_SERVER_PATH);
        }

		if (serverMsisdn != null){
			settings.accountInfo.setServerMSISDN(serverMsisdn);
		}else{
			settings.accountInfo.setServerMSISDN("447700900456");
        }

		// Unlike the other numeric settings, the push values are stored as null when absent, so
		// readers must handle a missing host, port, poll frequency or retry time. A value that is
		// present but malformed still throws.
		settings.accountInfo.setPushServerHost(pushHost);
		settings.accountInfo.setPushServerPort(pushPort != null ? Integer.valueOf(Integer.parseInt(pushPort)) : null);
		settings.accountInfo.setMessagePollFreq(msgPollFreq != null ? Integer.valueOf(Integer.parseInt(msgPollFreq)) : null);
		settings.accountInfo.setPushRetryTime(pushRetryTime != null ? Integer.valueOf(Integer.parseInt(pushRetryTime)) : null);

		if (minimumLocationIntervalGeoloc != null){
			// Both minimum location intervals default to 120 when absent.
			settings.accountInfo.setMinimumLocationIntervalGeoLocation(Integer.parseInt(minimumLocationIntervalGeoloc));
		}else{
			settings.accountInfo.setMinimumLocationIntervalGeoLocation(120);
        }

		if (minimumLocationIntervalSirfstudio != null){
			settings.accountInfo.setMinimumLocationIntervalSiRFstudio(Integer.parseInt(minimumLocationIntervalSirfstudio));
		}else{
			settings.accountInfo.setMinimumLocationIntervalSiRFstudio(120);
        }

		if (enableLocationIfOff != null){
			// The two location permission flags default to true when absent.
			settings.accountInfo.setEnableLocationIfOff("true".equals(enableLocationIfOff));
		}else{
			settings.accountInfo.setEnableLocationIfOff(true);
        }

		if (allowCostForLocation != null){
			settings.accountInfo.setAllowCostForLocation("true".equals(allowCostForLocation));
		}else{
			settings.accountInfo.setAllowCostForLocation(true);
        }

		if (noMovementDetection != null){
            settings.accountInfo.setNoMovementDetection("true".equals(noMovementDetection));
        }else{
            settings.accountInfo.setNoMovementDetection(false);
        }

		if (altLocationFailoverTime != null){
			settings.accountInfo.setAltLocationFailoverTime(Integer.parseInt(altLocationFailoverTime));
		}else{
			settings.accountInfo.setAltLocationFailoverTime(600);
        }

		if (altLocationGpsRetryTime != null){
			settings.accountInfo.setAltLocationGPSRetryTime(Integer.parseInt(altLocationGpsRetryTime));
		}else{
			settings.accountInfo.setAltLocationGPSRetryTime(300);
        }

		if (noMovementFixFreq != null){
            settings.accountInfo.setNoMovementFixFreq(Integer.parseInt(noMovementFixFreq));
        }else{
            settings.accountInfo.setNoMovementFixFreq(60);
        }

		if (gpsRestartIntervalAC != null){
			settings.accountInfo.setGpsRestartIntervalAC(Integer.parseInt(gpsRestartIntervalAC));
		}else{
			settings.accountInfo.setGpsRestartIntervalAC(15);
        }

		if (gpsRestartIntervalBB != null){
			settings.accountInfo.setGpsRestartIntervalBB(Integer.parseInt(gpsRestartIntervalBB));
		}else{
			settings.accountInfo.setGpsRestartIntervalBB(5);
        }

		if (pdeServerPort != null){
			// Each of these is reset to 0 or null when its attribute is absent, so an earlier
			// server value is cleared rather than kept.
			settings.accountInfo.setPdeServerPort(Integer.parseInt(pdeServerPort));
		}else{
			settings.accountInfo.setPdeServerPort(0);
        }

		if (pdeServerIp != null){
			settings.accountInfo.setPdeServerIP(pdeServerIp);
		}else{
			settings.accountInfo.setPdeServerIP(null);
        }

		if (verizonPdeClientId != null){
			settings.accountInfo.setVerizonPdeClientID(verizonPdeClientId);
		}else{
			settings.accountInfo.setVerizonPdeClientID(null);
        }

		if (verizonPdePwd != null){
			settings.accountInfo.setVerizonPdePwd(verizonPdePwd);
		}else{
			settings.accountInfo.setVerizonPdePwd(null);
        }

		if (sirfstudioClientKey != null){
			settings.accountInfo.setSiRFstudioClientKey(sirfstudioClientKey);
		}else{
			settings.accountInfo.setSiRFstudioClientKey(null);
        }

		if (locationModes != null){
			// Present mode lists are converted by GeneralUtils.csvToIntArray. An absent list
			// stores null, not an empty array.
			settings.accountInfo.setLocationModes(GeneralUtils.csvToIntArray(locationModes));
		}else{
			settings.accountInfo.setLocationModes(null);
        }

		if (oneFixLocationModes != null){
			settings.accountInfo.setOneFixLocationModes(GeneralUtils.csvToIntArray(oneFixLocationModes));
		}else{
			settings.accountInfo.setOneFixLocationModes(null);
        }

		if (movementOffset != null){
			settings.accountInfo.setMovementOffset(Integer.parseInt(movementOffset));
		}else{
			settings.accountInfo.setMovementOffset(25);
        }

		if (backupRedPhones != null){
			// Backup numbers are converted by GeneralUtils.csvToStringArray, and an absent
			// attribute stores null.
			settings.accountInfo.setBackupRedAlertPhoneNos(GeneralUtils.csvToStringArray(backupRedPhones));
		}else{
			settings.accountInfo.setBackupRedAlertPhoneNos(null);
        }

		if (retryRedPhone != null){
            settings.accountInfo.setRetryRedPhoneWhileRed("true".equals(retryRedPhone));
        }else{
            settings.accountInfo.setRetryRedPhoneWhileRed(true);
        }

		if (noReportRedCallTime != null){
			settings.accountInfo.setNoReportRedCallTime(Integer.parseInt(noReportRedCallTime));
		}else{
			settings.accountInfo.setNoReportRedCallTime(60);
        }

		if (allowUserStopRedCall != null){
			settings.accountInfo.setAllowUserToStopRedCall("true".equals(allowUserStopRedCall));
		}else{
			settings.accountInfo.setAllowUserToStopRedCall(true);
        }

		if (redCallRetryTimeout != null){
			settings.accountInfo.setRedCallRetryTimeout(Integer.parseInt(redCallRetryTimeout));
		}else{
			settings.accountInfo.setRedCallRetryTimeout(60);
        }

		if (stopRedCallAfterAnswer != null){
			settings.accountInfo.setStopRedCallRetriesOnAnswer("true".equals(stopRedCallAfterAnswer));
		}else{
			settings.accountInfo.setStopRedCallRetriesOnAnswer(true);
        }

		if (redButton != null){
			settings.accountInfo.setRedButtonEnabled("true".equals(redButton));
		}else{
			settings.accountInfo.setRedButtonEnabled(false);
        }

		if (redButtonKeys != null){
			// Without the attribute the account gets AccountInfo.DEFAULT_RED_BUTTON_KEYS rather
			// than null.
			settings.accountInfo.setRedButtonKeys(GeneralUtils.csvToIntArray(redButtonKeys));
		}else{
			settings.accountInfo.setRedButtonKeys(AccountInfo.DEFAULT_RED_BUTTON_KEYS);
        }

		if (redButtonPulseNotif != null){
			settings.accountInfo.setRedButtonPulseNotif(Integer.parseInt(redButtonPulseNotif));
		}else{
			settings.accountInfo.setRedButtonPulseNotif(1);
        }

		if (redButtonAlertNotif != null){
			settings.accountInfo.setRedButtonAlertNotif(Integer.parseInt(redButtonAlertNotif));
		}else{
			settings.accountInfo.setRedButtonAlertNotif(0);
        }

		if (redButtonPressTime != null){
			settings.accountInfo.setRedButtonPressDuration(Integer.parseInt(redButtonPressTime));
		}else{
			settings.accountInfo.setRedButtonPressDuration(3);
        }

		if (redButtonDisplayClient != null){
			settings.accountInfo.setRedButtonDisplayClient("true".equals(redButtonDisplayClient));
		}else{
			settings.accountInfo.setRedButtonDisplayClient(false);
        }

		if (preventSleep != null) {
			settings.accountInfo.setPreventSleep("true".equals(preventSleep));
		}else{
			settings.accountInfo.setPreventSleep(false);
        }

		if (wakeupOption != null){
			settings.accountInfo.setWakeupOption(Integer.parseInt(wakeupOption));
		}else{
			settings.accountInfo.setWakeupOption(0);
        }

		if (continuousWakeup != null){
			settings.accountInfo.setContinuousWakeup(Integer.parseInt(continuousWakeup));
		}else{
			settings.accountInfo.setContinuousWakeup(60);
        }

		if (dailyWakeup != null){
			settings.accountInfo.setDailyWakeup(Integer.parseInt(dailyWakeup));
		}else{
			settings.accountInfo.setDailyWakeup(540);
        }

		if (gpsLimitRestart != null){
			settings.accountInfo.setGpsLimitRestart(Integer.parseInt(gpsLimitRestart));
		}else{
			settings.accountInfo.setGpsLimitRestart(0);
        }

		if (gpsRestartTime != null){
			settings.accountInfo.setGpsRestartTime(Integer.parseInt(gpsRestartTime));
		}else{
			settings.accountInfo.setGpsRestartTime(3);
        }

		if (gpsFailedRestartTime != null){
			settings.accountInfo.setGpsFailedRestartTime(Integer.parseInt(gpsFailedRestartTime));
		}else{
			settings.accountInfo.setGpsFailedRestartTime(0);
        }

		if (lowBatteryLevel != null) {
			settings.accountInfo.setLowBatteryLevel(Integer.parseInt(lowBatteryLevel));
		}else{
			settings.accountInfo.setLowBatteryLevel(20);
        }

		if (notificationType != null) {
			// Unlike its neighbours this value has no default: a missing attribute keeps the amber
			// expiry notification type stored before.
			settings.userInfo.setAmberExpiryNotificationType(Integer.parseInt(notificationType));
		}

		if (redPhone != null){
			// Alert numbers become empty strings, not null, when absent.
			settings.userInfo.setRedAlertNo(redPhone);
		}else{
			settings.userInfo.setRedAlertNo("");
        }

		if (amberPhone != null){
			settings.userInfo.setAmberAlertNo(amberPhone);
		}else{
			settings.userInfo.setAmberAlertNo("");
        }

		if (urlQuerystring != null){
			settings.accountInfo.setUrlQueryString(urlQuerystring);
		}else{
			settings.accountInfo.setUrlQueryString("");
        }

		// set values only if user restriction by server
		if (settings.appInfo.isFirstOptionsLoad() || restrictions[2]) {
			// Restriction 2 gates the amber audio setting. On a later load without that
			// restriction, the user's choice is kept even if the document sends a value.
			if (audioOnAmber != null) {
				settings.userInfo.setRecordAmberAudio(Integer
						.parseInt(audioOnAmber));
			}else{
				settings.userInfo.setRecordAmberAudio(0);
            }
		}

		// gpsPerformance
		if (settings.appInfo.isFirstOptionsLoad() || restrictions[0]) {
			// Restriction 0 gates GPS performance. The log line appends the raw value in quotes
			// only when it is present.
			Logger.info("Setting GPS performance"+(gpsPerformance!=null?(" '"+gpsPerformance+"'"):""));
			if (gpsPerformance != null) {
				settings.userInfo.setGPSPerformance(Integer.parseInt(gpsPerformance));
			}else{
				settings.userInfo.setGPSPerformance(1);
            }
		}

		// callRedOnRedAlert
		// callRedOnAmberExpiry
		if (settings.appInfo.isFirstOptionsLoad() || restrictions[4]) {
			// Restriction 4 covers both red-call flags together, and each defaults to true when
			// absent.
			if (callRedOnRedAlert != null) {
				settings.userInfo.setCallRedAlertOnRedAlert("true".equals(callRedOnRedAlert));
			}else{
				settings.userInfo.setCallRedAlertOnRedAlert(true);
            }

			if (callRedOnAmberExpiry != null) {
				settings.userInfo.setCallRedAlertOnAmberExpiry("true".equals(callRedOnAmberExpiry));
			}else{
				settings.userInfo.setCallRedAlertOnAmberExpiry(true);
            }
		}

		// initialReporting
		if (settings.appInfo.isFirstOptionsLoad() || restrictions[1]) {
			// Restriction 1 gates automatic reporting, which defaults to on.
			if (initialReporting != null) {
				settings.userInfo.setAutoReport("true".equals(initialReporting));
			}else{
				settings.userInfo.setAutoReport(true);
            }
		}

		// setting amber times
		if (settings.appInfo.isFirstOptionsLoad() || restrictions[3]) {
			// Restriction 3 gates the whole amber group: amber times, delay times, reminder time
			// and reminder frequency. A non-null ambers or delays array replaces the default even
			// when it has no entries.
			if (ambers != null) {
				settings.userInfo.setAmberTimes(ambers);
			}else{
				settings.userInfo.setAmberTimes(ClientInfo.DEFAULT_SETTING_AMBER_TIMES);
            }

			// setting delay times
			if (delays != null) {
				settings.userInfo.setDelayTimes(delays);
			}else{
				settings.userInfo.setDelayTimes(ClientInfo.DEFAULT_SETTING_DELAY_TIMES);
            }

			// setting amberReminderTime
			if (amberReminderTime != null) {
				settings.userInfo.setAmberExpiryReminderTime(Integer.parseInt(amberReminderTime));
			}else{
				settings.userInfo.setAmberExpiryReminderTime(5);
            }

			// setting amberReminderFreq
			if (amberReminderFreq != null) {
				settings.userInfo.setAmberExpiryNotificationFrequency(Integer.parseInt(amberReminderFreq));
			}else{
				settings.userInfo.setAmberExpiryNotificationFrequency(60);
            }
		}

		// set restrictions
		for (int i = 0; i < restrictions.length; i++) {
			// Every flag is written, false ones included, so a restriction left out of this
			// document is cleared on the account rather than kept.
			settings.accountInfo.setUserRestriction(i, restrictions[i]);
		}

        Logger.info("Finalising Options Decoding");
		// The child loop must have stopped on the settings end tag. After it only the end of the
		// document may follow, otherwise require throws and nothing is saved.
		parser.require(parser.END_TAG, null, ELEMENT_SETTINGS);
		parser.next();
		parser.require(parser.END_DOCUMENT, null, null);

		// The flag is cleared only after the document has passed the checks above. A failed decode
		// therefore leaves it set, and the next decode again applies server values to every gated
		// setting.
		settings.appInfo.setIsFirstOptionsLoad(false);

		// save options and quit
		settings.accountInfo.save();
		// appInfo is saved along with the other sections so that the cleared first-load flag is
		// stored too.
		settings.appInfo.save();
		settings.networkInfo.save();
		settings.userInfo.save();
		settings.lockScreenInfo.save();
		settings.bluetoothInfo.save();
	}

    /**
     * Parses the device-settings text with Properties.load, which reads key=value or key:value
     * lines, and hands the whole Properties object to the account. Null input returns at once. Any
     * exception from loading or from the setter is caught and dropped, so in that case the account
     * properties are not replaced.
     */
    private static void handleDeviceSettings(String deviceSettingsString, Settings settings){
        if(deviceSettingsString == null){
            return;
        }

        try {
            Properties deviceSettings = new Properties();
            deviceSettings.load(new StringReader(deviceSettingsString));
            settings.accountInfo.setProperties(deviceSettings);
        }catch(Exception ex){
        }
    }

	/**
	 * Reads the bt- attributes from the root settings tag, so the parser must still be on it. Each
	 * allow-edit flag is stored first and then read back to decide whether its values are
	 * overwritten: always on the first load, later only when editing is not allowed.
	 * Integer.parseInt throws for a null or malformed value, so each catch block supplies the
	 * default in both cases.
	 */
	private static void decodeBluetoothTagSettings(KXmlParser parser, Settings settings) throws Exception {
		String btEnabled = parser.getAttributeValue(null, ATTRIBUTE_BT_ENABLED);
		String btAllowEditLowBatteryLevel = parser.getAttributeValue(null, ATTRIBUTE_BT_ALLOW_EDIT_LOW_BATTERY_LEVEL);
		String btTagLowBatteryLevel = parser.getAttributeValue(null, ATTRIBUTE_BT_TAG_LOW_BATTERY_LEVEL);
		String btAllowEditLowBatteryNotification = parser.getAttributeValue(null, ATTRIBUTE_BT_ALLOW_EDIT_LOW_BATTERY_NOTIFICATION);
		String btLowBatteryNotification = parser.getAttributeValue(null, ATTRIBUTE_BT_LOW_BATTERY_NOTIFICATION);
		String btLowBatteryNotificationFrequency = parser.getAttributeValue(null, ATTRIBUTE_BT_LOW_BATTERY_NOTIFICATION_FREQUENCY);
		String btAllowEditLostConnectionTimeout = parser.getAttributeValue(null, ATTRIBUTE_BT_ALLOW_EDIT_LOST_CONNECTION_TIMEOUT);
		String btLostConnectionTimeout = parser.getAttributeValue(null, ATTRIBUTE_BT_LOST_CONNECTION_TIMEOUT);
		String btAllowEditLostConnectionNotification = parser.getAttributeValue(null, ATTRIBUTE_BT_ALLOW_EDIT_LOST_CONNECTION_NOTIFICATION);
		String btLostConnectionNotification = parser.getAttributeValue(null, ATTRIBUTE_BT_LOST_CONNECTION_NOTIFICATION);
		String btLostConnectionNotificationFrequency = parser.getAttributeValue(null, ATTRIBUTE_BT_LOST_CONNECTION_NOTIFICATION_FREQUENCY);
		String btAllowEditScheduleNotifications = parser.getAttributeValue(null, ATTRIBUTE_BT_ALLOW_EDIT_SCHEDULE_NOTIFICATIONS);
		String btScheduleNotificationFrequency = parser.getAttributeValue(null, ATTRIBUTE_BT_SCHEDULE_NOTIFICATION_FREQUENCY);
		String btTagOnOutsideScheduleNotification = parser.getAttributeValue(null, ATTRIBUTE_BT_TAG_ON_OUTSIDE_SCHEDULE_NOTIFICATION);
		String btTagOffInsideScheduleNotification = parser.getAttributeValue(null, ATTRIBUTE_BT_TAG_OFF_INSIDE_SCHEDULE_NOTIFICATION);
		String btTagOnNotAmberScheduleNotification = parser.getAttributeValue(null, ATTRIBUTE_BT_TAG_ON_NOT_AMBER_SCHEDULE_NOTIFICATION);
		String btTagOffAmberScheduleNotification = parser.getAttributeValue(null, ATTRIBUTE_BT_TAG_OFF_AMBER_SCHEDULE_NOTIFICATION);
		String btAllowEditPauseNotificationTimes = parser.getAttributeValue(null, ATTRIBUTE_BT_ALLOW_EDIT_PAUSE_NOTIFICATION_TIMES);
		String btPauseNotificationTimes = parser.getAttributeValue(null, ATTRIBUTE_BT_PAUSE_NOTIFICATION_TIMES);
		String btAllowEditSchedule = parser.getAttributeValue(null, ATTRIBUTE_BT_ALLOW_EDIT_SCHEDULE);
		String btSchedule = parser.getAttributeValue(null, ATTRIBUTE_BT_SCHEDULE);

		// Bluetooth defaults to enabled, while every allow-edit flag defaults to false. With no
		// bt- attributes at all, the gated values are therefore always reset to their defaults.
		settings.bluetoothInfo.setBluetoothEnabled(btEnabled != null ? "true".equals(btEnabled) : true);
		settings.bluetoothInfo.setAllowEditLowBatteryLevel(btAllowEditLowBatteryLevel != null ? "true".equals(btAllowEditLowBatteryLevel) : false);
		settings.bluetoothInfo.setAllowEditLowBatteryNotification(btAllowEditLowBatteryNotification != null ? "true".equals(btAllowEditLowBatteryNotification) : false);
		// Example: after the first load with bt-allow-edit-low-battery-level="true", the stored
		// level stays as the user left it. With the flag false or missing, it becomes the sent
		// value, or 20 when that is absent or malformed.
		if (settings.appInfo.isFirstOptionsLoad() || !settings.bluetoothInfo.getAllowEditLowBatteryLevel()) {
			try {
				settings.bluetoothInfo.setLowBatteryLevel(Integer.parseInt(btTagLowBatteryLevel));
			}catch(Exception ex){
				settings.bluetoothInfo.setLowBatteryLevel(20);
            }
		}
		if (settings.appInfo.isFirstOptionsLoad() || !settings.bluetoothInfo.getAllowEditLowBatteryNotification()) {
			// Notification on or off and its frequency share one gate. A missing on/off value
			// gives true, and a bad frequency gives 86400.
			settings.bluetoothInfo.setLowBatteryNotification(btLowBatteryNotification != null ? "true".equals(btLowBatteryNotification) : true);
			try {
				settings.bluetoothInfo.setLowBatteryNotificationFrequency(Integer.parseInt(btLowBatteryNotificationFrequency));
			}catch(Exception ex){
				settings.bluetoothInfo.setLowBatteryNotificationFrequency(86400);
            }
		}
		settings.bluetoothInfo.setAllowEditLostConnectionTimeout(btAllowEditLostConnectionTimeout != null ? "true".equals(btAllowEditLostConnectionTimeout) : false);
		settings.bluetoothInfo.setAllowEditLostConnectionNotification(btAllowEditLostConnectionNotification != null ? "true".equals(btAllowEditLostConnectionNotification) : false);
		// The lost-connection timeout and the lost-connection notification each have their own
		// allow-edit gate.
		if (settings.appInfo.isFirstOptionsLoad() || !settings.bluetoothInfo.getAllowEditLostConnectionTimeout()) {
			try {
				settings.bluetoothInfo.setLostConnectionTimeout(Integer.parseInt(btLostConnectionTimeout));
			}catch(Exception ex){
				settings.bluetoothInfo.setLostConnectionTimeout(10);
            }
		}
		if (settings.appInfo.isFirstOptionsLoad() || !settings.bluetoothInfo.getAllowEditLostConnectionNotification()) {
			settings.bluetoothInfo.setLostConnectionNotification(btLostConnectionNotification != null ? "true".equals(btLostConnectionNotification) : true);
			try {
				settings.bluetoothInfo.setLostConnectionNotificationFrequency(Integer.parseInt(btLostConnectionNotificationFrequency));
			}catch(Exception ex){
				settings.bluetoothInfo.setLostConnectionNotificationFrequency(600);
			}
		}
		settings.bluetoothInfo.setAllowEditScheduleNotifications(btAllowEditScheduleNotifications != null ? "true".equals(btAllowEditScheduleNotifications) : false);
		// One gate covers the schedule notification frequency and all four tag on/off schedule
		// notifications, each of which defaults to true.
		if (settings.appInfo.isFirstOptionsLoad() || !settings.bluetoothInfo.getAllowEditScheduleNotifications()) {
			try {
				settings.bluetoothInfo.setScheduleNotificationFrequency(Integer.parseInt(btScheduleNotificationFrequency));
			}catch(Exception ex){
				settings.bluetoothInfo.setScheduleNotificationFrequency(3600);
			}
			settings.bluetoothInfo.setTagOnOutsideScheduleNotification(btTagOnOutsideScheduleNotification != null ? "true".equals(btTagOnOutsideScheduleNotification) : true);
			settings.bluetoothInfo.setTagOffInsideScheduleNotification(btTagOffInsideScheduleNotification != null ? "true".equals(btTagOffInsideScheduleNotification) : true);
			settings.bluetoothInfo.setTagOnNotAmberScheduleNotification(btTagOnNotAmberScheduleNotification != null ? "true".equals(btTagOnNotAmberScheduleNotification) : true);
			settings.bluetoothInfo.setTagOffAmberScheduleNotification(btTagOffAmberScheduleNotification != null ? "true".equals(btTagOffAmberScheduleNotification) : true);
		}

		settings.bluetoothInfo.setAllowEditPauseNotificationTimes(btAllowEditPauseNotificationTimes != null ? "true".equals(btAllowEditPauseNotificationTimes) : false);
		if (settings.appInfo.isFirstOptionsLoad() || !settings.bluetoothInfo.getAllowEditPauseNotificationTimes()) {
			try {
				// If decodePauseNotificationTimes throws for the given text,
				// BluetoothTagInfo.DEFAULT_PAUSE_NOTIFICATION_TIMES is stored instead.
				settings.bluetoothInfo.decodePauseNotificationTimes(btPauseNotificationTimes);
			}catch(Exception ex){
				settings.bluetoothInfo.setPauseNotificationTimes(BluetoothTagInfo.DEFAULT_PAUSE_NOTIFICATION_TIMES);
			}
		}
		settings.bluetoothInfo.setAllowEditSchedule(btAllowEditSchedule != null ? "true".equals(btAllowEditSchedule) : false);
		if (settings.appInfo.isFirstOptionsLoad() || !settings.bluetoothInfo.getAllowEditSchedule()) {
			// decodeSchedule has no catch here, so an exception from it ends decodeOptions before
			// anything is saved. It receives null when the attribute is absent.
			settings.bluetoothInfo.decodeSchedule(btSchedule);
		}


	}

	/**
	 * Reads the retry timeouts from the notifications tag, then one setting per known child. The
	 * single next() after each child is meant to land on that child's end tag, so the children are
	 * expected to be empty tags. Values it does not find keep the defaults decodeOptions set just
	 * before its child loop. It saves accountInfo itself, and decodeOptions saves it again at the
	 * end.
	 */
	private void decodeNotificationsElement(KXmlParser parser, Settings settings) throws Exception {
		int temp_int;

		String httpTimeout = parser.getAttributeValue(null, ATTRIBUTE_NOTIFICATIONS_HTTP_TIMEOUT);
		// Each timeout is set only when present; a malformed number throws.
		if (httpTimeout != null) {
			temp_int = Integer.parseInt(httpTimeout);
			settings.accountInfo.setNotifyHTTPRetryTimeout(temp_int);
		}

		String smsTimeout = parser.getAttributeValue(null, ATTRIBUTE_NOTIFICATIONS_SMS_TIMEOUT);
		if (smsTimeout != null) {
			temp_int = Integer.parseInt(smsTimeout);
			settings.accountInfo.setNotifySMSRetryTimeout(temp_int);
		}

		while (parser.nextTag() != parser.END_TAG) {
			// The gps, net and http children require a time attribute. A missing one passes null
			// to Integer.parseInt, which throws NumberFormatException.
			if (parser.getName().equals(ELEMENT_NOTIFICATION_GPS)) {
				String time = parser.getAttributeValue(null, ATTRIBUTE_NOTIFICATION_TIME);
				temp_int = Integer.parseInt(time);
				settings.accountInfo.setNotifyGpsAvailability(temp_int);

			}else if (parser.getName().equals(ELEMENT_NOTIFICATION_COVERAGE)) {
				String time = parser.getAttributeValue(null, ATTRIBUTE_NOTIFICATION_TIME);
				temp_int = Integer.parseInt(time);
				settings.accountInfo.setNotifyNetworkCoverage(temp_int);

			}else if (parser.getName().equals(ELEMENT_NOTIFICATION_HTTP)) {
				String time = parser.getAttributeValue(null, ATTRIBUTE_NOTIFICATION_TIME);
				temp_int = Integer.parseInt(time);
				settings.accountInfo.setNotifyHttpFailures(temp_int);

			}else if (parser.getName().equals(ELEMENT_NOTIFICATION_REPORTING)) {
				// For the rep and sw children, anything other than the exact text "true", an
				// absent enabled attribute included, turns the notification off.
				settings.accountInfo.setNotifyReportingModified("true".equals(parser.getAttributeValue(null, ATTRIBUTE_NOTIFICATION_ENABLED)));

			}else if (parser.getName().equals(ELEMENT_NOTIFICATION_SOFTWARE)) {
                settings.accountInfo.setNotifySwStatus("true".equals(parser.getAttributeValue(null, ATTRIBUTE_NOTIFICATION_ENABLED)));
            }
			// This also runs for child names that match no branch, so those are stepped over in
			// the same way.
			parser.next();
		}

		settings.accountInfo.save();
	}

	/**
	 * Linear search for the first entry whose parameter text equals name. The match is removed
	 * from the caller's vector and returned, so a second search for the same name finds nothing. A
	 * null vector or no match returns null. The break right after removeElementAt keeps the
	 * shifted indices from affecting the scan.
	 */
	private UrlParameter getUrlParameterAndRemove(Vector parameters, String name) {
		UrlParameter parameter, found = null;

		if (parameters != null) {
			for (int i = 0; i < parameters.size(); i++) {
				parameter = (UrlParameter) parameters.elementAt(i);
				// The comparison uses String.equals, so matching is case-sensitive.
				if (parameter.getUrlParameter().equals(name)) {
					// found it, so remove it
					parameters.removeElementAt(i);
					found = parameter;
					break;
				}
			}
		}

		return found;
	}

	/**
	 * Builds the new URL list from newline-separated text, reusing an existing UrlParameter object
	 * whenever its text matches. If there is no current list, the freshly built list is returned
	 * as it is. Otherwise the result follows the order of the new text. Matches are taken out of
	 * currentNetworkUrls, so that vector ends up holding only the entries the new text dropped.
	 * Example: current [a, b] and text "b\n c\n" give [existing b, new c], leaving current as [a].
	 */
	private Vector updateNetworkUrls(KXmlParser parser, Vector currentNetworkUrls, String strnewNetworkUrls) throws Exception {
		Vector results = new Vector();
		Vector newNetworkUrls = new Vector();

		UrlParameter newUrl;

		if (strnewNetworkUrls != null) {
			String[] newUrls = GeneralUtils.split(strnewNetworkUrls, "\n");
			for (int i = 0; i < newUrls.length; i++) {
				// trim strips surrounding whitespace, including any carriage return left before a
				// line break, and blank lines are skipped.
				String url = newUrls[i].trim();
				if (url != null && url.length() > 0) {
					newNetworkUrls.addElement(new UrlParameter(url));
				}
			}
		}

		if (currentNetworkUrls == null || currentNetworkUrls.size() == 0) {
			return newNetworkUrls;
		}

		for (int i = 0; i < newNetworkUrls.size(); i++) {
			newUrl = (UrlParameter)newNetworkUrls.elementAt(i);
			// A URL listed twice in the new text reuses the existing object only once. The second
			// occurrence finds nothing left to take and adds its own new object.
			UrlParameter parameter = getUrlParameterAndRemove(currentNetworkUrls, newUrl.getUrlParameter());
			if (parameter != null) {
				results.addElement(parameter);
			}else{
				results.addElement(newUrl);
            }
		}

		return results;
	}

	/**
	 * The network element's content is not read. It is skipped up to the element's own end tag.
	 */
	private void decodeNetworkElement(KXmlParser parser, Settings settings) throws Exception {
		// nextTag also throws if it meets non-whitespace text inside the element being skipped.
		while (parser.nextTag() != parser.END_TAG || !ELEMENT_NETWORK.equals(parser.getName()))
			{}
	}
	/**
	 * Reads all reporting attributes from the reporting start tag and stores each one. A missing
	 * value gets a fixed default or an AccountInfo default matrix, so every reporting value is
	 * reset on each decode. The final next() steps off the start tag, which lands on the end tag
	 * only for an empty reporting element.
	 */
	private void decodeReportingElement(KXmlParser parser, Settings settings) throws Exception {
		int tempInt;

		String maxNonGPS = parser.getAttributeValue(null, ATTRIBUTE_MAX_NON_GPS_REPORT_TIME);
		String retry = parser.getAttributeValue(null, ATTRIBUTE_REPORTING_RETRY_TIME);
		String gpsCheckFreq = parser.getAttributeValue(null, ATTRIBUTE_REPORTING_GPS_CHECK_FREQ);
		String freqGPRS = parser.getAttributeValue(null, ATTRIBUTE_REPORTING_FREQ_GPRS);
		String freqGPRSRoaming = parser.getAttributeValue(null, ATTRIBUTE_REPORTING_FREQ_GPRS_ROAMING);
		String freqSMS = parser.getAttributeValue(null, ATTRIBUTE_REPORTING_FREQ_SMS);
		String freqSMSRoaming = parser.getAttributeValue(null, ATTRIBUTE_REPORTING_FREQ_SMS_ROAMING);
		String freqWifi = parser.getAttributeValue(null, ATTRIBUTE_REPORTING_FREQ_WIFI);
		String betterFixThreshold = parser.getAttributeValue(null, ATTRIBUTE_BETTER_FIX_THRESHOLD);
		String baffp = parser.getAttributeValue(null, ATTRIBUTE_INACCURATE_BETTER_FIX_PERCENT);
		String accBetterFixPercent = parser.getAttributeValue(null, ATTRIBUTE_ACCURATE_BETTER_FIX_PERCENT);
		String minBetterFixTime = parser.getAttributeValue(null, ATTRIBUTE_MIN_BETTER_FIX_TIME);


		if (maxNonGPS != null){
			settings.accountInfo.setMaxNonGpsReportTime(Integer.parseInt(maxNonGPS));
		}else{
			settings.accountInfo.setMaxNonGpsReportTime(120);
        }

		if (retry != null){
            settings.accountInfo.setGpsReportRetryTime(Integer.parseInt(retry));
        }else{
            settings.accountInfo.setGpsReportRetryTime(240);
        }

		if (gpsCheckFreq != null){
            // The check-frequency and reporting-frequency attributes are rows of three numbers
            // decoded by decodeOptionMatrix. The sample in testReportingDecode gives three rows,
            // the first being {20,181,602}.
            settings.accountInfo.setGpsCheckFrequencies(decodeOptionMatrix(gpsCheckFreq));
        }else{
            settings.accountInfo.setGpsCheckFrequencies(AccountInfo.DEFAULT_GPS_CHECK_FREQ);
        }

		if (freqGPRS != null){
			settings.accountInfo.setReportingGPRS(decodeOptionMatrix(freqGPRS));
		}else{
			settings.accountInfo.setReportingGPRS(AccountInfo.DEFAULT_REPORTING_GPRS);
        }

		if (freqGPRSRoaming != null){
			settings.accountInfo.setReportingGPRSRoaming(decodeOptionMatrix(freqGPRSRoaming));
		}else{
			settings.accountInfo.setReportingGPRSRoaming(AccountInfo.DEFAULT_REPORTING_GPRS_ROAMING);
        }

		if (freqSMS != null){
			settings.accountInfo.setReportingSMS(decodeOptionMatrix(freqSMS));
		}else{
            settings.accountInfo.setReportingSMS(AccountInfo.DEFAULT_REPORTING_SMS);
        }

		if (freqSMSRoaming != null){
			settings.accountInfo.setReportingSMSRoaming(decodeOptionMatrix(freqSMSRoaming));
		}else{
			settings.accountInfo.setReportingSMSRoaming(AccountInfo.DEFAULT_REPORTING_SMS_ROAMING);
        }

		if (freqWifi != null){
			settings.accountInfo.setReportingWifi(decodeOptionMatrix(freqWifi));
		}else{
			settings.accountInfo.setReportingWifi(AccountInfo.DEFAULT_REPORTING_WIFI);
        }

		if (betterFixThreshold != null){
			settings.accountInfo.setBetterFixThreshold(Integer.parseInt(betterFixThreshold));
		}else{
			settings.accountInfo.setBetterFixThreshold(250);
        }

		if (baffp != null){
			// baffp holds the inaccurate-better-fix-percent attribute, which defaults to 10.
			settings.accountInfo.setInaccurateBetterFix(Integer.parseInt(baffp));
		}else{
			settings.accountInfo.setInaccurateBetterFix(10);
        }

		if (accBetterFixPercent != null){
			settings.accountInfo.setAccurateBetterFix(Integer.parseInt(accBetterFixPercent));
		}else{
			settings.accountInfo.setAccurateBetterFix(20);
        }

		if (minBetterFixTime != null){
			tempInt = Integer.parseInt(minBetterFixTime);
		}else{
			tempInt = 300;
        }

		settings.accountInfo.setMinimumBetterFixTime(tempInt);

		parser.next();
	}

	/**
	 * enabled and allow-edit both default to true. Only when allow-edit is false are the red,
	 * amber, delay and cancel button settings taken from the server, and then an absent attribute
	 * is passed as null rather than a default. When editing is allowed, the stored button settings
	 * are left alone, even on the first load.
	 */
	private void decodeLockScreenElement(KXmlParser parser, Settings settings) throws Exception {

		String enabled = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_ENABLED);
		String allowEdit = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_ALLOW_EDIT);

		String redEnabled = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_RED_ENABLED);
		String redClicks = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_RED_CLICKS);
		String redTime = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_RED_TIME_PERIOD);
		String redDelay = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_RED_DELAY);
		String redNotification = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_RED_NOTIFICATION);

		String amberEnabled = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_AMBER_ENABLED);
		String amberClicks = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_AMBER_CLICKS);
		String amberTime = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_AMBER_TIME_PERIOD);
		String amberDelay = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_AMBER_DELAY);
		String amberNotification = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_AMBER_NOTIFICATION);

		String delayEnabled = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_DELAY_ENABLED);
		String delayClicks = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_DELAY_CLICKS);
		String delayTime = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_DELAY_TIME_PERIOD);
		String delayDelay = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_DELAY_DELAY);
		String delayNotification = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_DELAY_NOTIFICATION);

		String cancelEnabled = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_CANCEL_ENABLED);
		String cancelClicks = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_CANCEL_CLICKS);
		String cancelTime = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_CANCEL_TIME_PERIOD);
		String cancelDelay = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_CANCEL_DELAY);
		String cancelNotification = parser.getAttributeValue(null, ATTRIBUTE_LOCK_SCREEN_CANCEL_NOTIFICATION);

		settings.lockScreenInfo.setEnabled(enabled != null ? "true".equals(enabled) : true);
		settings.lockScreenInfo.setAllowEdit(allowEdit != null ? "true".equals(allowEdit) : true);
		if (!settings.lockScreenInfo.getAllowEdit()) {
			// Example: red-enabled="yes" gives Boolean.FALSE, a missing red-enabled gives null,
			// and red-clicks="3" gives Integer 3.
			Boolean enb = redEnabled != null ? Boolean.valueOf("true".equals(redEnabled)) : null;
			settings.lockScreenInfo.redButton().setEnabled(enb);
			settings.lockScreenInfo.redButton().setClicks(redClicks != null ? Integer.valueOf(Integer.parseInt(redClicks)) : null);
			settings.lockScreenInfo.redButton().setTimePeriod(redTime != null ? Integer.valueOf(Integer.parseInt(redTime)) : null);
			settings.lockScreenInfo.redButton().setDelay(redDelay != null ? Integer.valueOf(Integer.parseInt(redDelay)) : null);
			settings.lockScreenInfo.redButton().setNotification(redNotification != null ? Integer.valueOf(Integer.parseInt(redNotification)) : null);

			settings.lockScreenInfo.amberButton().setEnabled(amberEnabled != null ? Boolean.valueOf("true".equals(amberEnabled)) : null);
			settings.lockScreenInfo.amberButton().setClicks(amberClicks != null ? Integer.valueOf(Integer.parseInt(amberClicks)) : null);
			settings.lockScreenInfo.amberButton().setTimePeriod(amberTime != null ? Integer.valueOf(Integer.parseInt(amberTime)) : null);
			settings.lockScreenInfo.amberButton().setDelay(amberDelay != null ? Integer.valueOf(Integer.parseInt(amberDelay)) : null);
			settings.lockScreenInfo.amberButton().setNotification(amberNotification != null ? Integer.valueOf(Integer.parseInt(amberNotification)) : null);

			settings.lockScreenInfo.delayButton().setEnabled(delayEnabled != null ? Boolean.valueOf("true".equals(delayEnabled)) : null);
			settings.lockScreenInfo.delayButton().setClicks(delayClicks != null ? Integer.valueOf(Integer.parseInt(delayClicks)) : null);
			settings.lockScreenInfo.delayButton().setTimePeriod(delayTime != null ? Integer.valueOf(Integer.parseInt(delayTime)) : null);
			settings.lockScreenInfo.delayButton().setDelay(delayDelay != null ? Integer.valueOf(Integer.parseInt(delayDelay)) : null);
			settings.lockScreenInfo.delayButton().setNotification(delayNotification != null ? Integer.valueOf(Integer.parseInt(delayNotification)) : null);

			settings.lockScreenInfo.cancelButton().setEnabled(cancelEnabled != null ? Boolean.valueOf("true".equals(cancelEnabled)) : null);
			settings.lockScreenInfo.cancelButton().setClicks(cancelClicks != null ? Integer.valueOf(Integer.parseInt(cancelClicks)) : null);
			settings.lockScreenInfo.cancelButton().setTimePeriod(cancelTime != null ? Integer.valueOf(Integer.parseInt(cancelTime)) : null);
			settings.lockScreenInfo.cancelButton().setDelay(cancelDelay != null ? Integer.valueOf(Integer.parseInt(cancelDelay)) : null);
			settings.lockScreenInfo.cancelButton().setNotification(cancelNotification != null ? Integer.valueOf(Integer.parseInt(cancelNotification)) : null);

		}

		// One step off the start tag, as in decodeReportingElement.
		parser.next();
	}

	/**
	 * Normalises every line-break form, both literal and as escaped character references, to "\n".
	 * It then parses the text as rows of three comma-separated integers. For example,
	 * "20,181,602&#13;&#10;180,601,901" gives {{20,181,602},{180,601,901}}.
	 */
	private int[][] decodeOptionMatrix(String matrix) {
		int[][] result;

		// The combined escaped CR LF pair is replaced first so that it becomes a single line
		// break; replacing the single references first would turn it into two. The literal pairs
		// \n\r and \r\n are then collapsed, so escaped and already-resolved line breaks both end
		// up as \n.
		result = GeneralUtils.csvToIntArray(GeneralUtils.replaceAll(GeneralUtils.replaceAll(GeneralUtils.replaceAll(GeneralUtils.replaceAll(GeneralUtils.replaceAll(matrix, "&#13;&#10;", "\n"), "&#13;", "\n"), "&#10;", "\n"), "\n\r", "\n"), "\r\n", "\n"), 3);
		return result;
	}

	/**
	 * Chooses which accuracy-level entry applies to this device and writes its three thresholds as
	 * levels 0, 1 and 2. An entry whose manufacturer and model both match, ignoring case, wins and
	 * ends the search. An entry naming only a matching manufacturer applies and blocks later
	 * generic entries. An entry with no manufacturer applies until a manufacturer match is seen. A
	 * later entry that applies overwrites an earlier one.
	 */
	private void decodeAccuracyLevelsElement(KXmlParser parser, Settings settings) throws Exception {
		String temp;

		boolean modelFound = false;
		boolean manufacturerFound = false;

		while (parser.nextTag() != parser.END_TAG) {
			// Each child must be accuracy-level. The three thresholds are parsed before the code
			// decides whether the entry applies, so a missing or bad number throws even for
			// entries meant for other devices.
			parser.require(parser.START_TAG, null, ELEMENT_ACCURACY_LEVEL);

			// Once a model match has been found, later entries are stepped over without being
			// parsed.
			if (!modelFound) {
				temp = parser.getAttributeValue(null, ATTRIBUTE_ACCURACY_VERY_GOOD);
				double veryGood = Double.parseDouble(temp);

				temp = parser.getAttributeValue(null, ATTRIBUTE_ACCURACY_GOOD);
				double good = Double.parseDouble(temp);

				temp = parser.getAttributeValue(null, ATTRIBUTE_ACCURACY_POOR);
				double poor = Double.parseDouble(temp);

				boolean working = false;

				String manufacturer = parser.getAttributeValue(null, ATTRIBUTE_ACCURACY_MANUFACTURER);
				String model;
				// Example on a device with manufacturer X and model Y: the entries generic, X
				// only, generic, X with Y apply, apply, skip and apply in turn. On a device X with
				// model Z, the X-only values end up stored.
				if (manufacturer != null && manufacturer.length() > 0) {
					if (manufacturer.equalsIgnoreCase(GeneralDeviceInfo.getManufacturerName())) {
						model = parser.getAttributeValue(null, ATTRIBUTE_ACCURACY_MODEL);
						if (model != null && model.length() > 0) {
							if (model.equalsIgnoreCase(GeneralDeviceInfo.getDeviceName())) {
								working = true;
								modelFound = true;
							}
						}else{
							// model not defined, so applies to all models of this manufacturer
							working = true;
							// A model-less manufacturer entry sets manufacturerFound but not
							// modelFound, so a later model-specific entry can still override it.
							manufacturerFound = true;
						}
					}
				}else if (!manufacturerFound) {
					// manufacturer not defined
					working = true;
				}

				// An entry that does not apply leaves the current levels as they are.
				if (working) {
					settings.accountInfo.setAccuracyLevel(0, veryGood);
					settings.accountInfo.setAccuracyLevel(1, good);
					settings.accountInfo.setAccuracyLevel(2, poor);
				}
			}

			// Moves from the entry's start tag to its end tag, so entries are expected to be empty
			// tags.
			parser.next();
		}
	}

	/**
	 * Fills the restrictions array from user-restriction children, each of which must carry a
	 * numeric ur-index; a null or malformed index throws. restricted counts as true unless it is
	 * exactly "false", so a missing attribute restricts. Indices outside the array are ignored,
	 * and a repeated index keeps its last value. Example: ur-index="3" with no restricted
	 * attribute sets restrictions[3] to true.
	 */
	private void decodeRestrictionsElement(KXmlParser parser, boolean[] restrictions) throws Exception	{
		int index;
		boolean restricted;

		while (parser.nextTag() != parser.END_TAG) {
			parser.require(parser.START_TAG, null, ELEMENT_USER_RESTRICTION);

			String str = parser.getAttributeValue(null, ATTRIBUTE_RESTRICTION_INDEX);
			index = Integer.parseInt(str);

			restricted = !"false".equals(parser.getAttributeValue(null, ATTRIBUTE_RESTRICTED));

			//set restriction value
			if ((index >= 0) && (index < AccountInfo.USER_RESTRICTIONS.length)) {
				restrictions[index] = restricted;
			}

			parser.next();
		}
	}
	/**
	 * Collects the duration attribute of each child, in document order, into an int array. Every
	 * child must carry the given element name, and a missing or malformed duration throws.
	 * Example: durations 15, 30 and 60 give {15, 30, 60}. A container written with separate start
	 * and end tags but no children yields a zero-length array, which decodeOptions treats as
	 * present and stores in place of the default.
	 */
	private int[] decodeTimesElement(KXmlParser parser, String element) throws Exception {
		String str;

		Vector durations = new Vector();

		while (parser.nextTag() != parser.END_TAG) {
			parser.require(parser.START_TAG, null, element);

			str = parser.getAttributeValue(null, ATTRIBUTE_DURATION);
			int duration = Integer.parseInt(str);

			durations.addElement(new Integer(duration));
			parser.next();
		}

		// convert vector to array
		int[] times = new int[durations.size()];
		for (int i = 0; i < times.length; i++) {
			// Unboxes the collected Integers in the order they were read.
			times[i] = ((Integer)durations.elementAt(i)).intValue();
		}

		return times;
	}

}
