/*
 * Contract for producing a criteria object for a given location mode, which can fail with a
 * criteria exception or a permission exception.
 */
package org.zaldetia.alertclient.android.location.behaviour;

import org.zaldetia.alertclient.android.location.exception.CriteriaException;
import org.zaldetia.alertclient.android.location.exception.LocationPermissionException;

public interface ICriteriaBehaviour
{
    Object getCriteria(int locationMode)
            throws CriteriaException, LocationPermissionException;
}
