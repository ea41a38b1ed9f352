package org.zaldetia.alertclient.android.misc.settings.coding;

import java.io.IOException;

import org.zaldetia.alertclient.android.misc.settings.AccountInfo;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;
import org.zaldetia.alertclient.android.xml.XmlPullParserException;

/**
 * Class to process notification settings
 */
public class NotificationAttributes extends ClientAttributes {

	/**
	 * Element indicating encoded parent setting
	 */
	public static final String ELEMENT_NOTIFICATIONS = "notifications"; //$NON-NLS-1$
	
	/**
	 * Element indicating encoded network coverage alert setting
	 */
	protected static final String ELEMENT_NOTIFICATION_COVERAGE = "notification-net"; //$NON-NLS-1$

	/**
	 * Element indicating encoded GPS availability alert setting
	 */
	protected static final String ELEMENT_NOTIFICATION_GPS = "notification-gps"; //$NON-NLS-1$

	/**
	 * Element indicating encoded HTTP failure alert setting
	 */
	protected static final String ELEMENT_NOTIFICATION_HTTP = "notification-http"; //$NON-NLS-1$

	/**
	 * Element indicating encoded reporting modification alert setting
	 */
	protected static final String ELEMENT_NOTIFICATION_REPORTING = "notification-rep"; //$NON-NLS-1$
	
	/**
     * Element indicating encoded software status notification
     */
    protected static final String ELEMENT_NOTIFICATION_SOFTWARE = "notification-sw"; //$NON-NLS-1$
	
	/**
	 * Notification time value
	 */
	int m_iTime;
	
	/**
	 * HTTP time out attribute
	 */
	protected static final String ATTRIBUTE_HTTP_TIMEOUT = "http-timeout"; //$NON-NLS-1$

	/**
	 * SMS time out attribute
	 */
	protected static final String ATTRIBUTE_SMS_TIMEOUT = "sms-timeout"; //$NON-NLS-1$
	
	/**
	 * Attribute indicating alert notification status
	 */
	boolean m_bEnabled;
	
	/**
	 * Attribute indicating alert notification values description
	 */
	String m_sDescription;
	
	/**
	 * Enabled attribute
	 */
	public static final int ATTRIBUTE_ENABLED = 0;
	
	/**
	 * Time attribute
	 */
	public static final int ATTRIBUTE_TIME = 1;

	/**
	 * Description attribute
	 */
	public static final int ATTRIBUTE_DESC = 2;
	
	/**
	 * Constructor
	 */
	public NotificationAttributes(){
		
		// Each name's position must equal its ATTRIBUTE_ index: ENABLED is 0, TIME is 1, DESC is
		// 2.
		ATTRIBUTES = new String[] { "ENABLED", //$NON-NLS-1$
									"TIME", //$NON-NLS-1$
									"DESC"}; //$NON-NLS-1$
	}
	
