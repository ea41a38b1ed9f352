/*
 * Holds the client's user options: reporting, permission overrides, amber and red alert reminders
 * and numbers, GPS performance, shake and mandown thresholds, wifi failure handling and proxy
 * credentials. Each option is a field with a default, and persistence is left to SettingHandler.
 * Loading and saving pass through decodeInfo and encodeInfo, which hand this object and the XML
 * parser or serializer to UserOptionsCoding. Several setters for choice indexes silently ignore
 * out-of-range values, while the static validate methods parse user text and throw a bare
 * Exception on bad input. The CSV helpers turn time lists and permission numbers into
 * comma-separated strings and back.
 */
package org.zaldetia.alertclient.android.misc.settings;

import java.util.Vector;

import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.coding.UserOptionsCoding;
import org.zaldetia.alertclient.android.misc.settings.persistence.IPersistentStore;
import org.zaldetia.alertclient.android.misc.settings.persistence.SettingHandler;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

/**
 * Container for persisting Client Info and Options.
 *
 */
public class ClientInfo extends SettingHandler {

    public static final String DEFAULT_SETTING_URL_QUERYSTRING = "";

    /*
    0 = High Performance - frequent GPS reads, short battery life
    1 = Good - a mix between good performance & battery life
    2 = Poor - infrequent GPS reads, long battery life
     */
    public static final int GPS_PERFORMANCE_HIGH = 0;
    public static final int GPS_PERFORMANCE_GOOD = 1;
    public static final int GPS_PERFORMANCE_POOR = 2;
    public static final int DEFAULT_SETTING_GPS_PERFORMANCE = GPS_PERFORMANCE_GOOD;

    /**
     * Labels are indexed by the GPS_PERFORMANCE constants, and setGPSPerformance checks against
     * this array's length, so a new level needs both a constant and a label here.
     */
    public static final String[] GPS_PERFORMANCE_CHOICES = new String[]{
            "High - Short Battery Life", "Good - Moderate Battery Life", "Low - Long Battery Life"};

    // alert message encoding choices
    public static final int SMS_FORMAT_TEXT = 0;
    /**
     * The SMS format constants are positions in SMS_FORMAT_CHOICES, so index 0 shows "Text" and 1
     * shows "Binary".
     */
    public static final int SMS_FORMAT_BINARY = 1;
    public static final String[] SMS_FORMAT_CHOICES = new String[]{"Text", "Binary"};

    /**
     * Yes is index 0 and No is index 1, matching the label order in YES_NO_CHOICES, so a chosen
     * index must not be read as a boolean where 1 means true.
     */
    public static final int CHOICE_YES = 0;
    public static final int CHOICE_NO = 1;
    public static final String[] YES_NO_CHOICES = new String[]{"Yes", "No"};

    /**
     * No initializer, so the format starts at 0, which equals SMS_FORMAT_TEXT.
     */
    public int m_iSmsFormat;
    public String m_sSmsEncoding = "UTF-8BE"; // default to big-endian UTF8

    private boolean m_bShowDetailedStatus = false;

    /**
     * m_bReportAllLocations has no initializer and starts false by Java default, like
     * m_bReportAlwaysDue.
     */
    private boolean m_bAutoReport = true, m_bReportAllLocations, m_bReportAlwaysDue = false;
    /**
     * Stays null until a permission is first enabled or a CSV is loaded; holds Integer elements,
     * and readers treat null as an empty set.
     */
    private Vector m_vPermissionOverride;
    private int m_iGPSPerformance = DEFAULT_SETTING_GPS_PERFORMANCE;

    public static final int USER_NOTIFICATION_BEEP_VIBRATE = 0;
    public static final int USER_NOTIFICATION_VIBRATE = 1;
    public static final int USER_NOTIFICATION_BEEP = 2;
    public static final int USER_NOTIFICATION_NONE = 3;
    public static final int USER_NOTIFICATION_CUSTOM = 4;
    /**
     * Positions 0 to 4 match the USER_NOTIFICATION constants, and the notification setters accept
     * only indexes below this array's length of 5.
     */
    public static final String[] USER_NOTIFICATION_CHOICES = new String[]{"Beep & Vibrate", "Vibrate", "Beep", "None", "Custom"};

