package org.zaldetia.alertclient.android.misc.settings.coding;

import org.zaldetia.alertclient.android.misc.settings.LockScreenInfo;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

/**
 * Class to encode settings
 */
public class LockScreenCoding extends ClientAttributes {

	/**
	 * Element indicating encoded parent setting
	 */
	protected static final String ELEMENT_INFO = "lock-screen-settings"; //$NON-NLS-1$
	
	/**
	 * Referenced lock screen settings class
	 */
	LockScreenInfo m_info;
	
	/**
	 * Attribute index for allow edit status attribute
	 */
	protected static final int ATTRIBUTE_ALLOW_EDIT_LOCK_SCREEN_SETTINGS = 0;
	
	/**
	 * Attribute index for enabled status attribute
	 */
	protected static final int ATTRIBUTE_ENABLED = 1;
	
	/**
	 * Attribute index for red button enabled attribute
	 */
	protected static final int ATTRIBUTE_RED_BUTTON_ENABLED = 2;
	
	/**
	 * Attribute index for red button terminator clicks attribute
	 */
	protected static final int ATTRIBUTE_RED_BUTTON_CLICKS = 3;
	
	/**
	 * Attribute index for red button terminator time period attribute
	 */
	protected static final int ATTRIBUTE_RED_BUTTON_TIME_PERIOD = 4;
	
	/**
	 * Attribute index for red button terminator delay attribute
	 */
	protected static final int ATTRIBUTE_RED_BUTTON_DELAY = 5;
	
	/**
	 * Attribute index for red button notification period attribute
	 */
	protected static final int ATTRIBUTE_RED_BUTTON_NOTIFICATION = 6;
	
	/**
	 * Attribute index for amber button enabled attribute
	 */
	protected static final int ATTRIBUTE_AMBER_BUTTON_ENABLED = 7;
	
	/**
	 * Attribute index for amber button terminator clicks attribute
	 */
	protected static final int ATTRIBUTE_AMBER_BUTTON_CLICKS = 8;
	
	/**
	 * Attribute index for amber button terminator time period attribute
	 */
	protected static final int ATTRIBUTE_AMBER_BUTTON_TIME_PERIOD = 9;
	
	/**
	 * Attribute index for amber button terminator delay attribute
	 */
	protected static final int ATTRIBUTE_AMBER_BUTTON_DELAY = 10;
	
	/**
	 * Attribute index for amber button notification period attribute
	 */
	protected static final int ATTRIBUTE_AMBER_BUTTON_NOTIFICATION = 11;
	
	/**
	 * Attribute index for delay button enabled attribute
	 */
	protected static final int ATTRIBUTE_DELAY_BUTTON_ENABLED = 12;
	
	/**
	 * Attribute index for delay button terminator clicks attribute
	 */
	protected static final int ATTRIBUTE_DELAY_BUTTON_CLICKS = 13;
	
	/**
	 * Attribute index for delay button terminator time period attribute
	 */
	protected static final int ATTRIBUTE_DELAY_BUTTON_TIME_PERIOD = 14;
	
	/**
	 * Attribute index for delay button terminator delay attribute
	 */
	protected static final int ATTRIBUTE_DELAY_BUTTON_DELAY = 15;
	
	/**
	 * Attribute index for delay button notification period attribute
	 */
	protected static final int ATTRIBUTE_DELAY_BUTTON_NOTIFICATION = 16;

	/**
	 * Attribute index for cancel button enabled attribute
	 */
	protected static final int ATTRIBUTE_CANCEL_BUTTON_ENABLED = 17;
	
	/**
	 * Attribute index for cancel button terminator clicks attribute
	 */
	protected static final int ATTRIBUTE_CANCEL_BUTTON_CLICKS = 18;
	
	/**
	 * Attribute index for cancel button terminator time period attribute
	 */
	protected static final int ATTRIBUTE_CANCEL_BUTTON_TIME_PERIOD = 19;
	
	/**
	 * Attribute index for cancel button terminator delay attribute
	 */
	protected static final int ATTRIBUTE_CANCEL_BUTTON_DELAY = 20;
	
