/*
 * Maps the alert settings held in a ClientInfo to and from the attributes of one "alert-settings"
 * XML element. Each setting has an index constant, and its name sits at the same position in
 * ATTRIBUTES. getValue turns an index into the text written for it by reading the bound
 * ClientInfo. encodeAlertSettings opens the element, hands setElementAttributes an instance bound
 * to the settings, then closes the element. decodeAlertSettingAttributes goes the other way: it
 * works on a parser already on that element, uses a throwaway instance only to look up names, and
 * falls back to fixed defaults where a number is missing or will not parse.
 */
package org.zaldetia.alertclient.android.misc.settings.coding;

import org.zaldetia.alertclient.android.misc.settings.ClientInfo;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

/**
 * Alert Settings Attributes
 * 
 */
public class AlertSettingAttributes extends ClientAttributes {
    /**
     * Source of every value getValue returns. It is null in the instance built for decoding, so
     * getValue must not be called on that instance: every case except default dereferences this
     * field and would throw NullPointerException.
     */
    ClientInfo m_userInfo;

    /**
     * The names are stored per instance in the inherited ATTRIBUTES field, so the encoding
     * instance and the decoding instance each hold the same list.
     */
    public AlertSettingAttributes(ClientInfo userInfo) {
        m_userInfo = userInfo;
        // A name's position must equal the value of its ATTRIBUTE_ constant. For example,
        // "amber-expiry-reminder-freq" sits at index 8 to match
        // ATTRIBUTE_AMBER_REMINDER_REPEAT_FREQUENCY = 8. A new setting must therefore be appended
        // at the next free index, 32, with a constant of that value.
        ATTRIBUTES = new String[] { 
                        "amber-expiry-notification-type",
                        "amber-expiry-reminder-time", 
                        "amber-times", 
                        "call-red-alert-on-amber-expiry",
                        "delay-times", 
                        "record-amber-audio", 
                        "red-alert-no", 
                        "call-red-alert-on-red-alert",
                        "amber-expiry-reminder-freq",
                        "amber-alert-no",
                        "user-disable-shake-alert",
                        "user-disable-mandown-alert",
                        "user-calibrate-shake-alert",
                        "user-calibrate-mandown-alert",
                        "user-configure-shake-alert",
                        "user-configure-mandown-alert",
                        "enable-shake-alert-on-amber",
                        "enable-mandown-alert-on-amber",
                        "shake-warning-period",
                        "shake-warning-notification",
                        "mandown-warning-period",
                        "mandown-warning-notification",
                        "acceleration-shake-alert",
                        "acceleration-axes-shake-alert",
                        "acceleration-mandown-alert",
                        "acceleration-period-shake-alert",
                        "acceleration-period-mandown-alert",
                        "reset-period-shake-alert",
                        
                        "user-enabled-shake-alert",
                        "user-enabled-mandown-alert",
                        "enable-shake-alert",
                        "enable-mandown-alert"};
    }