    public static final int DEFAULT_SETTING_AMBER_REMINDER_TIME = 5;
    public static final int DEFAULT_SETTING_AMBER_REMINDER_REPEAT = 60;

    /**
     * Null defaults are never handed out, because getAmberTimes and getDelayTimes return an empty
     * array in place of null.
     */
    public static final int[] DEFAULT_SETTING_AMBER_TIMES = null;
    public static final int[] DEFAULT_SETTING_DELAY_TIMES = null;

    private int m_iAmberExpiryNotificationType = USER_NOTIFICATION_BEEP_VIBRATE;
    private int m_iAmberExpiryReminderTime = DEFAULT_SETTING_AMBER_REMINDER_TIME;
    private int m_iAmberExpiryNotificationFrequency = DEFAULT_SETTING_AMBER_REMINDER_REPEAT;
    /*
    0 = Do not record audio
    1 = Always record audio
    2 = Prompt */
    public static final int RECORD_AMBER_NO = 0;
    public static final int RECORD_AMBER_YES = 1;
    public static final int RECORD_AMBER_PROMPT = 2;
    public static final int DEFAULT_SETTING_RECORD_AMBER_AUDIO = RECORD_AMBER_NO;
    /**
     * Labels follow the RECORD_AMBER indexes 0 to 2, but setRecordAmberAudio stores whatever int
     * it is given without checking against this array.
     */
    public static final String[] RECORD_AMBER_CHOICES = new String[]{"No", "Yes", "Prompt"};

    public static final boolean DEFAULT_SETTING_CALL_RED_ON_RED = true;
    public static final boolean DEFAULT_SETTING_CALL_RED_ON_AMBER = true;
    private int[] m_iAmberTimes = DEFAULT_SETTING_AMBER_TIMES;
    private int[] m_iDelayTimes = DEFAULT_SETTING_DELAY_TIMES;
    private boolean m_bCallRedAlertOnRedAlert = DEFAULT_SETTING_CALL_RED_ON_RED;
    private boolean m_bCallRedAlertOnAmberExpiry = DEFAULT_SETTING_CALL_RED_ON_AMBER;
    private int m_iRecordAmberAudio = DEFAULT_SETTING_RECORD_AMBER_AUDIO;
    public static final String DEFAULT_SETTING_RED_ALERT_NO = "";
    public static final String DEFAULT_SETTING_AMBER_ALERT_NO = "";
    private String m_sRedAlertNo = DEFAULT_SETTING_RED_ALERT_NO;
    private String m_sAmberAlertNo = DEFAULT_SETTING_AMBER_ALERT_NO;

    public static final int DEFAULT_WIFI_FAIL_BUFFER_TIME = 180;
    public static final int DEFAULT_WIFI_FAIL_PERIOD = 180;

    // User interaction control variables for Shake & Mandown alerts.
    public static final boolean DEFAULT_USER_ENABLED_SHAKE_ALERT = false;
    public static final boolean DEFAULT_USER_ENABLED_MANDOWN_ALERT = false;
    public static final boolean DEFAULT_ENABLE_SHAKE_ALERT = false;
    public static final boolean DEFAULT_ENABLE_MANDOWN_ALERT = false;

