/*
 * Stand-in for the outside kxml2 pull parser under the project's own package: hands on to the
 * parser Android itself serves (android.util.Xml) and wraps its parse errors.
 */
package org.zaldetia.alertclient.android.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

public class KXmlParser implements XmlPullParser
{
	/**
	 * Android's parser comes with namespace processing on, while a new kxml2 KXmlParser has it
	 * off.
	 */
	private final org.xmlpull.v1.XmlPullParser parser = Xml.newPullParser();

	public void setInput(InputStream in, String encoding) throws XmlPullParserException
	{
		try
		{
			parser.setInput(in, encoding);
		}
		catch (org.xmlpull.v1.XmlPullParserException e)
		{
			throw new XmlPullParserException(e);
		}
	}

	public int next() throws XmlPullParserException, IOException
	{
		try
		{
			return parser.next();
		}
		catch (org.xmlpull.v1.XmlPullParserException e)
		{
			throw new XmlPullParserException(e);
		}
	}

	public int nextTag() throws XmlPullParserException, IOException
	{
		try
		{
			return parser.nextTag();
		}
		catch (org.xmlpull.v1.XmlPullParserException e)
		{
			throw new XmlPullParserException(e);
		}
	}

	public void require(int type, String namespace, String name) throws XmlPullParserException, IOException
	{
		try
		{
			parser.require(type, namespace, name);
		}
		catch (org.xmlpull.v1.XmlPullParserException e)
		{
			throw new XmlPullParserException(e);
		}
	}

	public String getName()
	{
		return parser.getName();
	}

	public String getAttributeValue(String namespace, String name)
	{
		return parser.getAttributeValue(namespace, name);
	}

	public boolean isEmptyElementTag() throws XmlPullParserException
	{
		try
		{
			return parser.isEmptyElementTag();
		}
		catch (org.xmlpull.v1.XmlPullParserException e)
		{
			throw new XmlPullParserException(e);
		}
	}
}