    /**
     * Indices into ATTRIBUTES, running from 0 to 31 without gaps. Each one selects both a name and
     * a getValue case, so renumbering a constant without moving its name would write a value under
     * another setting's name.
     */
    protected final static int ATTRIBUTE_AMBER_EXPIRY_NOTIFICATION_TYPE = 0;
    protected final static int ATTRIBUTE_AMBER_EXPIRY_REMINDER_TIME = 1;
    protected final static int ATTRIBUTE_AMBER_TIMES = 2;
    protected final static int ATTRIBUTE_CALL_RED_ALERT_ON_AMBER_EXPIRY = 3;
    protected final static int ATTRIBUTE_DELAY_TIMES = 4;
    protected final static int ATTRIBUTE_RECORD_AMBER_AUDIO = 5;
    protected final static int ATTRIBUTE_RED_ALERT_NO = 6;
    protected final static int ATTRIBUTE_CALL_RED_ALERT_ON_RED_ALERT = 7;
    protected final static int ATTRIBUTE_AMBER_REMINDER_REPEAT_FREQUENCY = 8;
    protected final static int ATTRIBUTE_AMBER_ALERT_NO = 9;
    protected final static int ATTRIBUTE_USER_DISABLE_SHAKE_ALERT = 10;
    protected final static int ATTRIBUTE_USER_DISABLE_MANDOWN_ALERT = 11;
    protected final static int ATTRIBUTE_USER_CALIBRATE_SHAKE_ALERT = 12;
    protected final static int ATTRIBUTE_USER_CALIBRATE_MANDOWN_ALERT = 13;
    protected final static int ATTRIBUTE_USER_CONFIGURE_SHAKE_ALERT = 14;
    protected final static int ATTRIBUTE_USER_CONFIGURE_MANDOWN_ALERT = 15;
    protected final static int ATTRIBUTE_ENABLE_SHAKE_ALERT_ON_AMBER = 16;
    protected final static int ATTRIBUTE_ENABLE_MANDOWN_ALERT_ON_AMBER = 17;
protected final static int ATTRIBUTE_SHAKE_WARNING_PERIOD = 18;
protected final static int ATTRIBUTE_SHAKE_WARNING_NOTIFICATION = 19;
protected final static int ATTRIBUTE_MANDOWN_WARNING_PERIOD = 20;
protected final static int ATTRIBUTE_MANDOWN_WARNING_NOTIFICATION = 21;

protected final static int ATTRIBUTE_ACCELERATION_SHAKE_ALERT = 22;
protected final static int ATTRIBUTE_ACCELERATION_AXES_SHAKE_ALERT = 23;
protected final static int ATTRIBUTE_ACCELERATION_MANDOWN_ALERT = 24;

protected final static int ATTRIBUTE_ACCELERATION_PERIOD_SHAKE_ALERT = 25;
protected final static int ATTRIBUTE_ACCELERATION_PERIOD_MANDOWN_ALERT = 26;
protected final static int ATTRIBUTE_RESET_PERIOD_SHAKE_ALERT = 27;

protected final static int ATTRIBUTE_USER_ENABLED_SHAKE_ALERT = 28;
protected final static int ATTRIBUTE_USER_ENABLED_MANDOWN_ALERT = 29;
protected final static int ATTRIBUTE_ENABLE_SHAKE_ALERT = 30;
protected final static int ATTRIBUTE_ENABLE_MANDOWN_ALERT = 31;

    /**
     * Tag name of the element that encodeAlertSettings writes, always with a null namespace.
     */
    protected final static String ELEMENT_ALERT_SETTINGS = "alert-settings";

