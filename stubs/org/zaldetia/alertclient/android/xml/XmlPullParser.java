/*
 * Stand-in for the outside XML pull API (xmlpull/kxml2) under the project's own package: the
 * constants and methods the project calls, with the org.xmlpull.v1 values.
 */
package org.zaldetia.alertclient.android.xml;

import java.io.IOException;
import java.io.InputStream;

public interface XmlPullParser
{
	int END_DOCUMENT = org.xmlpull.v1.XmlPullParser.END_DOCUMENT;
	int START_TAG = org.xmlpull.v1.XmlPullParser.START_TAG;
	int END_TAG = org.xmlpull.v1.XmlPullParser.END_TAG;

	void setInput(InputStream in, String encoding) throws XmlPullParserException;

	int next() throws XmlPullParserException, IOException;

	int nextTag() throws XmlPullParserException, IOException;

	void require(int type, String namespace, String name) throws XmlPullParserException, IOException;

	String getName();

	String getAttributeValue(String namespace, String name);

	boolean isEmptyElementTag() throws XmlPullParserException;
}
