/*
 * Another LocationBehaviourNotFound subtype; catching LocationBehaviourNotFound catches it too.
 */
package org.zaldetia.alertclient.android.location.exception;

public class LocationBehaviourNotSupported extends LocationBehaviourNotFound
{
    public LocationBehaviourNotSupported(String detailMessage)
    {
        super(detailMessage);
    }
}
