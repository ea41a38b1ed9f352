/*
 * Stand-in for the outside kxml2 serializer under the project's own package: hands on to the
 * serializer Android itself serves (android.util.Xml).
 */
package org.zaldetia.alertclient.android.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;

public class KXmlSerializer
{
	private final XmlSerializer serializer = Xml.newSerializer();

	public void setOutput(OutputStream out, String encoding) throws IOException
	{
		serializer.setOutput(out, encoding);
	}

	public void startDocument(String encoding, Boolean standalone) throws IOException
	{
		serializer.startDocument(encoding, standalone);
	}

	public void processingInstruction(String text) throws IOException
	{
		serializer.processingInstruction(text);
	}

	public void endDocument() throws IOException
	{
		serializer.endDocument();
	}

	public KXmlSerializer startTag(String namespace, String name) throws IOException
	{
		serializer.startTag(namespace, name);
		return this;
	}

	public KXmlSerializer endTag(String namespace, String name) throws IOException
	{
		serializer.endTag(namespace, name);
		return this;
	}

	public KXmlSerializer attribute(String namespace, String name, String value) throws IOException
	{
		serializer.attribute(namespace, name, value);
		return this;
	}
}