    /**
     * The userEnabled and enable flags for shake and mandown are kept as separate fields, and all
     * four start false.
     */
    private boolean userEnabledShakeAlert = DEFAULT_USER_ENABLED_SHAKE_ALERT;
    private boolean userEnabledMandownAlert = DEFAULT_USER_ENABLED_MANDOWN_ALERT;
    private boolean enableShakeAlert = DEFAULT_ENABLE_SHAKE_ALERT;
    private boolean enableMandownAlert = DEFAULT_ENABLE_MANDOWN_ALERT;
    // User interaction control variable for setting available options on  Shake & Mandown alerts.
    public static final boolean DEFAULT_USER_DISABLE_SHAKE_ALERT = true;
    public static final boolean DEFAULT_USER_DISABLE_MANDOWN_ALERT = true;
    public static final boolean DEFAULT_USER_CALIBRATE_SHAKE_ALERT = true;
    public static final boolean DEFAULT_USER_CALIBRATE_MANDOWN_ALERT = true;
    public static final boolean DEFAULT_USER_CONFIGURE_SHAKE_ALERT = true;
    public static final boolean DEFAULT_USER_CONFIGURE_MANDOWN_ALERT = true;
    public static final boolean DEFAULT_ENABLE_SHAKE_ALERT_ON_AMBER = false;
    public static final boolean DEFAULT_ENABLE_MANDOWN_ALERT_ON_AMBER = false;

    /**
     * The user disable, calibrate and configure flags default to true, while the on-amber flags
     * below default to false.
     */
    private boolean userDisableShakeAlert = DEFAULT_USER_DISABLE_SHAKE_ALERT;
    private boolean userDisableMandownAlert = DEFAULT_USER_DISABLE_MANDOWN_ALERT;
    private boolean userCalibrateShakeAlert = DEFAULT_USER_CALIBRATE_SHAKE_ALERT;
    private boolean userCalibrateMandownAlert = DEFAULT_USER_CALIBRATE_MANDOWN_ALERT;
    private boolean userConfigureShakeAlert = DEFAULT_USER_CONFIGURE_SHAKE_ALERT;
    private boolean userConfigureMandownAlert = DEFAULT_USER_CONFIGURE_MANDOWN_ALERT;
    private boolean enableShakeAlertOnAmber = DEFAULT_ENABLE_SHAKE_ALERT_ON_AMBER;
    private boolean enableMandownAlertOnAmber = DEFAULT_ENABLE_MANDOWN_ALERT_ON_AMBER;

    public static final int DEFAULT_SHAKE_WARNING_PERIOD = 10;
    public static final int DEFAULT_SHAKE_WARNING_NOTIFICATION = USER_NOTIFICATION_VIBRATE;
    public static final int DEFAULT_MANDOWN_WARNING_PERIOD = 30;
    public static final int DEFAULT_MANDOWN_WARNING_NOTIFICATION = USER_NOTIFICATION_BEEP_VIBRATE;

    private int shakeWarningPeriod = DEFAULT_SHAKE_WARNING_PERIOD;
    private int shakeWarningNotification = DEFAULT_SHAKE_WARNING_NOTIFICATION;
    private int mandownWarningPeriod = DEFAULT_MANDOWN_WARNING_PERIOD;
    private int mandownWarningNotification = DEFAULT_MANDOWN_WARNING_NOTIFICATION;

    public static final float DEFAULT_ACCELERATION_SHAKE_ALERT = 19;
    public static final String DEFAULT_ACCELERATION_AXES_SHAKE_ALERT = "xyz";
    public static final float DEFAULT_ACCELERATION_MANDOWN_ALERT = 1;
    public static final int DEFAULT_ACCELERATION_PERIOD_SHAKE_ALERT = 1500;
    public static final int DEFAULT_ACCELERATION_PERIOD_MANDOWN_ALERT = 30000;
    public static final int DEFAULT_RESET_PERIOD_SHAKE_ALERT = 400;
    /**
     * Shake and mandown thresholds are stored exactly as set; none of their setters checks a
     * range, and the axes string defaults to the three letters x, y and z.
     */
    private float accelerationShakeAlert = DEFAULT_ACCELERATION_SHAKE_ALERT;
    private String accelerationAxesShakeAlert = DEFAULT_ACCELERATION_AXES_SHAKE_ALERT;
    private float accelerationMandownAlert = DEFAULT_ACCELERATION_MANDOWN_ALERT;
    private int accelerationPeriodShakeAlert = DEFAULT_ACCELERATION_PERIOD_SHAKE_ALERT;
    private int accelerationPeriodMandownAlert = DEFAULT_ACCELERATION_PERIOD_MANDOWN_ALERT;
    private int resetPeriodShakeAlert = DEFAULT_RESET_PERIOD_SHAKE_ALERT;

