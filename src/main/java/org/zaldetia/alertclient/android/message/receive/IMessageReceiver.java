package org.zaldetia.alertclient.android.message.receive;

/**
 * IMessageReceiver
 */
public interface IMessageReceiver
{
	/**
	 * Initialises the receiver.
	 */
	void initialiseReceiver();
}
