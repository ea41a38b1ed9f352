/*
 * Converts a BluetoothTagInfo to and from the attributes of one bt-tag-settings XML element. Each
 * ATTRIBUTE_BT_ constant is a position in the ATTRIBUTES name table that the constructor fills.
 * encodeSettings wraps the info in an instance and lets ClientAttributes.setElementAttributes
 * write each position's upper-cased name with the text getValue gives for it. decodeSettings
 * checks that the parser is on the element's start tag, reads each attribute back into the info
 * under the same names, and falls back to fixed defaults where a value is absent or can't be
 * parsed. It then expects the end tag as the very next event.
 */
package org.zaldetia.alertclient.android.misc.settings.coding;

import org.zaldetia.alertclient.android.misc.settings.BluetoothTagInfo;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

/**
 * An instance either wraps a real info to supply values when encoding, or holds a null info and
 * only supplies names when decoding.
 */
public class BluetoothTagCoding extends ClientAttributes 
{
	/**
	 * The same element name is written by encodeSettings and checked by both require calls in
	 * decodeSettings.
	 */
	protected final static String ELEMENT_INFO = "bt-tag-settings";

	// Settings permissions
	protected final static int ATTRIBUTE_BT_ALLOW_EDIT_LOW_BATTERY_LEVEL = 0;
	/**
	 * Constant values are positions in the ATTRIBUTES table, not counts within a group, so the
	 * groups interleave; for example, LOW_BATTERY_LEVEL is 1 because low-battery-level is the
	 * second name in the table.
	 */
	protected final static int ATTRIBUTE_BT_ALLOW_EDIT_LOW_BATTERY_NOTIFICATION = 2;
	protected final static int ATTRIBUTE_BT_ALLOW_EDIT_LOST_CONNECTION_TIMEOUT = 5;
	protected final static int ATTRIBUTE_BT_ALLOW_EDIT_LOST_CONNECTION_NOTIFICATION = 7;
	protected final static int ATTRIBUTE_BT_ALLOW_EDIT_SCHEDULE_NOTIFICATIONS = 10;
	protected final static int ATTRIBUTE_BT_ALLOW_EDIT_PAUSE_NOTIFICATION_TIMES = 16;
	protected final static int ATTRIBUTE_BT_ALLOW_EDIT_SCHEDULE = 18;
	
	// Low battery notifications
	protected final static int ATTRIBUTE_BT_LOW_BATTERY_LEVEL = 1;
	protected final static int ATTRIBUTE_BT_LOW_BATTERY_NOTIFICATION = 3;
	protected final static int ATTRIBUTE_BT_LOW_BATTERY_NOTIFICATION_FREQUENCY = 4;

	// Lost connection notifications
	protected final static int ATTRIBUTE_BT_LOST_CONNECTION_TIMEOUT = 6;
	protected final static int ATTRIBUTE_BT_LOST_CONNECTION_NOTIFICATION = 8;
	protected final static int ATTRIBUTE_BT_LOST_CONNECTION_NOTIFICATION_FREQUENCY = 9;
	
	// Schedule notifications
	protected final static int ATTRIBUTE_BT_TAG_ON_OUTSIDE_SCHEDULE_NOTIFICATION = 12;
	protected final static int ATTRIBUTE_BT_TAG_OFF_INSIDE_SCHEDULE_NOTIFICATION = 13;
	protected final static int ATTRIBUTE_BT_TAG_ON_NOT_AMBER_SCHEDULE_NOTIFICATION = 14;
	protected final static int ATTRIBUTE_BT_TAG_OFF_AMBER_SCHEDULE_NOTIFICATION = 15;
	/**
	 * Frequency is 11 because its name sits in the table before the four notification flags, even
	 * though it is listed after them here.
	 */
	protected final static int ATTRIBUTE_BT_SCHEDULE_NOTIFICATION_FREQUENCY = 11;
	protected final static int ATTRIBUTE_BT_PAUSE_NOTIFICATION_TIMES = 17;
	protected final static int ATTRIBUTE_BT_SCHEDULE = 19;

	// Tag properties
	protected final static int ATTRIBUTE_BT_PAIRED_TAG_ADDRESS = 20;
	/**
	 * Type is 25 because paired-tag-type comes after battery-level-timestamp (24) in the table.
	 */
	protected final static int ATTRIBUTE_BT_PAIRED_TAG_TYPE = 25;
	protected final static int ATTRIBUTE_BT_PAIRED_TAG_NAME = 21;
	protected final static int ATTRIBUTE_BT_LAST_TAG_CONNECTION_TIME = 22;
	protected final static int ATTRIBUTE_BT_BATTERY_LEVEL = 23;
	protected final static int ATTRIBUTE_BT_BATTERY_LEVEL_TIMESTAMP = 24;
	protected final static int ATTRIBUTE_BT_CHARGING = 26;