    /**
     * Starts from the literal false rather than DEFAULT_WIFI_FAILURE_CONTROL, but both are false.
     */
    private boolean wifiFailureControl = false;
    private int wifiFailBufferTime = DEFAULT_WIFI_FAIL_BUFFER_TIME;
    private int wifiFailPeriod = DEFAULT_WIFI_FAIL_PERIOD;

    /**
     * The initializer names a constant declared further down, which Java allows because a static
     * final boolean set from a literal is a compile-time constant, so the field really starts
     * true.
     */
    private boolean wifiUserHasEnabled = DEFAULT_WIFI_USER_HAS_ENABLED;

    public static final boolean DEFAULT_WIFI_FAILURE_CONTROL	=	false;
    public static final boolean DEFAULT_WIFI_USER_HAS_ENABLED		=	true;

    /**
     * The three proxy strings start null, and their getters return an empty string in place of
     * null.
     */
    private String m_sProxyUsername;
    private String m_sProxyPassword;
    private String m_sProxyPasswordCached;

    /**
     * Fields keep the defaults above until the base class drives decodeInfo with stored data.
     */
    public ClientInfo(IPersistentStore store, String sLocation) {
        super(store, sLocation);
    }

    public boolean isReportAlwaysDue() {
        return m_bReportAlwaysDue;
    }

    public void setReportAlwaysDue(boolean r) {
        m_bReportAlwaysDue = r;
    }

    public boolean isAutoReport() {
        return m_bAutoReport;
    }

    public void setAutoReport(boolean r) {
        m_bAutoReport = r;
    }

    /**
     * Vector.contains compares with equals, so a freshly boxed Integer with the same value matches
     * a stored one.
     */
    public boolean isPermissionOverride(int p) {
        return m_vPermissionOverride != null && m_vPermissionOverride.contains(new
                Integer(p));
    }

    /**
     * Enabling creates the vector on first use and skips numbers already present, so each number
     * appears at most once, in insertion order.
     */
    public void setPermissionOverride(int p, boolean enable) {
        if (enable) {
            if (m_vPermissionOverride == null) m_vPermissionOverride = new Vector();
            if (!m_vPermissionOverride.contains(new Integer(p)))
                m_vPermissionOverride.addElement(new Integer(p));
        } else {
            // Removing the last number leaves an empty vector rather than null, which the readers
            // treat the same as null.
            if (m_vPermissionOverride != null && m_vPermissionOverride.contains(new
                    Integer(p)))
                m_vPermissionOverride.removeElement(new Integer(p));
        }
    }

    /**
     * Null input changes nothing. Otherwise entries are merged into the existing set rather than
     * replacing it, so earlier overrides stay enabled.
     */
    public void setPermissionOverrideFromCSV(String overrideCSV) {
        if (overrideCSV != null) {
            if (m_vPermissionOverride == null) m_vPermissionOverride = new Vector();

            String[] permissionTypes = GeneralUtils.split(overrideCSV, ",");
            for (int i = 0; i < permissionTypes.length; i++) {
                // Pieces are trimmed before parsing, so "3, 7" yields 3 and 7, and a piece that is
                // empty or not a number throws inside the try and is skipped. For example, "3,x,7"
                // enables only 3 and 7.
                String sPerm = permissionTypes[i].trim();
                try {
                    setPermissionOverride(Integer.parseInt(sPerm), true);
                } catch (Exception e) { /* Ignore */ }
            }
        }
    }

    /**
     * Joins the stored numbers in insertion order with a comma only between entries, so [3, 7]
     * gives "3,7" and a null or empty set gives an empty string. That string can be fed back to
     * setPermissionOverrideFromCSV.
     */
    public String getPermissionOverrideCSV() {
        String permissionOverride = "";

        if (m_vPermissionOverride != null) {
            for (int i = 0; i < m_vPermissionOverride.size(); i++)
                permissionOverride += (permissionOverride.length() > 0 ? "," : "") +
                        m_vPermissionOverride.elementAt(i).toString();
        }

        return permissionOverride;
    }

