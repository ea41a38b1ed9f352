/*
 * Turns a status-types XML payload into a StatusCollections. The root element carries the customer
 * id, and each child status element's attributes become one StatusInf, added in sequence-index
 * order. Any parse or number error is caught, and the result is then null instead of a partial
 * collection.
 */
package org.zaldetia.alertclient.android.status;

import java.io.ByteArrayInputStream;

import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class StatusXMLDecoder {

	static final String TAG_STATUS_TYPES_CID = "cid";
	static final String TAG_STATUS_TYPES = "status-types";
	static final String TAG_STATUS_TYPE = "status";

	static final String TAG_COLLECTION_NAME =       "c-name";
	static final String TAG_STATUS_ID 		=       "s-id";
	static final String TAG_STATUS_NAME 	=       "s-name";
    static final String TAG_STATUS_COLOUR 	=       "s-clr";
	static final String TAG_SEQUENCE_INDEX 	=       "idx";

	StatusCollections 	m_statusCollections;
	String temp, builder;

	/**
	 * A null array makes the ByteArrayInputStream constructor throw, so this call prints a stack
	 * trace and returns null.
	 */
	public static void main (String[] args)
	{
		decodeStatusTypes(null);
	}

	/**
	 *  Decode XML for status types
	 **/
	public static synchronized StatusCollections decodeStatusTypes(byte[] in)
	{
		try
		{
			KXmlParser xp=new KXmlParser();
			xp.setInput(new ByteArrayInputStream(in), "UTF-8");
			// Advances to the root start tag so its cid attribute can be read; a missing cid makes
			// parseInt throw, giving null.
			xp.next();

			StatusXMLDecoder lmpXmlDec = new StatusXMLDecoder();
			
			lmpXmlDec.m_statusCollections = new StatusCollections();
			lmpXmlDec.m_statusCollections.setCustomerId(Integer.parseInt(xp.getAttributeValue(null, TAG_STATUS_TYPES_CID)));

			// An empty root returns a collection holding only the customer id.
			if(!xp.isEmptyElementTag())
			{
				xp.require(XmlPullParser.START_TAG, null, TAG_STATUS_TYPES);
				while(xp.nextTag() != XmlPullParser.END_TAG)
				{
					// Any child other than a status element makes require throw. Only self-closing
					// status elements are decoded; next() then consumes their end tag.
					xp.require(XmlPullParser.START_TAG, null, TAG_STATUS_TYPE);
					if(xp.isEmptyElementTag() && xp.getName().equals(TAG_STATUS_TYPE))
					{
						lmpXmlDec.decodeStatusTypeElement(xp);	
					}
					xp.next();
				}
				xp.require(XmlPullParser.END_TAG, null, TAG_STATUS_TYPES);

				xp.next();
		        // Trailing content after the root element makes this throw, and the whole result
		        // becomes null.
		        xp.require(XmlPullParser.END_DOCUMENT, null, null);

		        return lmpXmlDec.m_statusCollections;
			}
			return lmpXmlDec.m_statusCollections;
		} 
		catch (Exception cd)
		{
			cd.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Missing s-id or idx attributes make parseInt throw out to the caller. Missing name,
	 * collection or colour attributes are stored as null and read back as empty strings.
	 */
	public void decodeStatusTypeElement (KXmlParser xp) throws Exception
	{
        StatusInf statusInfo = new StatusInf();
		statusInfo.setStatusName(xp.getAttributeValue(null, TAG_STATUS_NAME));
		statusInfo.setCollectionName(xp.getAttributeValue(null, TAG_COLLECTION_NAME));
        statusInfo.setStatusColour(xp.getAttributeValue(null, TAG_STATUS_COLOUR));
		statusInfo.setStatusId(Integer.parseInt(xp.getAttributeValue(null, TAG_STATUS_ID)));
		statusInfo.setSequenceIndex(Integer.parseInt(xp.getAttributeValue(null, TAG_SEQUENCE_INDEX)));

		m_statusCollections.addCollectionStatusType(statusInfo);
	}	
}