	// Bluetooth enabled
	protected final static int ATTRIBUTE_BT_ENABLED = 27;

	/**
	 * Read only by getValue, which means it is null in the instance decodeAttributes builds.
	 */
	BluetoothTagInfo m_info;
    

        
	public BluetoothTagCoding( BluetoothTagInfo info ) 
	{
		m_info = info;
		
		// Index i of this table must equal the constant that names it: 28 names for indices 0 to
		// 27. A new attribute therefore needs a constant and a name at that exact position.
		// getName upper-cases these, so the XML carries names such as LOW-BATTERY-LEVEL.
		ATTRIBUTES = new String[] {
			"allow-edit-low-battery-level",
			"low-battery-level",
			
			"allow-edit-low-battery-notification",
			"low-battery-notification",
			"low-battery-notification-frequency",
			
			"allow-edit-lost-connection-timeout",
			"lost-connection-timeout",
			"allow-edit-lost-connection-notification",
			"lost-connection-notification",
			"lost-connection-notification-frequency",
			
			"allow-edit-schedule-notifications",
			"schedule-notification-frequency",
			"tag-on-outside-schedule-notification",
			"tag-off-inside-schedule-notification",
			"tag-on-not-amber-schedule-notification",
			"tag-off-amber-schedule-notification",
			
			"allow-edit-pause-notification-times",
			"pause-notification-times",
			
			"allow-edit-schedule",
			"schedule",
			
			"paired-tag-address",
			"paired-tag-name",
			"last-tag-connection-time",
			"battery-level",
			"battery-level-timestamp",
			"paired-tag-type",
			"charging",
			
			"bt-enabled",
		};
	}
	
	
	/*
	 * Returns the value for the given index.
	 */
	@Override
	public String getValue( int iIndex )
	{

		// Flags become the literal text true or false, which is exactly what decodeAttributes
		// tests for. Numbers use their decimal form, and the schedule and pause times use the
		// info's own string forms.
		switch( iIndex )
		{
			case ATTRIBUTE_BT_ENABLED: return (m_info.isBluetoothEnabled()) ? "true" : "false";
		
			case ATTRIBUTE_BT_ALLOW_EDIT_LOW_BATTERY_LEVEL: return (m_info.getAllowEditLowBatteryLevel()) ? "true" : "false";
			case ATTRIBUTE_BT_ALLOW_EDIT_LOW_BATTERY_NOTIFICATION: return (m_info.getAllowEditLowBatteryNotification()) ? "true" : "false";
			case ATTRIBUTE_BT_ALLOW_EDIT_LOST_CONNECTION_TIMEOUT: return (m_info.getAllowEditLostConnectionTimeout()) ? "true" : "false";
			case ATTRIBUTE_BT_ALLOW_EDIT_LOST_CONNECTION_NOTIFICATION: return (m_info.getAllowEditLostConnectionNotification()) ? "true" : "false";
			case ATTRIBUTE_BT_ALLOW_EDIT_SCHEDULE_NOTIFICATIONS: return (m_info.getAllowEditScheduleNotifications()) ? "true" : "false";
			case ATTRIBUTE_BT_ALLOW_EDIT_PAUSE_NOTIFICATION_TIMES: return (m_info.getAllowEditPauseNotificationTimes()) ? "true" : "false";
			case ATTRIBUTE_BT_ALLOW_EDIT_SCHEDULE: return (m_info.getAllowEditSchedule()) ? "true" : "false";

			// For example, a low battery level of 15 is written as "15" and read back by
			// Integer.parseInt.
			case ATTRIBUTE_BT_LOW_BATTERY_LEVEL: return Integer.toString(m_info.getLowBatteryLevel());
			case ATTRIBUTE_BT_LOW_BATTERY_NOTIFICATION: return (m_info.getLowBatteryNotification()) ? "true" : "false";
			case ATTRIBUTE_BT_LOW_BATTERY_NOTIFICATION_FREQUENCY: return Integer.toString(m_info.getLowBatteryNotificationFrequency());

			case ATTRIBUTE_BT_LOST_CONNECTION_TIMEOUT: return Integer.toString(m_info.getLostConnectionTimeout());
			case ATTRIBUTE_BT_LOST_CONNECTION_NOTIFICATION: return (m_info.getLostConnectionNotification()) ? "true" : "false";
			case ATTRIBUTE_BT_LOST_CONNECTION_NOTIFICATION_FREQUENCY: return Integer.toString(m_info.getLostConnectionNotificationFrequency());

			case ATTRIBUTE_BT_TAG_ON_OUTSIDE_SCHEDULE_NOTIFICATION: return (m_info.getTagOnOutsideScheduleNotification()) ? "true" : "false";
			case ATTRIBUTE_BT_TAG_OFF_INSIDE_SCHEDULE_NOTIFICATION: return (m_info.getTagOffInsideScheduleNotification()) ? "true" : "false";
			case ATTRIBUTE_BT_TAG_ON_NOT_AMBER_SCHEDULE_NOTIFICATION: return (m_info.getTagOnNotAmberScheduleNotification()) ? "true" : "false";
			case ATTRIBUTE_BT_TAG_OFF_AMBER_SCHEDULE_NOTIFICATION: return (m_info.getTagOffAmberScheduleNotification()) ? "true" : "false";
			case ATTRIBUTE_BT_SCHEDULE_NOTIFICATION_FREQUENCY: return Integer.toString(m_info.getScheduleNotificationFrequency());
			
			// These strings must stay in the form that decodePauseNotificationTimes and
			// decodeSchedule accept, or decoding falls back to the defaults.
			case ATTRIBUTE_BT_PAUSE_NOTIFICATION_TIMES: return m_info.getPauseNotificationTimesToString();
			case ATTRIBUTE_BT_SCHEDULE: return m_info.getScheduleToString();
			
			// These strings are passed on as the info returns them; setElementAttributes writes a
			// null as an empty value.
			case ATTRIBUTE_BT_PAIRED_TAG_ADDRESS: return m_info.getPairedTagAddress();
			case ATTRIBUTE_BT_PAIRED_TAG_TYPE: return m_info.getPairedTagType();
			case ATTRIBUTE_BT_PAIRED_TAG_NAME: return m_info.getPairedTagName();
			// Times are longs, so they go out through Long.toString and come back through
			// Long.parseLong.
			case ATTRIBUTE_BT_LAST_TAG_CONNECTION_TIME: return Long.toString(m_info.getLastTagConnectionTime());
			case ATTRIBUTE_BT_BATTERY_LEVEL: return Integer.toString(m_info.getBatteryLevel());
			case ATTRIBUTE_BT_BATTERY_LEVEL_TIMESTAMP: return Long.toString(m_info.getBatteryLevelTimestamp());
			case ATTRIBUTE_BT_CHARGING: return (m_info.isCharging()) ? "true" : "false";
		}
		// Reached for any index without a case; setElementAttributes writes the null as an empty
		// string.
		return null;
	}


