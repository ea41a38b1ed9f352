/*
 * A LocationBehaviourNotFound subtype, so a handler for that type also catches it.
 */
package org.zaldetia.alertclient.android.location.exception;

public class LocationBehaviourNotReady extends LocationBehaviourNotFound
{
    public LocationBehaviourNotReady(String detailMessage)
    {
        super(detailMessage);
    }
}
