/*
 * A LocationBehaviourException subtype for provider initialisation failures that carries only a
 * message.
 */
package org.zaldetia.alertclient.android.location.exception;

public class LocationProviderInitialisationException extends LocationBehaviourException
{
    public LocationProviderInitialisationException(String detailMessage)
    {
        super(detailMessage);
    }
}