	/**
	 * Fills info from the attributes of the element the parser is on. No single missing or
	 * unreadable value stops the rest: flags become false and the other values use their
	 * fallbacks.
	 */
	private static void decodeAttributes( KXmlParser parser, BluetoothTagInfo info )
	{
		// getName reads only the name table and never m_info, so a null info is enough here.
		BluetoothTagCoding settings = new BluetoothTagCoding( null );
		// A flag is true only when the text is exactly true; an absent attribute, another casing
		// or any other text gives false.
		info.setBluetoothEnabled("true".equals(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_ENABLED))));
		
		info.setAllowEditLowBatteryLevel("true".equals(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_ALLOW_EDIT_LOW_BATTERY_LEVEL))));
		info.setAllowEditLowBatteryNotification("true".equals(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_ALLOW_EDIT_LOW_BATTERY_NOTIFICATION))));
		info.setLowBatteryNotification("true".equals(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_LOW_BATTERY_NOTIFICATION))));

		info.setAllowEditLostConnectionTimeout("true".equals(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_ALLOW_EDIT_LOST_CONNECTION_TIMEOUT))));
		info.setAllowEditLostConnectionNotification("true".equals(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_ALLOW_EDIT_LOST_CONNECTION_NOTIFICATION))));
		info.setLostConnectionNotification("true".equals(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_LOST_CONNECTION_NOTIFICATION))));
		
		info.setAllowEditScheduleNotifications("true".equals(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_ALLOW_EDIT_SCHEDULE_NOTIFICATIONS))));
		info.setTagOnOutsideScheduleNotification("true".equals(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_TAG_ON_OUTSIDE_SCHEDULE_NOTIFICATION))));
		info.setTagOffInsideScheduleNotification("true".equals(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_TAG_OFF_INSIDE_SCHEDULE_NOTIFICATION))));
		info.setTagOnNotAmberScheduleNotification("true".equals(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_TAG_ON_NOT_AMBER_SCHEDULE_NOTIFICATION))));
		info.setTagOffAmberScheduleNotification("true".equals(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_TAG_OFF_AMBER_SCHEDULE_NOTIFICATION))));

		info.setAllowEditPauseNotificationTimes("true".equals(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_ALLOW_EDIT_PAUSE_NOTIFICATION_TIMES))));
		
		info.setAllowEditSchedule("true".equals(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_ALLOW_EDIT_SCHEDULE))));

		// An absent attribute or non-numeric text makes parseInt throw, and the catch sets 20
		// instead.
		try { info.setLowBatteryLevel(Integer.parseInt(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_LOW_BATTERY_LEVEL)))); } catch (Exception e) { info.setLowBatteryLevel(20); }
		// The fallback is 24*60*60 = 86400.
		try { info.setLowBatteryNotificationFrequency(Integer.parseInt(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_LOW_BATTERY_NOTIFICATION_FREQUENCY)))); } catch (Exception e) { info.setLowBatteryNotificationFrequency(24*60*60); }
		
		// The fallback timeout is 10.
		try { info.setLostConnectionTimeout(Integer.parseInt(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_LOST_CONNECTION_TIMEOUT)))); } catch (Exception e) { info.setLostConnectionTimeout(10); }
		// The fallback is 10*60 = 600.
		try { info.setLostConnectionNotificationFrequency(Integer.parseInt(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_LOST_CONNECTION_NOTIFICATION_FREQUENCY)))); } catch (Exception e) { info.setLostConnectionNotificationFrequency(10*60); }

		// The fallback is 60*60 = 3600.
		try { info.setScheduleNotificationFrequency(Integer.parseInt(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_SCHEDULE_NOTIFICATION_FREQUENCY)))); } catch (Exception e) { info.setScheduleNotificationFrequency(60*60); }
		
		// The info parses the string itself; if that throws, the BluetoothTagInfo default replaces
		// it.
		try { info.decodePauseNotificationTimes(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_PAUSE_NOTIFICATION_TIMES))); } catch (Exception e) { info.setPauseNotificationTimes(BluetoothTagInfo.DEFAULT_PAUSE_NOTIFICATION_TIMES); }
		try { info.decodeSchedule(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_SCHEDULE))); } catch (Exception e) { info.setSchedule(BluetoothTagInfo.DEFAULT_SCHEDULE); }
		
		// These are plain string setters, so the default is used only if the read or the setter
		// throws; otherwise an absent attribute is passed on as getAttributeValue returns it.
		try { info.setPairedTagType(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_PAIRED_TAG_TYPE))); } catch (Exception e) { info.setPairedTagType(BluetoothTagInfo.DEFAULT_PAIRED_TAG_TYPE); }
		try { info.setPairedTagAddress(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_PAIRED_TAG_ADDRESS))); } catch (Exception e) { info.setPairedTagAddress(BluetoothTagInfo.DEFAULT_PAIRED_TAG_ADDRESS); }
		try { info.setPairedTagName(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_PAIRED_TAG_NAME))); } catch (Exception e) { info.setPairedTagName(""); }
		// An absent or non-numeric time falls back to 0L; the battery timestamp below does the
		// same.
		try { info.setLastTagConnectionTime(Long.parseLong(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_LAST_TAG_CONNECTION_TIME)))); } catch (Exception e) { info.setLastTagConnectionTime(0L); }
		// The battery level falls back to -1, unlike the low-battery threshold, which falls back
		// to 20.
		try { info.setBatteryLevel(Integer.parseInt(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_BATTERY_LEVEL)))); } catch (Exception e) { info.setBatteryLevel(-1); }
		try { info.setBatteryLevelTimestamp(Long.parseLong(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_BATTERY_LEVEL_TIMESTAMP)))); } catch (Exception e) { info.setBatteryLevelTimestamp(0L); }
		// Read the same way as the other flags, so only the exact text true sets charging.
		info.setCharging("true".equals(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_BT_CHARGING))));
	}
	
	/**
	 * Writes one bt-tag-settings element that carries all 28 attributes and has no content between
	 * its tags.
	 */
	public static void encodeSettings( KXmlSerializer serializer, BluetoothTagInfo info ) throws Exception
	{
		serializer.startTag(null, ELEMENT_INFO);
		// The new instance wraps info so that getValue reads from it, and every index from 0 to 27
		// is written.
		ClientAttributes.setElementAttributes(serializer, new BluetoothTagCoding( info ) );
		serializer.endTag(null, ELEMENT_INFO);
	}

	/**
	 * The parser must be on the bt-tag-settings start tag; on return it is on that element's end
	 * tag.
	 */
	public static void decodeSettings( KXmlParser parser, BluetoothTagInfo info ) throws Exception
	{
		// require throws XmlPullParserException if the current event type or element name differs.
		parser.require( KXmlParser.START_TAG, null, ELEMENT_INFO );
		// Attributes are read while the parser is still on the start tag, because they belong to
		// that event.
		decodeAttributes(parser, info);
		// next() moves exactly one event, so any content, even whitespace text, makes the
		// following END_TAG check throw; encodeSettings writes none.
		parser.next();
		parser.require( KXmlParser.END_TAG, null, ELEMENT_INFO );
	}	
}
