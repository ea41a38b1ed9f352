/*
 * Writes a DeviceInfo as the four attributes of one device-settings element and reads them back.
 * encodeDeviceSettings wraps the info so that ClientAttributes.setElementAttributes can take each
 * name and its getValue text. decodeDeviceSettings checks the start tag, copies the attributes
 * into the info, then requires the element's end tag.
 */
package org.zaldetia.alertclient.android.misc.settings.coding;

import org.zaldetia.alertclient.android.misc.settings.DeviceInfo;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

public class DeviceInfoCoding extends ClientAttributes  
{
	/**
	 * These indices must equal the positions of their names in ATTRIBUTES.
	 */
	public final static int ATTRIBUTE_CUSTOM_IDENTIFIER = 0;
	public final static int ATTRIBUTE_SIM_CARD_IMSI = 1;
	public final static int ATTRIBUTE_NETWORK_LOCATION_SUPPORTED = 2;
	public final static int ATTRIBUTE_GPS_LOCATION_SUPPORTED = 3;
	
	protected final static String ELEMENT_DEVICE_INFO = "device-settings";
	
	DeviceInfo m_deviceInfo;
    
    
	public DeviceInfoCoding( DeviceInfo deviceInfo )
	{
		m_deviceInfo = deviceInfo;
		
		
		// Already upper case, and getName upper-cases again, so encoding and decoding use exactly
		// these names.
		ATTRIBUTES = new String[] {
				"CUSTOM-IDENTIFIER",
				"SIM-CARD-IMSI",
				"NETWORK-LOCATION-SUPPORTED",
				"GPS-LOCATION-SUPPORTED",
		};
	}
	

	/*
	 * Returns the value for the given index.
	 */
	@Override
	public String getValue( int iIndex )
	{
		switch( iIndex )
		{
			case ATTRIBUTE_CUSTOM_IDENTIFIER:
				// The identifier and IMSI pass through unchanged; a null is written as an empty
				// value.
				return m_deviceInfo.getCustomIdentifier();

			case ATTRIBUTE_SIM_CARD_IMSI:
				return m_deviceInfo.getSimCardIMSI();
			
			case ATTRIBUTE_NETWORK_LOCATION_SUPPORTED:
				return (m_deviceInfo.isNetworkLocationSupported()) ? "true" : "false";

			case ATTRIBUTE_GPS_LOCATION_SUPPORTED:
				return (m_deviceInfo.isGpsLocationSupported()) ? "true" : "false";
		}
		// Reached for an index without a case, which setElementAttributes writes as empty.
		return null;
	}

	
	/*
	 * Decodes attributes from XML stream
	 */
	private static void decodeAttributes( KXmlParser parser, DeviceInfo info )
	{
		// Only getName is used, so no DeviceInfo is needed.
		DeviceInfoCoding settings = new DeviceInfoCoding( null );
		// No fallback here: whatever getAttributeValue returns for an absent attribute goes
		// straight to the setter.
		info.setCustomIdentifier( parser.getAttributeValue(null, settings.getName(ATTRIBUTE_CUSTOM_IDENTIFIER)) );
		info.setSimCardIMSI( parser.getAttributeValue(null, settings.getName(ATTRIBUTE_SIM_CARD_IMSI)) );
		// A flag is true only for the exact text true; an absent attribute gives false.
		info.setNetworkLocationSupported( "true".equals(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_NETWORK_LOCATION_SUPPORTED))) );
		info.setGpsLocationSupported( "true".equals(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_GPS_LOCATION_SUPPORTED))) );
	}

	
	public static void encodeDeviceSettings( KXmlSerializer serializer, DeviceInfo info ) throws Exception
	{
		serializer.startTag(null, ELEMENT_DEVICE_INFO);
		ClientAttributes.setElementAttributes(serializer, new DeviceInfoCoding(info));
		serializer.endTag(null, ELEMENT_DEVICE_INFO);
	}
	
	/**
	 * Like the Bluetooth decoder, this one advances the parser before checking for the
	 * end tag, so it expects the parser to be positioned at the start tag.
	 */
	public static void decodeDeviceSettings( KXmlParser parser, DeviceInfo info ) throws Exception
	{
		parser.require( KXmlParser.START_TAG, null, ELEMENT_DEVICE_INFO );
		decodeAttributes( parser, info );
		// nextTag skips whitespace text, so unlike next() it tolerates whitespace between the
		// start and end tags.
		parser.nextTag();
		parser.require( KXmlParser.END_TAG, null, ELEMENT_DEVICE_INFO );
	}

	
}