	/**
	 * Method to encode notification settings to XML
	 * @param serializer
	 * @param accountInfo
	 * @throws Exception
	 */
	public static void encodeNotifications(KXmlSerializer serializer, AccountInfo accountInfo) throws Exception {
		// Notifications start element
		serializer.startTag(null, ELEMENT_NOTIFICATIONS);
		// Add HTTP time out attribute
		serializer.attribute(null, ATTRIBUTE_HTTP_TIMEOUT, Integer.toString(accountInfo.getNotifyHTTPRetryTimeout()));
		// Add SMS time out attribute
		serializer.attribute(null, ATTRIBUTE_SMS_TIMEOUT, Integer.toString(accountInfo.getNotifySMSRetryTimeout()));
		// GPS notification
		serializer.startTag(null, ELEMENT_NOTIFICATION_GPS);
		// A fresh instance is built only to look up the attribute name, because getName is an
		// instance method that depends on ATTRIBUTES.
		serializer.attribute(null, new NotificationAttributes().getName(ATTRIBUTE_TIME), Integer.toString(accountInfo.notifyGpsAvailability()));
		// The description is written for readability only. decodeNotifications never reads it
		// back.
		serializer.attribute(null, new NotificationAttributes().getName(ATTRIBUTE_DESC), "GPS Availability");
		serializer.endTag(null, ELEMENT_NOTIFICATION_GPS);
		// Network coverage notification
		serializer.startTag(null, ELEMENT_NOTIFICATION_COVERAGE);
		serializer.attribute(null, new NotificationAttributes().getName(ATTRIBUTE_TIME), Integer.toString(accountInfo.notifyNetworkCoverage()));
		serializer.attribute(null, new NotificationAttributes().getName(ATTRIBUTE_DESC), "Coverage");
		serializer.endTag(null, ELEMENT_NOTIFICATION_COVERAGE);
		// HTTP failure notification
		serializer.startTag(null, ELEMENT_NOTIFICATION_HTTP);
		serializer.attribute(null, new NotificationAttributes().getName(ATTRIBUTE_TIME), Integer.toString(accountInfo.notifyHttpFailures()));
		serializer.attribute(null, new NotificationAttributes().getName(ATTRIBUTE_DESC), "HTTP Failures");
		serializer.endTag(null, ELEMENT_NOTIFICATION_HTTP);
		// Reporting modification notification
		serializer.startTag(null, ELEMENT_NOTIFICATION_REPORTING);
		// The reporting and software elements carry an enabled flag rather than a time value, and
		// they decode by exact match on "true".
		serializer.attribute(null, new NotificationAttributes().getName(ATTRIBUTE_ENABLED), accountInfo.notifyReportingModified() ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
		serializer.attribute(null, new NotificationAttributes().getName(ATTRIBUTE_DESC), "Reporting Modified");
		serializer.endTag(null, ELEMENT_NOTIFICATION_REPORTING);
		// Software status notification
		serializer.startTag(null, ELEMENT_NOTIFICATION_SOFTWARE);
        serializer.attribute(null, new NotificationAttributes().getName(ATTRIBUTE_ENABLED), accountInfo.notifySwStatus() ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
	    serializer.attribute(null, new NotificationAttributes().getName(ATTRIBUTE_DESC), "Software Status");
	    serializer.endTag(null, ELEMENT_NOTIFICATION_SOFTWARE);
		// Notifications end element
		serializer.endTag(null, ELEMENT_NOTIFICATIONS);
	}
	
	/**
	 * Method to code notifications into account information
	 * @param pullParser
	 * @param accountInfo
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public static void decodeNotifications(KXmlParser pullParser, AccountInfo accountInfo) throws IOException, XmlPullParserException {
		// Try reading HTTP time out
		try { accountInfo.setNotifyHTTPRetryTimeout(Integer.parseInt(pullParser.getAttributeValue(null, ATTRIBUTE_HTTP_TIMEOUT))); }
		catch (Exception ex) {}
		// Try reading SMS time out
		try { accountInfo.setNotifySMSRetryTimeout(Integer.parseInt(pullParser.getAttributeValue(null, ATTRIBUTE_SMS_TIMEOUT))); }
		catch (Exception ex) {}
		// Get notifications and process until the end tag event
		while (pullParser.nextTag() != KXmlParser.END_TAG) {
			// Unlike the timeouts above, these parseInt calls are not guarded. A missing or
			// non-numeric TIME attribute throws NumberFormatException out of this method. Any
			// element name not listed here is skipped without effect.
			if (pullParser.getName().equals(ELEMENT_NOTIFICATION_GPS)) 
				// GPS availability notification
				accountInfo.setNotifyGpsAvailability(Integer.parseInt(pullParser.getAttributeValue(null, new NotificationAttributes().getName(ATTRIBUTE_TIME))));
			else if (pullParser.getName().equals(ELEMENT_NOTIFICATION_COVERAGE))
				// Network coverage notification
				accountInfo.setNotifyNetworkCoverage(Integer.parseInt(pullParser.getAttributeValue(null, new NotificationAttributes().getName(ATTRIBUTE_TIME))));
			else if (pullParser.getName().equals(ELEMENT_NOTIFICATION_HTTP))
				// HTTP failure notification
				accountInfo.setNotifyHttpFailures(Integer.parseInt(pullParser.getAttributeValue(null, new NotificationAttributes().getName(ATTRIBUTE_TIME))));
			else if (pullParser.getName().equals(ELEMENT_NOTIFICATION_REPORTING))
				// Reporting modification notification
				accountInfo.setNotifyReportingModified("true".equals(pullParser.getAttributeValue(null, new NotificationAttributes().getName(ATTRIBUTE_ENABLED)))); //$NON-NLS-1$
			else if (pullParser.getName().equals(ELEMENT_NOTIFICATION_SOFTWARE))
                // Software status (locking) notification
			    accountInfo.setNotifySwStatus("true".equals(pullParser.getAttributeValue(null, new NotificationAttributes().getName(ATTRIBUTE_ENABLED)))); //$NON-NLS-1$
			// Each notification element is expected to be empty, so next() moves the parser onto
			// its end tag before nextTag looks for the following sibling.
			pullParser.next();
		}
	}
	
	/**
	 * Notifications write their attributes directly rather than through setElementAttributes, so
	 * no value lookup is needed here.
	 */
	@Override
	public String getValue(int iAttribute) {
		return null;
	}
}
