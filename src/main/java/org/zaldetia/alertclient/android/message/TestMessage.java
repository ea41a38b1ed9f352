/*
 * Minimal message whose only parameter is action "10". Its detail is empty, and its reply is
 * checked as text by the inherited isResponseTextOK.
 */
package org.zaldetia.alertclient.android.message;

import java.util.Hashtable;

/**
 * Test message
 */
public class TestMessage extends ReportMessage
{
	public TestMessage()
	{
		super(0, 10L, false);
		
		setFriendlyName("Test Message");
		this.setHighPriority(false);
	}
	
	public String getMessageDetail()
	{
		// Nothing is appended, so the result is always the empty string.
		StringBuffer sb = new StringBuffer();

		return sb.toString();
	}
		
	public Hashtable getMessageParameters()
	{
		Hashtable data = new Hashtable();
		
		data.put("action", Integer.toString(getMessageAction()));
		
	    return data;
	}
	
	public boolean isResponseOK()
    {
	    return isResponseTextOK();
    }
	
	/**
	 * Any two TestMessage instances count as identical, whatever their state.
	 */
	public boolean isIdenticalMessage(ReportMessage nextMsg)
	{
		if (nextMsg instanceof TestMessage)
		{
			return true;
		}
		
		return false;
	}
		
	protected int getMessageAction()
	{
		return 10;
	}
	
	public int getMessageType()
	{
		return 0;
	}

	public boolean isByteResponseExpected()
	{
		return false;
	}
}