	/**
	 * Attribute index for cancel button notification period attribute
	 */
	protected static final int ATTRIBUTE_CANCEL_BUTTON_NOTIFICATION = 21;
	
	/**
	 * Constructor for lock screen settings attribute
	 */
	public LockScreenCoding(LockScreenInfo info) {
		// The reference is kept, not copied, so getValue reads the settings as they are at encode
		// time. A null info is allowed only when the instance is used just for getName, as in
		// decodeAttributes.
		m_info = info;
		// The position of each name must match its ATTRIBUTE_ index constant, so
		// getName(ATTRIBUTE_RED_BUTTON_CLICKS) yields "red-clicks". Adding or reordering a name
		// without moving the constant breaks both encoding and decoding.
		ATTRIBUTES = new String[] { "allow-edit-settings", //$NON-NLS-1$
									"enabled", //$NON-NLS-1$
									"red-enabled", //$NON-NLS-1$
									"red-clicks", //$NON-NLS-1$
									"red-period", //$NON-NLS-1$
									"red-delay", //$NON-NLS-1$
									"red-notif", //$NON-NLS-1$
									"amber-enabled", //$NON-NLS-1$
									"amber-clicks", //$NON-NLS-1$
									"amber-period", //$NON-NLS-1$
									"amber-delay", //$NON-NLS-1$
									"amber-notif", //$NON-NLS-1$
									"delay-enabled", //$NON-NLS-1$
									"delay-clicks", //$NON-NLS-1$
									"delay-period", //$NON-NLS-1$
									"delay-delay", //$NON-NLS-1$
									"delay-notif", //$NON-NLS-1$
									"cancel-enabled", //$NON-NLS-1$
									"cancel-clicks", //$NON-NLS-1$
									"cancel-period", //$NON-NLS-1$
									"cancel-delay", //$NON-NLS-1$
									"cancel-notif"}; //$NON-NLS-1$
	}
	
	/**
	 * Gets attribute value.
	 * 
	 * @param iAttribute attribute index to return
	 * @return attribute value
	 */
	public String getValue(int iAttribute) {
		// Booleans are written as the literal strings "true" or "false" because decodeAttributes
		// treats only an exact "true" as enabled. Any index outside 0 to 21 falls through and
		// returns null.
		switch (iAttribute) {
			case ATTRIBUTE_ALLOW_EDIT_LOCK_SCREEN_SETTINGS: return m_info.getAllowEdit() ? "true" : "false"; //$NON-NLS-1$ //$NON-NLS-2$
			case ATTRIBUTE_ENABLED: return m_info.isEnabled() ? "true" : "false"; //$NON-NLS-1$ //$NON-NLS-2$
			case ATTRIBUTE_RED_BUTTON_ENABLED: return m_info.redButton().isEnabled() ? "true" : "false"; //$NON-NLS-1$ //$NON-NLS-2$
			// Integer.toString on the returned value means a null Integer from getClicks would
			// throw here, even though decoding may store null.
			case ATTRIBUTE_RED_BUTTON_CLICKS: return Integer.toString(m_info.redButton().getClicks());
			case ATTRIBUTE_RED_BUTTON_TIME_PERIOD: return Integer.toString(m_info.redButton().getTimePeriod());
			case ATTRIBUTE_RED_BUTTON_DELAY: return Integer.toString(m_info.redButton().getDelay());
			case ATTRIBUTE_RED_BUTTON_NOTIFICATION: return Integer.toString(m_info.redButton().getNotification());
			case ATTRIBUTE_AMBER_BUTTON_ENABLED: return m_info.amberButton().isEnabled() ? "true" : "false"; //$NON-NLS-1$ //$NON-NLS-2$
			case ATTRIBUTE_AMBER_BUTTON_CLICKS: return Integer.toString(m_info.amberButton().getClicks());
			case ATTRIBUTE_AMBER_BUTTON_TIME_PERIOD: return Integer.toString(m_info.amberButton().getTimePeriod());
			case ATTRIBUTE_AMBER_BUTTON_DELAY: return Integer.toString(m_info.amberButton().getDelay());
			case ATTRIBUTE_AMBER_BUTTON_NOTIFICATION: return Integer.toString(m_info.amberButton().getNotification());
			case ATTRIBUTE_DELAY_BUTTON_ENABLED: return m_info.delayButton().isEnabled() ? "true" : "false"; //$NON-NLS-1$ //$NON-NLS-2$
			case ATTRIBUTE_DELAY_BUTTON_CLICKS: return Integer.toString(m_info.delayButton().getClicks());
			case ATTRIBUTE_DELAY_BUTTON_TIME_PERIOD: return Integer.toString(m_info.delayButton().getTimePeriod());
			case ATTRIBUTE_DELAY_BUTTON_DELAY: return Integer.toString(m_info.delayButton().getDelay());
			case ATTRIBUTE_DELAY_BUTTON_NOTIFICATION: return Integer.toString(m_info.delayButton().getNotification());
			case ATTRIBUTE_CANCEL_BUTTON_ENABLED: return m_info.cancelButton().isEnabled() ? "true" : "false"; //$NON-NLS-1$ //$NON-NLS-2$
			case ATTRIBUTE_CANCEL_BUTTON_CLICKS: return Integer.toString(m_info.cancelButton().getClicks());
			case ATTRIBUTE_CANCEL_BUTTON_TIME_PERIOD: return Integer.toString(m_info.cancelButton().getTimePeriod());
			case ATTRIBUTE_CANCEL_BUTTON_DELAY: return Integer.toString(m_info.cancelButton().getDelay());
			case ATTRIBUTE_CANCEL_BUTTON_NOTIFICATION: return Integer.toString(m_info.cancelButton().getNotification());
		}
		// Return null
		return null;
	}
	