    public int getAmberExpiryNotificationType() {
        return m_iAmberExpiryNotificationType;
    }

    /**
     * Only 0 to 4 are accepted; any other value leaves the previous notification type in place
     * without an error.
     */
    public void setAmberExpiryNotificationType(int amberExpiryNotificationType) {
        if (amberExpiryNotificationType >= 0 &&
                amberExpiryNotificationType < USER_NOTIFICATION_CHOICES.length)
            m_iAmberExpiryNotificationType = amberExpiryNotificationType;
    }

    /**
     * Returns the parsed value only when it is from 1 to 30 inclusive. For example, "30" returns
     * 30, while "0", "31", "abc" or null fall through to the same message-less Exception. The
     * parse failure is swallowed by the inner catch so that all bad inputs end at that one throw.
     */
    public static int validateAmberReminderTime(String iAmberReminderTime) throws Exception {
        if (iAmberReminderTime != null) {
            try {
                int iReminder = Integer.parseInt(iAmberReminderTime);
                if (iReminder > 0 && iReminder <= 30) return iReminder;
            } catch (Exception e) {
            }
        }

        throw new Exception();
    }

    public int getAmberExpiryReminderTime() {
        return m_iAmberExpiryReminderTime;
    }

    /**
     * Stores the value unchecked, so callers that take user text should pass it through
     * validateAmberReminderTime first.
     */
    public void setAmberExpiryReminderTime(int amberExpiryReminderTime) {
        m_iAmberExpiryReminderTime = amberExpiryReminderTime;
    }

    /**
     * Accepts 10 to 600 inclusive and throws the same bare Exception for null, non-numeric or
     * out-of-range text. The default repeat of 60 and reminder time of 5 both fall inside their
     * validators' ranges.
     */
    public static int validateAmberReminderFrequency(String iReminderFrequency) throws
            Exception {
        if (iReminderFrequency != null) {
            try {
                int iFreq = Integer.parseInt(iReminderFrequency);
                if (iFreq >= 10 && iFreq <= 600) return iFreq;
            } catch (Exception e) {
            }
        }

        throw new Exception();
    }

    public int getAmberExpiryNotificationFrequency() {
        return m_iAmberExpiryNotificationFrequency;
    }

    /**
     * Stores the value unchecked, unlike the validate method above, which the caller must apply
     * first.
     */
    public void setAmberExpiryNotificationFrequency(int amberExpiryNotificationFrequency) {
        m_iAmberExpiryNotificationFrequency = amberExpiryNotificationFrequency;
    }

    public boolean isCallRedAlertOnRedAlert() {
        return m_bCallRedAlertOnRedAlert;
    }

    /**
     * Whatever the parameter's name, the value is written only to m_bCallRedAlertOnRedAlert.
     */
    public void setCallRedAlertOnRedAlert(boolean callRedAlertOnAmberExpiry) {
        m_bCallRedAlertOnRedAlert = callRedAlertOnAmberExpiry;
    }

    public boolean isCallRedAlertOnAmberExpiry() {
        return m_bCallRedAlertOnAmberExpiry;
    }

    public void setCallRedAlertOnAmberExpiry(boolean callRedAlertOnAmberExpiry) {
        m_bCallRedAlertOnAmberExpiry = callRedAlertOnAmberExpiry;
    }

    /**
     * Writes the values in array order with commas between them, so {5, 10, 15} gives "5,10,15",
     * and null or empty gives an empty string. validateCSVTimes accepts this output as long as
     * each value is within 1 to 240.
     */
    public static String getCSVForTimes(int[] timesList) {
        String csv = "";

        if (timesList != null) {
            for (int i = 0; i < timesList.length; i++)
                csv += (i > 0 ? "," : "") + timesList[i];
        }

        return csv;
    }

    public boolean isShowDetailedStatus() {
        return m_bShowDetailedStatus;
    }

