/*
 * Maps the application state held in an AppInfo to and from the attributes of one "app-settings"
 * XML element. Index constants and the names in ATTRIBUTES share positions, and getValue turns an
 * index into the text written for it by reading the bound AppInfo. encodeAppSettings wraps
 * setElementAttributes in the element's start and end tags. decodeAppSettings checks that the
 * parser is on that start tag, copies the attributes into an AppInfo through decodeAttributes,
 * then requires the matching end tag next. Unparsable numbers fall back to defaults, except three
 * that keep their previous value.
 */
package org.zaldetia.alertclient.android.misc.settings.coding;

import org.zaldetia.alertclient.android.misc.settings.AppInfo;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

/**
 * application settings attributes
 * 
 */
public class AppInfoCoding extends ClientAttributes {
    /**
     * Read by getValue. It is null in the instance decodeAttributes creates, which only looks up
     * names, so getValue must not be called there.
     */
    AppInfo m_appInfo;

    public AppInfoCoding(AppInfo appInfo) {
        m_appInfo = appInfo;
        // Positions must equal the ATTRIBUTE_ constants below, for example "SMS-PORT" at 9 for
        // ATTRIBUTE_SMS_PORT. "LOG-CATEGORIES" keeps index 10 occupied even though its value is
        // always empty and is never read back.
        ATTRIBUTES = new String[] { "INIT-STATUS", "INIT-FAILURE", "INIT-SENT", "SERVER-CHECK-OK", "DEBUG-MODE", "TEST-MODE", "FIRST-OPTIONS-LOAD",
                "CURRENT-SCREEN", "LAST-STATUS-REPORT", "SMS-PORT", "LOG-CATEGORIES", "SIRFSTUDIO-REGISTERED", "APP-ALIVE-TIME", "PERMISSIONS-DONT-ASK",
                "SELECTED-AMBER-DURATION", "SELECTED-DELAY-DURATION", "SENT-ALERT-TYPE", "SENT-ALERT-TIME", "DEVICE-TYPE"};
    }

    /**
     * Indices 0 to 18, one for each name in ATTRIBUTES, shared by getValue and decodeAttributes.
     */
    protected final static int ATTRIBUTE_INIT_STATUS = 0;
    protected final static int ATTRIBUTE_INIT_FAILURE = 1;
    protected final static int ATTRIBUTE_INIT_SENT = 2;
    protected final static int ATTRIBUTE_SERVER_CHECK_OK = 3;
    protected final static int ATTRIBUTE_DEBUG_MODE = 4;
    protected final static int ATTRIBUTE_TEST_MODE = 5;
    protected final static int ATTRIBUTE_FIRST_OPTIONS_LOAD = 6;
    protected final static int ATTRIBUTE_CURRENT_SCREEN = 7;
    protected final static int ATTRIBUTE_LAST_STATUS_REPORT = 8;
    protected final static int ATTRIBUTE_SMS_PORT = 9;
    protected final static int ATTRIBUTE_LOG_CATEGORIES = 10;
    protected final static int ATTRIBUTE_SIRFSTUDIO_REGISTERED = 11;
    protected final static int ATTRIBUTE_APP_ALIVE_TIME = 12;
    protected final static int ATTRIBUTE_PERMISSIONS_DONT_ASK = 13;
    protected final static int ATTRIBUTE_SELECTED_AMBER_DURATION = 14;
    protected final static int ATTRIBUTE_SELECTED_DELAY_DURATION = 15;
    protected final static int ATTRIBUTE_SENT_ALERT_TYPE = 16;
    protected final static int ATTRIBUTE_SENT_ALERT_TIME = 17;
    protected final static int ATTRIBUTE_DEVICE_TYPE = 18;

    protected final static String ELEMENT_APP_INFO = "app-settings";