    /**
     * Return the value of the specified attribute.
     * 
     * @param attribute
     *            index as defined
     * @return named attribute value
     */
    @Override
    public String getValue(int attribute) {
        // Each case turns one setting into text. The decoder reads that text back with the
        // matching parse call, or with an exact "true" test for booleans.
        switch (attribute) {
        case ATTRIBUTE_AMBER_EXPIRY_NOTIFICATION_TYPE:
            return Integer.toString(m_userInfo.getAmberExpiryNotificationType());
        case ATTRIBUTE_AMBER_EXPIRY_REMINDER_TIME:
            return Integer.toString(m_userInfo.getAmberExpiryReminderTime());
        case ATTRIBUTE_AMBER_TIMES:
            // Time lists are written as CSV by getCSVForTimes and read back through
            // validateCSVTimes in decodeAlertSettingAttributes.
            return ClientInfo.getCSVForTimes(m_userInfo.getAmberTimes());
        case ATTRIBUTE_CALL_RED_ALERT_ON_AMBER_EXPIRY:
            // Booleans are written as lowercase "true" or "false" because the decoder uses an
            // exact "true".equals test; any other spelling would decode as false.
            return m_userInfo.isCallRedAlertOnAmberExpiry() ? "true" : "false";
        case ATTRIBUTE_DELAY_TIMES:
            return ClientInfo.getCSVForTimes(m_userInfo.getDelayTimes());
        case ATTRIBUTE_RECORD_AMBER_AUDIO:
            return Integer.toString(m_userInfo.getRecordAmberAudio());
        case ATTRIBUTE_RED_ALERT_NO:
            // The phone number string is passed through unchanged, and the decoder stores it back
            // just as it reads it.
            return m_userInfo.getRedAlertNo();
        case ATTRIBUTE_CALL_RED_ALERT_ON_RED_ALERT:
            return m_userInfo.isCallRedAlertOnRedAlert() ? "true" : "false";
        case ATTRIBUTE_AMBER_REMINDER_REPEAT_FREQUENCY:
            return Integer.toString(m_userInfo.getAmberExpiryNotificationFrequency());
        case ATTRIBUTE_AMBER_ALERT_NO:
            return m_userInfo.getAmberAlertNo();
        case ATTRIBUTE_USER_DISABLE_SHAKE_ALERT:
            return m_userInfo.getUserDisableShakeAlert() ? "true" : "false";
        case ATTRIBUTE_USER_DISABLE_MANDOWN_ALERT:
            return m_userInfo.getUserDisableMandownAlert() ? "true" : "false";
        case ATTRIBUTE_USER_CALIBRATE_SHAKE_ALERT:
            return m_userInfo.getUserCalibrateShakeAlert() ? "true" : "false";
        case ATTRIBUTE_USER_CALIBRATE_MANDOWN_ALERT:
            return m_userInfo.getUserCalibrateMandownAlert() ? "true" : "false";
        case ATTRIBUTE_USER_CONFIGURE_SHAKE_ALERT:
            return m_userInfo.getUserConfigureShakeAlert() ? "true" : "false";
        case ATTRIBUTE_USER_CONFIGURE_MANDOWN_ALERT:
            return m_userInfo.getUserConfigureMandownAlert() ? "true" : "false";
        case ATTRIBUTE_ENABLE_SHAKE_ALERT_ON_AMBER:
            return m_userInfo.getEnableShakeAlertOnAmber() ? "true" : "false";
        case ATTRIBUTE_ENABLE_MANDOWN_ALERT_ON_AMBER:
            return m_userInfo.getEnableMandownAlertOnAmber() ? "true" : "false";
        case ATTRIBUTE_SHAKE_WARNING_PERIOD:
        	return Integer.toString(m_userInfo.getShakeWarningPeriod());
        case ATTRIBUTE_SHAKE_WARNING_NOTIFICATION:
        	return Integer.toString(m_userInfo.getShakeWarningNotification());
        case ATTRIBUTE_MANDOWN_WARNING_PERIOD:
        	return Integer.toString(m_userInfo.getMandownWarningPeriod());
        case ATTRIBUTE_MANDOWN_WARNING_NOTIFICATION:
        	return Integer.toString(m_userInfo.getMandownWarningNotification());
            
        case ATTRIBUTE_ACCELERATION_SHAKE_ALERT:
        	// Float.toString keeps the decimal point, so 19.0F is written as "19.0", which
        	// Float.parseFloat in the decoder reads back as 19.0F.
        	return Float.toString(m_userInfo.getAccelerationShakeAlert());
        case ATTRIBUTE_ACCELERATION_AXES_SHAKE_ALERT:
        	return m_userInfo.getAccelerationAxesShakeAlert();
        case ATTRIBUTE_ACCELERATION_MANDOWN_ALERT:
        	return Float.toString(m_userInfo.getAccelerationMandownAlert());
            
        case ATTRIBUTE_ACCELERATION_PERIOD_SHAKE_ALERT:
        	return Integer.toString(m_userInfo.getAccelerationPeriodShakeAlert());
        case ATTRIBUTE_ACCELERATION_PERIOD_MANDOWN_ALERT:
        	return Integer.toString(m_userInfo.getAccelerationPeriodMandownAlert());
        case ATTRIBUTE_RESET_PERIOD_SHAKE_ALERT:
        	return Integer.toString(m_userInfo.getResetPeriodShakeAlert());
            
        case ATTRIBUTE_USER_ENABLED_SHAKE_ALERT:
            return m_userInfo.isUserEnabledShakeAlert() ? "true" : "false";
        case ATTRIBUTE_USER_ENABLED_MANDOWN_ALERT:
            return m_userInfo.isUserEnabledMandownAlert() ? "true" : "false";
        case ATTRIBUTE_ENABLE_SHAKE_ALERT:
            return m_userInfo.isShakeAlertEnabled() ? "true" : "false";
        case ATTRIBUTE_ENABLE_MANDOWN_ALERT:
            return m_userInfo.isMandownAlertEnabled() ? "true" : "false";
        // An index outside 0..31 has no setting and yields null without touching m_userInfo.
        default:
            return null;
        }
    }