    public void setShowDetailedStatus(boolean showDetailedStatus) {
        m_bShowDetailedStatus = showDetailedStatus;
    }

    /**
     * Parses a comma-separated list into an array of values from 1 to 240, keeping input order and
     * duplicates. Empty pieces are skipped, so "5,,10," yields {5, 10}, and an empty string yields
     * an empty array. Null, a non-integer piece such as " 5" with its space, or a value out of
     * range all throw a bare Exception.
     */
    public static int[] validateCSVTimes(String csvTimes) throws Exception {
        Vector v = new Vector();
        int i;

        if (csvTimes == null) throw new Exception();

        // extract all numbers from string and store in vector...
        while (csvTimes.length() > 0 && csvTimes.indexOf(',') == csvTimes.length() - 1)
            csvTimes = csvTimes.substring(0, csvTimes.length() - 1);

        while (true) {
            // A leading comma is dropped and the loop restarts, so runs of commas and a trailing
            // comma collapse to nothing.
            if (csvTimes.indexOf(',') == 0) {
                csvTimes = csvTimes.substring(1);
                continue;
            }

            if (csvTimes.length() > 0) {
                int nPos = csvTimes.indexOf(',');
                String sNumber = nPos != -1 ? csvTimes.substring(0, nPos) : csvTimes;

                try {
                    int nValue = Integer.parseInt(sNumber);
                    // The range failure is thrown inside the try, so it is caught and rethrown as
                    // the same bare Exception as a parse failure.
                    if (nValue <= 0 || nValue > 240) throw new Exception();

                    // Duplicates are not checked here.
                    v.addElement(new Integer(nValue));
                } catch (Exception e) {
                    throw new Exception();
                }

                // Skips past the digits just parsed but leaves the comma, which the next pass
                // removes at the top of the loop.
                while (csvTimes.length() > 0 && csvTimes.charAt(0) != ',')
                    csvTimes = csvTimes.substring(1);
            }

            // The loop ends only when the whole string has been consumed; each pass either removes
            // a comma or consumes one number.
            if (csvTimes.length() <= 0) break;
        }

        // move vector into int array...
        int[] iTimeList = new int[v.size()];
        for (i = 0; i < v.size(); i++) iTimeList[i] = ((Integer) v.elementAt(i)).intValue();

        return iTimeList;
    }

    public int getRecordAmberAudio() {
        return m_iRecordAmberAudio;
    }

    public void setRecordAmberAudio(int recordAmberAudio) {
        m_iRecordAmberAudio = recordAmberAudio;
    }

    public String getRedAlertNo() {
        return m_sRedAlertNo;
    }

    public void setRedAlertNo(String redAlertNo) {
        m_sRedAlertNo = redAlertNo;
    }

    public String getAmberAlertNo() {
        return m_sAmberAlertNo;
    }

    public void setAmberAlertNo(String amberAlertNo) {
        m_sAmberAlertNo = amberAlertNo;
    }

    public int getGPSPerformance() {
        return m_iGPSPerformance;
    }

    /**
     * Accepts only 0 to 2 for the three choices; other values are ignored and the current level is
     * kept.
     */
    public void setGPSPerformance(int gpsPerformance) {
        if (gpsPerformance >= 0 && gpsPerformance < GPS_PERFORMANCE_CHOICES.length)
            m_iGPSPerformance = gpsPerformance;
    }

    /**
     * Returns a new empty array when unset, and otherwise the stored array itself, so a caller
     * changing its elements changes this setting.
     */
    public int[] getAmberTimes() {
        return (m_iAmberTimes == null ? new int[0] : m_iAmberTimes);
    }

    /**
     * Null is accepted and read back as an empty array by getAmberTimes.
     */
    public void setAmberTimes(int[] amberTimes) {
        m_iAmberTimes = amberTimes;
    }

    /**
     * Same null-to-empty handling as getAmberTimes, and a set array is returned without copying.
     */
    public int[] getDelayTimes() {
        return (m_iDelayTimes == null ? new int[0] : m_iDelayTimes);
    }

