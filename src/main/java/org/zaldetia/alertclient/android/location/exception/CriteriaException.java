/*
 * A LocationBehaviourException subtype declared by ICriteriaBehaviour.getCriteria.
 */
package org.zaldetia.alertclient.android.location.exception;

public class CriteriaException extends LocationBehaviourException
{
    public CriteriaException(String detailMessage)
    {
        super(detailMessage);
    }
}
