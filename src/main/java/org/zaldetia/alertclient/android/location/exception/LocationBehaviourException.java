/*
 * Base checked exception for location behaviour failures, carrying only a message.
 */
package org.zaldetia.alertclient.android.location.exception;

public class LocationBehaviourException extends Exception
{
    public LocationBehaviourException(String detailMessage)
    {
        super(detailMessage);
    }
}