    public void setDelayTimes(int[] delayTimes) {
        m_iDelayTimes = delayTimes;
    }

    public String getProxyUsername() {
        return (m_sProxyUsername == null ? "" : m_sProxyUsername);
    }

    public void setProxyUsername(String proxyUsername) {
        m_sProxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return (m_sProxyPassword == null ? "" : m_sProxyPassword);
    }

    public void setProxyPassword(String proxyPassword) {
        m_sProxyPassword = proxyPassword;
    }

    public String getProxyPasswordCached() {
        return (m_sProxyPasswordCached == null ? "" : m_sProxyPasswordCached);
    }

    public void setProxyPasswordCached(String proxyPasswordCached) {
        m_sProxyPasswordCached = proxyPasswordCached;
    }

    public boolean isUserEnabledShakeAlert() {
        return userEnabledShakeAlert;
    }

    public void setUserEnabledShakeAlert(boolean userEnabledShakeAlert) {
        this.userEnabledShakeAlert = userEnabledShakeAlert;
    }

    public boolean isUserEnabledMandownAlert() {
        return userEnabledMandownAlert;
    }

    public void setUserEnabledMandownAlert(boolean userEnabledMandownAlert) {
        this.userEnabledMandownAlert = userEnabledMandownAlert;
    }

    public boolean getUserDisableShakeAlert() {
        return userDisableShakeAlert;
    }

    public void setUserDisableShakeAlert(boolean userDisableShakeAlert) {
        this.userDisableShakeAlert = userDisableShakeAlert;
    }

    public boolean getUserDisableMandownAlert() {
        return userDisableMandownAlert;
    }

    public void setUserDisableMandownAlert(boolean userDisableMandownAlert) {
        this.userDisableMandownAlert = userDisableMandownAlert;
    }

    public boolean isShakeAlertEnabled() {
        return enableShakeAlert;
    }

    public void setShakeAlertEnabled(boolean enableShakeAlert) {
        this.enableShakeAlert = enableShakeAlert;
    }

    public boolean isMandownAlertEnabled() {
        return enableMandownAlert;
    }

    public void setMandownAlertEnabled(boolean enableMandownAlert) {
        this.enableMandownAlert = enableMandownAlert;
    }

    public boolean getUserCalibrateShakeAlert() {
        return userCalibrateShakeAlert;
    }

    public void setUserCalibrateShakeAlert(boolean userCalibrateShakeAlert) {
        this.userCalibrateShakeAlert = userCalibrateShakeAlert;
    }

    public boolean getUserCalibrateMandownAlert() {
        return userCalibrateMandownAlert;
    }

    public void setUserCalibrateMandownAlert(boolean userCalibrateMandownAlert) {
        this.userCalibrateMandownAlert = userCalibrateMandownAlert;
    }

    public boolean getUserConfigureShakeAlert() {
        return userConfigureShakeAlert;
    }

    public void setUserConfigureShakeAlert(boolean userConfigureShakeAlert) {
        this.userConfigureShakeAlert = userConfigureShakeAlert;
    }

    public boolean getUserConfigureMandownAlert() {
        return userConfigureMandownAlert;
    }

    public void setUserConfigureMandownAlert(boolean userConfigureMandownAlert) {
        this.userConfigureMandownAlert = userConfigureMandownAlert;
    }

    public boolean getEnableShakeAlertOnAmber() {
        return enableShakeAlertOnAmber;
    }

    public void setEnableShakeAlertOnAmber(boolean enableShakeAlertOnAmber) {
        this.enableShakeAlertOnAmber = enableShakeAlertOnAmber;
    }

    public boolean getEnableMandownAlertOnAmber() {
        return enableMandownAlertOnAmber;
    }

    public void setEnableMandownAlertOnAmber(boolean enableMandownAlertOnAmber) {
        this.enableMandownAlertOnAmber = enableMandownAlertOnAmber;
    }

    public int getShakeWarningPeriod() {
        return shakeWarningPeriod;
    }

    public void setShakeWarningPeriod(int shakeWarningPeriod) {
        this.shakeWarningPeriod = shakeWarningPeriod;
    }

