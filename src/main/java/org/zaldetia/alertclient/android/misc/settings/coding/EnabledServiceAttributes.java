/*
 * Records whether each account service is enabled, as an enabled-services element with one empty
 * enabled-service child per entry of AccountInfo.ENABLED_SERVICES, and reads those children back
 * into an AccountInfo. Each child carries the service index, true or false, and the service name;
 * decoding uses only the index and the flag.
 */
package org.zaldetia.alertclient.android.misc.settings.coding;

import java.io.IOException;

import org.zaldetia.alertclient.android.misc.settings.AccountInfo;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;
import org.zaldetia.alertclient.android.xml.XmlPullParserException;

public class EnabledServiceAttributes extends ClientAttributes
{
	public final static String ELEMENT_ENABLED_SERVICES = "enabled-services";
	
	protected final static String ELEMENT_ENABLED_SERVICE = "enabled-service";
	protected final static int ATTRIBUTE_SERVICE = 0;
	protected final static int ATTRIBUTE_ENABLED = 1;
	protected final static int ATTRIBUTE_NAME = 2;

	/**
	 * Written as SERVICE and also used to look up NAME.
	 */
	int m_iService; 
	boolean m_bEnabled; 
	

	public EnabledServiceAttributes( int iService, boolean bEnabled )
	{
		m_iService = iService;
		m_bEnabled = bEnabled;

		
		ATTRIBUTES = new String[] {
				"SERVICE",
				"ENABLED",
				"NAME",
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
			case ATTRIBUTE_SERVICE:
				return Integer.toString(m_iService);

			case ATTRIBUTE_ENABLED:
				return (m_bEnabled) ? "true" : "false";

			case ATTRIBUTE_NAME:
				// The bounds check stops an index such as -1 from reaching the array; "-" is
				// returned instead.
				return (m_iService >= 0 && m_iService < AccountInfo.ENABLED_SERVICES.length) ? AccountInfo.ENABLED_SERVICES[ m_iService ] : "-";
		}
		return null;
	}
	
	
	public static void encodeEnabledServices( KXmlSerializer serializer, AccountInfo accountInfo ) throws Exception
	{
		serializer.startTag(null, ELEMENT_ENABLED_SERVICES);

	 	// Index i is both the service number and the position of its name, so every service gets a
	 	// child, in order.
	 	for ( int i=0; i < AccountInfo.ENABLED_SERVICES.length; i++ )
		{
			serializer.startTag(null, ELEMENT_ENABLED_SERVICE );
			setElementAttributes( serializer, new EnabledServiceAttributes( i, accountInfo.isServiceEnabled(i) ) );
			serializer.endTag(null, ELEMENT_ENABLED_SERVICE );
		}

	 	serializer.endTag(null, ELEMENT_ENABLED_SERVICES);
	}

	
	/**
	 * The parser must be on the enabled-services start tag. Each nextTag moves to the next child's
	 * start tag or to the closing tag, and the closing tag ends the loop.
	 */
	public static void decodeEnabledServices( KXmlParser parser, AccountInfo accountInfo ) throws IOException, XmlPullParserException
	{
		while( parser.nextTag() != KXmlParser.END_TAG )
		{
			parser.require( KXmlParser.START_TAG, null, ELEMENT_ENABLED_SERVICE );
			if ( parser.getName().equals( ELEMENT_ENABLED_SERVICE ) )
			{
				decodeEnabledServiceAttributes( parser, accountInfo );
			}
			// For the empty children that encoding writes, this steps from the child's start tag
			// to its end tag, so the next nextTag reaches the following sibling.
			parser.next();
		}
	}
	

	private static void decodeEnabledServiceAttributes( KXmlParser parser, AccountInfo accountInfo )
	{
		// Only the names are used, so the -1 index and false flag are never read.
		EnabledServiceAttributes settings = new EnabledServiceAttributes(-1, false);
		// parseInt throws if SERVICE is absent or not a number, and nothing here catches it, so
		// the exception leaves decodeEnabledServices.
		accountInfo.setEnabledService( Integer.parseInt(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_SERVICE))), "true".equals(parser.getAttributeValue(null, settings.getName(ATTRIBUTE_ENABLED))) );
	}
	
}
