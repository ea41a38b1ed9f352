/*
 * Stand-in for the outside XML pull API's parse error (xmlpull/kxml2) under the project's own package.
 */
package org.zaldetia.alertclient.android.xml;

public class XmlPullParserException extends Exception
{
	/**
	 * The xmlpull exception has no cause-only constructor; each of its constructors takes a
	 * message.
	 */
	public XmlPullParserException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}
}