    public int getShakeWarningNotification() {
        return shakeWarningNotification;
    }

    public void setShakeWarningNotification(int shakeWarningNotification) {
        // Out-of-range values are ignored, so the shake warning keeps its previous notification
        // type.
        if (shakeWarningNotification >= 0 &&
                shakeWarningNotification < USER_NOTIFICATION_CHOICES.length)
            this.shakeWarningNotification = shakeWarningNotification;
    }

    public int getMandownWarningPeriod() {
        return mandownWarningPeriod;
    }

    public void setMandownWarningPeriod(int mandownWarningPeriod) {
        this.mandownWarningPeriod = mandownWarningPeriod;
    }

    public int getMandownWarningNotification() {
        return mandownWarningNotification;
    }

    public void setMandownWarningNotification(int mandownWarningNotification) {
        // Same 0 to 4 check as the other notification setters; invalid values leave the field
        // unchanged.
        if (mandownWarningNotification >= 0 &&
                mandownWarningNotification < USER_NOTIFICATION_CHOICES.length)
            this.mandownWarningNotification = mandownWarningNotification;
    }

    public float getAccelerationShakeAlert() {
        return accelerationShakeAlert;
    }

    public void setAccelerationShakeAlert(float value) {
        accelerationShakeAlert = value;
    }

    public String getAccelerationAxesShakeAlert() {
        return accelerationAxesShakeAlert;
    }

    /**
     * The axes string is stored as given, with no check on its letters.
     */
    public void setAccelerationAxesShakeAlert(String accshax) {
        accelerationAxesShakeAlert = accshax;
    }

    public float getAccelerationMandownAlert() {
        return accelerationMandownAlert;
    }

    public void setAccelerationMandownAlert(float valueMandownAlert) {
        accelerationMandownAlert = valueMandownAlert;
    }

    public int getAccelerationPeriodShakeAlert() {
        return accelerationPeriodShakeAlert;
    }

    public int getAccelerationPeriodMandownAlert() {
        return accelerationPeriodMandownAlert;
    }

    public void setAccelerationPeriodShakeAlert(int value) {
        accelerationPeriodShakeAlert = value;
    }

    public void setAccelerationPeriodMandownAlert(int value) {
        accelerationPeriodMandownAlert = value;
    }

    public int getResetPeriodShakeAlert() {
        return resetPeriodShakeAlert;
    }

    public void setResetPeriodShakeAlert(int valueResetPeriodShakeAlert) {
        resetPeriodShakeAlert = valueResetPeriodShakeAlert;
    }

    public void setWifiFailureControl(boolean pref) {
        wifiFailureControl = pref;
    }

    public boolean isWifiFailureControl() {
        return wifiFailureControl;
    }

    public void setWifiFailBufferTime(int wifiFailBufferTime) {
        this.wifiFailBufferTime = wifiFailBufferTime;
    }

    public int getWifiFailBufferTime() {
        return wifiFailBufferTime;
    }

    public void setWifiFailPeriod(int wifiFailPeriod) {
        this.wifiFailPeriod = wifiFailPeriod;
    }

    public int getWifiFailPeriod() {
        return wifiFailPeriod;
    }

    public boolean isWifiUserHasEnabled() {
        return wifiUserHasEnabled;
    }

    public void setWifiUserHasEnabled(boolean userHasEnabled) {
        wifiUserHasEnabled = userHasEnabled;
    }

    /**
     * Delegates all field reading to UserOptionsCoding, which fills this instance through its
     * setters; any exception passes up to the SettingHandler caller.
     */
    @Override
    protected void decodeInfo(KXmlParser parser) throws Exception {
        UserOptionsCoding.decodeUserOptions(parser, this);
    }

    /**
     * Mirror of decodeInfo: UserOptionsCoding reads this instance's getters and writes them to the
     * serializer.
     */
    @Override
    protected void encodeInfo(KXmlSerializer serializer) throws Exception {
        UserOptionsCoding.encodeUserOptions(serializer, this);
    }

}