    /**
     * Encode the alert settings to the specified serializer.
     * 
     * @param serializer
     *            KXmlSerializer to use
     * @param userInfo
     *            userInfo object to write
     * @throws Exception
     *            if the serializer fails
     */
    public static void encodeAlertSettings(KXmlSerializer serializer, ClientInfo userInfo) throws Exception {
        // The attributes set between startTag and endTag belong to this element, so these three
        // calls must run in this order. The element gets no child content.
        serializer.startTag(null, ELEMENT_ALERT_SETTINGS);

        // A fresh instance bound to userInfo is what setElementAttributes receives, so the values
        // come from this class's getValue reading those settings under the names in ATTRIBUTES.
        setElementAttributes(serializer, new AlertSettingAttributes(userInfo));

        serializer.endTag(null, ELEMENT_ALERT_SETTINGS);
    }

    /**
     * Decode the alert attributes on this element.
     * 
     * @param parser
     *            KXmlParser set to alert settings element
     * @param userInfo
     *            userInfo object to set values into
     */
    public static void decodeAlertSettingAttributes(KXmlParser parser, ClientInfo userInfo) {
        // Bound to null because only getName is needed here. The parser must already be on the
        // alert settings element: this method neither checks the tag name nor moves the parser.
        AlertSettingAttributes helper = new AlertSettingAttributes(null);
        // Booleans use an exact "true".equals test, so a missing attribute (null), "false" and
        // "TRUE" all set false. No default other than false applies to any boolean here.
        userInfo.setCallRedAlertOnAmberExpiry("true".equals(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_CALL_RED_ALERT_ON_AMBER_EXPIRY))));
        userInfo.setCallRedAlertOnRedAlert("true".equals(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_CALL_RED_ALERT_ON_RED_ALERT))));
        // Each number is parsed in its own try block, so one bad or missing attribute falls back
        // to its default without skipping the rest. For example, a missing value makes
        // Integer.parseInt(null) throw NumberFormatException, and the notification type becomes 0.
        try {
            userInfo.setAmberExpiryNotificationType(Integer.parseInt(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_AMBER_EXPIRY_NOTIFICATION_TYPE))));
        } catch (Exception e) {
            userInfo.setAmberExpiryNotificationType(0);
        }
        try {
            userInfo.setAmberExpiryReminderTime(Integer.parseInt(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_AMBER_EXPIRY_REMINDER_TIME))));
        } catch (Exception e) {
            // The reminder time defaults to 5 when absent or not an integer. For example, "5m"
            // fails to parse and yields 5.
            userInfo.setAmberExpiryReminderTime(5);
        }
        try {
            userInfo.setAmberExpiryNotificationFrequency(Integer.parseInt(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_AMBER_REMINDER_REPEAT_FREQUENCY))));
        } catch (Exception e) {
            // The repeat frequency falls back to 60 on the same failures, and record-amber-audio
            // (next) falls back to 0.
            userInfo.setAmberExpiryNotificationFrequency(60);
        }
        try {
            userInfo.setRecordAmberAudio(Integer.parseInt(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_RECORD_AMBER_AUDIO))));
        } catch (Exception e) {
            userInfo.setRecordAmberAudio(0);
        }
        // Unlike the numbers, time lists have no default. If validateCSVTimes or the setter
        // throws, the catch is empty and the amber times already in userInfo are kept.
        try {
            userInfo.setAmberTimes(ClientInfo.validateCSVTimes(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_AMBER_TIMES))));
        } catch (Exception e) {
        }
        try {
            // A failure here likewise leaves the existing delay times in userInfo unchanged.
            userInfo.setDelayTimes(ClientInfo.validateCSVTimes(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_DELAY_TIMES))));
        } catch (Exception e) {
        }

        // Both phone numbers are stored exactly as getAttributeValue returns them, with no
        // parsing, check or default.
        userInfo.setRedAlertNo(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_RED_ALERT_NO)));
        userInfo.setAmberAlertNo(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_AMBER_ALERT_NO)));
        
        // These eight flags all use the same exact "true" test, so an element written without them
        // turns every flag off.
        userInfo.setShakeAlertEnabled("true".equals(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_ENABLE_SHAKE_ALERT))));
        userInfo.setMandownAlertEnabled("true".equals(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_ENABLE_MANDOWN_ALERT))));
        
        userInfo.setUserEnabledShakeAlert("true".equals(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_USER_ENABLED_SHAKE_ALERT))));
        userInfo.setUserEnabledMandownAlert("true".equals(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_USER_ENABLED_MANDOWN_ALERT))));
        
        userInfo.setUserDisableShakeAlert("true".equals(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_USER_DISABLE_SHAKE_ALERT))));
        userInfo.setUserDisableMandownAlert("true".equals(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_USER_DISABLE_MANDOWN_ALERT))));
        
        userInfo.setUserCalibrateShakeAlert("true".equals(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_USER_CALIBRATE_SHAKE_ALERT))));
        userInfo.setUserCalibrateMandownAlert("true".equals(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_USER_CALIBRATE_MANDOWN_ALERT))));
        
        userInfo.setUserConfigureShakeAlert("true".equals(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_USER_CONFIGURE_SHAKE_ALERT))));
        userInfo.setUserConfigureMandownAlert("true".equals(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_USER_CONFIGURE_MANDOWN_ALERT))));
        
        userInfo.setEnableShakeAlertOnAmber("true".equals(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_ENABLE_SHAKE_ALERT_ON_AMBER))));
        userInfo.setEnableMandownAlertOnAmber("true".equals(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_ENABLE_MANDOWN_ALERT_ON_AMBER))));
        
        // The axes string is also copied as read, without parsing or a default.
        userInfo.setAccelerationAxesShakeAlert(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_ACCELERATION_AXES_SHAKE_ALERT)));

        // Shake and mandown warnings have different defaults: notification 1 here versus 0 next,
        // then period 10 for shake versus 30 for mandown.
        try {
        	userInfo.setShakeWarningNotification(Integer.parseInt(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_SHAKE_WARNING_NOTIFICATION))));
        } catch (Exception e) {
        	userInfo.setShakeWarningNotification(1);
        }

        try {
        	userInfo.setMandownWarningNotification(Integer.parseInt(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_MANDOWN_WARNING_NOTIFICATION))));
        } catch (Exception e) {
        	userInfo.setMandownWarningNotification(0);
        }

        try {
        	userInfo.setShakeWarningPeriod(Integer.parseInt(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_SHAKE_WARNING_PERIOD))));
        } catch (Exception e) {
        	userInfo.setShakeWarningPeriod(10);
        }

        try {
        	userInfo.setMandownWarningPeriod(Integer.parseInt(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_MANDOWN_WARNING_PERIOD))));
        } catch (Exception e) {
        	userInfo.setMandownWarningPeriod(30);
        }

        // Acceleration thresholds are parsed as floats, so both "18.5" and "18" are accepted. A
        // failure sets 19.0F for shake and 1.0F for mandown.
        try {
        	userInfo.setAccelerationShakeAlert(Float.parseFloat(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_ACCELERATION_SHAKE_ALERT))));
        } catch (Exception e) {
        	userInfo.setAccelerationShakeAlert(19.0F);
        }

        try {
        	userInfo.setAccelerationMandownAlert(Float.parseFloat(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_ACCELERATION_MANDOWN_ALERT))));
        } catch (Exception e) {
        	userInfo.setAccelerationMandownAlert(1.0F);
        }
        
        // Acceleration periods fall back to 1500 for shake and 30000 for mandown, and the shake
        // reset period further on falls back to 400.
        try {
        	userInfo.setAccelerationPeriodShakeAlert(Integer.parseInt(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_ACCELERATION_PERIOD_SHAKE_ALERT))));
        } catch (Exception e) {
        	userInfo.setAccelerationPeriodShakeAlert(1500);
        }

        try {
        	userInfo.setAccelerationPeriodMandownAlert(Integer.parseInt(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_ACCELERATION_PERIOD_MANDOWN_ALERT))));
        } catch (Exception e) {
        	userInfo.setAccelerationPeriodMandownAlert(30000);
        }

        try {
        	userInfo.setResetPeriodShakeAlert(Integer.parseInt(parser.getAttributeValue(null, helper.getName(ATTRIBUTE_RESET_PERIOD_SHAKE_ALERT))));
        } catch (Exception e) {
        	userInfo.setResetPeriodShakeAlert(400);
        }
    }
}
