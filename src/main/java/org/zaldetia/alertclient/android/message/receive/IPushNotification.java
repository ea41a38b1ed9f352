package org.zaldetia.alertclient.android.message.receive;

/**
 * IPushNotification
 */
public interface IPushNotification
{
    /**
     * Called when a new push registration token is received.
     * 
     * @param sTokenValue the push notification token
     */
    void newToken(String sTokenValue);

    /**
     * Called when a new message is received.
     */
    void newMessage();
}