	/**
	 * Decode setting attributes
	 * 
	 * @param kpXmlPullParser  TAP data parser
	 * @param settings 		   LockScreenInfo update
	 */
	private static void decodeAttributes(KXmlParser kpXmlPullParser, LockScreenInfo settings) {
		// This instance has no settings behind it and serves only to map indices to attribute
		// names. Calling getValue on it would throw a NullPointerException.
		LockScreenCoding launchInfo = new LockScreenCoding(null);
		
		// An absent attribute gives null, and "true".equals(null) is false, so a missing flag
		// decodes as disabled rather than failing.
		settings.setEnabled("true".equals(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_ENABLED)))); //$NON-NLS-1$
		settings.setAllowEdit("true".equals(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_ALLOW_EDIT_LOCK_SCREEN_SETTINGS)))); //$NON-NLS-1$
		
		// Decode red button settings
		settings.redButton().setEnabled("true".equals(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_RED_BUTTON_ENABLED)))); //$NON-NLS-1$
		// A missing or non-numeric value makes parseInt throw. The field is then set to null
		// instead of keeping its previous value, so one bad number does not stop the remaining
		// fields from decoding.
		try { 
			settings.redButton().setClicks(Integer.parseInt(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_RED_BUTTON_CLICKS))));
		} catch (Exception ex) { settings.redButton().setClicks(null); }
		try { 
			settings.redButton().setTimePeriod(Integer.parseInt(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_RED_BUTTON_TIME_PERIOD))));
		} catch (Exception ex) { settings.redButton().setTimePeriod(null); }
		try { 
			settings.redButton().setDelay(Integer.parseInt(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_RED_BUTTON_DELAY))));
		} catch (Exception ex) { settings.redButton().setDelay(null); }
		try { 
			settings.redButton().setNotification(Integer.parseInt(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_RED_BUTTON_NOTIFICATION))));
		} catch (Exception ex) { settings.redButton().setNotification(null); }
		
		// Decode amber button settings
		settings.amberButton().setEnabled("true".equals(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_AMBER_BUTTON_ENABLED)))); //$NON-NLS-1$
		try { 
			settings.amberButton().setClicks(Integer.parseInt(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_AMBER_BUTTON_CLICKS))));
		} catch (Exception ex) { settings.amberButton().setClicks(null); }
		try { 
			settings.amberButton().setTimePeriod(Integer.parseInt(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_AMBER_BUTTON_TIME_PERIOD))));
		} catch (Exception ex) { settings.amberButton().setTimePeriod(null); }
		try { 
			settings.amberButton().setDelay(Integer.parseInt(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_AMBER_BUTTON_DELAY))));
		} catch (Exception ex) { settings.amberButton().setDelay(null); }
		try { 
			settings.amberButton().setNotification(Integer.parseInt(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_AMBER_BUTTON_NOTIFICATION))));
		} catch (Exception ex) { settings.amberButton().setNotification(null); }
		
		// Decode delay button settings
		settings.delayButton().setEnabled("true".equals(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_DELAY_BUTTON_ENABLED)))); //$NON-NLS-1$
		try { 
			settings.delayButton().setClicks(Integer.parseInt(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_DELAY_BUTTON_CLICKS))));
		} catch (Exception ex) { settings.delayButton().setClicks(null); }
		try { 
			settings.delayButton().setTimePeriod(Integer.parseInt(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_DELAY_BUTTON_TIME_PERIOD))));
		} catch (Exception ex) { settings.delayButton().setTimePeriod(null); }
		try { 
			settings.delayButton().setDelay(Integer.parseInt(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_DELAY_BUTTON_DELAY))));
		} catch (Exception ex) { settings.delayButton().setDelay(null); }
		try { 
			settings.delayButton().setNotification(Integer.parseInt(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_DELAY_BUTTON_NOTIFICATION))));
		} catch (Exception ex) { settings.delayButton().setNotification(null); }

		// Decode cancel button settings
		settings.cancelButton().setEnabled("true".equals(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_CANCEL_BUTTON_ENABLED)))); //$NON-NLS-1$
		try { 
			settings.cancelButton().setClicks(Integer.parseInt(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_CANCEL_BUTTON_CLICKS))));
		} catch (Exception ex) { settings.cancelButton().setClicks(null); }
		try { 
			settings.cancelButton().setTimePeriod(Integer.parseInt(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_CANCEL_BUTTON_TIME_PERIOD))));
		} catch (Exception ex) { settings.cancelButton().setTimePeriod(null); }
		try { 
			settings.cancelButton().setDelay(Integer.parseInt(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_CANCEL_BUTTON_DELAY))));
		} catch (Exception ex) { settings.cancelButton().setDelay(null); }
		try { 
			settings.cancelButton().setNotification(Integer.parseInt(kpXmlPullParser.getAttributeValue(null, launchInfo.getName(ATTRIBUTE_CANCEL_BUTTON_NOTIFICATION))));
		} catch (Exception ex) { settings.cancelButton().setNotification(null); }
	}
	
	/**
	 * Encode settings.
	 * @param serializer 
	 * Serializer
	 * @param settings
	 * Lock screen settings to code
	 * @throws Exception
	 * exception 
	 */
	public static void encodeSettings(KXmlSerializer serializer, LockScreenInfo settings) throws Exception {
		// Lock screen info start element
		serializer.startTag(null, ELEMENT_INFO);
		// The element's attributes come from getValue for every index in ATTRIBUTES.
		setElementAttributes(serializer, new LockScreenCoding(settings));
		// Lock screen info end element
		serializer.endTag(null, ELEMENT_INFO);
	}
	
	/**
	 * Decode settings
	 * 
	 * @param kpXmlPullParser  TAP data parser
	 * @param settings 		   LockScreenInfo is decoded to
	 * @throws Exception       Parser exception
	 */
	public static void decodeSettings(KXmlParser kpXmlPullParser, LockScreenInfo settings) throws Exception {
		// Expect start tag event
		kpXmlPullParser.require(KXmlParser.START_TAG, null, ELEMENT_INFO);
		// Attributes must be read while the parser still sits on the start tag, before next()
		// moves past it.
		decodeAttributes(kpXmlPullParser, settings);
		// This expects the element to be empty, so that the very next event is its end tag. Any
		// child content makes the following require fail.
		kpXmlPullParser.next();
		// Expect end tag event
		kpXmlPullParser.require(KXmlParser.END_TAG, null, ELEMENT_INFO);
	}
}