    /**
     * Reads every attribute except LOG-CATEGORIES from the current start tag. It is only called
     * from decodeAppSettings, after the tag name has been checked.
     */
    private static void decodeAttributes(KXmlParser parser, AppInfo appInfo) {
        AppInfoCoding coding = new AppInfoCoding(null);
        // The failure text is copied exactly as returned, with no default.
        appInfo.setInitialisationFailure(parser.getAttributeValue(null, coding.getName(ATTRIBUTE_INIT_FAILURE)));
        // Booleans need the exact text "true", so a missing attribute or any other spelling sets
        // false.
        appInfo.setSiRFstudioRegistered("true".equals(parser.getAttributeValue(null, coding.getName(ATTRIBUTE_SIRFSTUDIO_REGISTERED))));
        appInfo.setDebugMode("true".equals(parser.getAttributeValue(null, coding.getName(ATTRIBUTE_DEBUG_MODE))));
        appInfo.setIsFirstOptionsLoad("true".equals(parser.getAttributeValue(null, coding.getName(ATTRIBUTE_FIRST_OPTIONS_LOAD))));
        appInfo.setInitialisationSent("true".equals(parser.getAttributeValue(null, coding.getName(ATTRIBUTE_INIT_SENT))));
        appInfo.setServerCheckPassed("true".equals(parser.getAttributeValue(null, coding.getName(ATTRIBUTE_SERVER_CHECK_OK))));
        appInfo.setTestMode("true".equals(parser.getAttributeValue(null, coding.getName(ATTRIBUTE_TEST_MODE))));
        appInfo.setPermissionsDontAsk("true".equals(parser.getAttributeValue(null, coding.getName(ATTRIBUTE_PERMISSIONS_DONT_ASK))));
        // Each number is parsed in its own try block, so one bad value does not stop the rest. A
        // missing or non-numeric alive time becomes 0L.
        try {
            appInfo.setAppAliveTime(Long.parseLong(parser.getAttributeValue(null, coding.getName(ATTRIBUTE_APP_ALIVE_TIME))));
        } catch (Exception e) {
            appInfo.setAppAliveTime(0L);
        }
        try {
            appInfo.setCurrentScreen(Integer.parseInt(parser.getAttributeValue(null, coding.getName(ATTRIBUTE_CURRENT_SCREEN))));
        } catch (Exception e) {
            appInfo.setCurrentScreen(0);
        }
        // Init status, last status report and SMS port have empty catches, so a missing or
        // non-numeric value leaves whatever AppInfo already held. For example, "abc" for SMS-PORT
        // keeps the earlier port.
        try {
            appInfo.setInitialisationStatus(Integer.parseInt(parser.getAttributeValue(null, coding.getName(ATTRIBUTE_INIT_STATUS))));
        } catch (Exception e) {
        }
        try {
            appInfo.setLastStatusReport(Integer.parseInt(parser.getAttributeValue(null, coding.getName(ATTRIBUTE_LAST_STATUS_REPORT))));
        } catch (Exception e) {
        }
        try {
            appInfo.setSMSPort(Integer.parseInt(parser.getAttributeValue(null, coding.getName(ATTRIBUTE_SMS_PORT))));
        } catch (Exception e) {
        }
        // The last-selected durations, last sent alert type and device type use -1, and the sent
        // alert time uses -1L, when the value is absent or unparsable. For example, no
        // SENT-ALERT-TYPE attribute sets the type to -1.
        try {
            appInfo.setLastSelectedAmberDuration(Integer.parseInt(parser.getAttributeValue(null, coding.getName(ATTRIBUTE_SELECTED_AMBER_DURATION))));
        } catch (Exception e) {
            appInfo.setLastSelectedAmberDuration(-1);
        }
        try {
            appInfo.setLastSelectedDelayDuration(Integer.parseInt(parser.getAttributeValue(null, coding.getName(ATTRIBUTE_SELECTED_DELAY_DURATION))));
        } catch (Exception e) {
            appInfo.setLastSelectedDelayDuration(-1);
        }
        try {
            appInfo.setLastSentAlertType(Integer.parseInt(parser.getAttributeValue(null, coding.getName(ATTRIBUTE_SENT_ALERT_TYPE))));
        } catch (Exception e) {
            appInfo.setLastSentAlertType(-1);
        }
        try {
            appInfo.setLastSentAlertTime( Long.parseLong(parser.getAttributeValue(null, coding.getName(ATTRIBUTE_SENT_ALERT_TIME))));
        } catch (Exception e) {
            appInfo.setLastSentAlertTime(-1L);
        }
        try {
            appInfo.setDeviceType( Integer.parseInt(parser.getAttributeValue(null, coding.getName(ATTRIBUTE_DEVICE_TYPE))));
        } catch (Exception e) {
            appInfo.setDeviceType(-1);
        }
    }

