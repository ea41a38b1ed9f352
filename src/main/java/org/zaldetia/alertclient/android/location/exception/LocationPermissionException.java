/*
 * A LocationBehaviourException subtype that ICriteriaBehaviour.getCriteria declares alongside
 * CriteriaException.
 */
package org.zaldetia.alertclient.android.location.exception;

public class LocationPermissionException extends LocationBehaviourException
{
    public LocationPermissionException(String detailMessage)
    {
        super(detailMessage);
    }
}
