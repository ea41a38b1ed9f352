/*
 * A LocationBehaviourException subtype and the parent of the not-ready and not-supported
 * exceptions.
 */
package org.zaldetia.alertclient.android.location.exception;

public class LocationBehaviourNotFound extends LocationBehaviourException
{
    public LocationBehaviourNotFound(String detailMessage)
    {
        super(detailMessage);
    }
}