    @Override
    public String getValue(int attribute) {
        // Booleans become lowercase "true" or "false" to match the exact test in decodeAttributes,
        // and numbers use Integer.toString or Long.toString. An index outside 0..18 yields null
        // without touching m_appInfo.
        switch (attribute) {
        case ATTRIBUTE_INIT_STATUS:
            return Integer.toString(m_appInfo.getInitialisationStatus());
        case ATTRIBUTE_INIT_FAILURE:
            return m_appInfo.getInitialisationFailure();
        case ATTRIBUTE_INIT_SENT:
            return m_appInfo.getInitialisationSent() ? "true" : "false";
        case ATTRIBUTE_SERVER_CHECK_OK:
            return m_appInfo.getServerCheckPassed() ? "true" : "false";
        case ATTRIBUTE_DEBUG_MODE:
            return m_appInfo.isDebugMode() ? "true" : "false";
        case ATTRIBUTE_TEST_MODE:
            return m_appInfo.isTestMode() ? "true" : "false";
        case ATTRIBUTE_FIRST_OPTIONS_LOAD:
            return m_appInfo.isFirstOptionsLoad() ? "true" : "false";
        case ATTRIBUTE_CURRENT_SCREEN:
            return Integer.toString(m_appInfo.getCurrentScreen());
        case ATTRIBUTE_LAST_STATUS_REPORT:
            return Integer.toString(m_appInfo.getLastStatusReport());
        case ATTRIBUTE_SMS_PORT:
            return Integer.toString(m_appInfo.getSMSPort());
        case ATTRIBUTE_LOG_CATEGORIES:
            // Log categories are always written as an empty value and are not decoded.
            return "";
        case ATTRIBUTE_SIRFSTUDIO_REGISTERED:
            return m_appInfo.isSiRFstudioRegistered() ? "true" : "false";
        case ATTRIBUTE_APP_ALIVE_TIME:
            return Long.toString(m_appInfo.getAppAliveTime());
        case ATTRIBUTE_PERMISSIONS_DONT_ASK:
            return m_appInfo.getPermissionsDontAsk() ? "true" : "false";
        case ATTRIBUTE_SELECTED_AMBER_DURATION:
            return Integer.toString(m_appInfo.getLastSelectedAmberDuration());
        case ATTRIBUTE_SELECTED_DELAY_DURATION:
            return Integer.toString(m_appInfo.getLastSelectedDelayDuration());
        case ATTRIBUTE_SENT_ALERT_TYPE:
            return Integer.toString(m_appInfo.getLastSentAlertType());
        case ATTRIBUTE_SENT_ALERT_TIME:
            return Long.toString(m_appInfo.getLastSentAlertTime());
        case ATTRIBUTE_DEVICE_TYPE:
            return Integer.toString(m_appInfo.getDeviceType());
        default:
            return null;
        }
    }

    /**
     * @param xmlBuilder
     *            serializer to write the app settings element to
     * @param appInfo
     *            app settings to write
     */
    public static void encodeAppSettings(KXmlSerializer xmlBuilder, AppInfo appInfo) throws Exception {
        // Start tag, attributes, then end tag, in that order, so the values from getValue of an
        // instance bound to appInfo land on this element, which gets no content.
        xmlBuilder.startTag(null, ELEMENT_APP_INFO);
        setElementAttributes(xmlBuilder, new AppInfoCoding(appInfo));
        xmlBuilder.endTag(null, ELEMENT_APP_INFO);
    }

    /**
     * @param xpp
     *            parser positioned on the app settings element
     * @param appInfo
     *            app settings to set values into
     */
    public static void decodeAppSettings(KXmlParser xpp, AppInfo appInfo) throws Exception {
        // require throws if the parser is not on that event with the name "app-settings".
        xpp.require(KXmlParser.START_TAG, null, ELEMENT_APP_INFO);
        // Runs only after the start tag check has passed, so the attributes are always read from
        // an "app-settings" element.
        decodeAttributes(xpp, appInfo);
        // nextTag must land on this element's own end tag, because a child element here makes the
        // next require throw. On return the parser sits on the end tag.
        xpp.nextTag();
        xpp.require(KXmlParser.END_TAG, null, ELEMENT_APP_INFO);
    }
}
