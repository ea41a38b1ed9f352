package org.zaldetia.alertclient.android.message.receive;

/**
 * IMessageHandler
 */
public interface IMessageHandler
{
	/**
	 * Called when a new message is received.
	 * 
	 * @param sMessage the message text
	 */
	boolean messageReceived(String sMessage);

	/**
	 * Called when a message receiver has been initialised.
	 * 
	 * @param iReceiverType the receiver type
	 */
	void messageReceiverInitialised(int iReceiverType);
}
