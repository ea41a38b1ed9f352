/*
 * Contract for fetching a location for a given mode, which may throw behaviour, location or
 * interruption exceptions, and for resetting the provider; AndroidResetBehaviour calls
 * resetProvider on each registered instance.
 */
package org.zaldetia.alertclient.android.location.behaviour;

import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.location.exception.LocationBehaviourException;
import org.zaldetia.alertclient.android.location.exception.LocationException;

/** Allows access to our internally defined providers
 */
public interface ILocationBehaviour
{
    LocationInf getLocation(int locationMode, boolean useLastKnownIfNeeded)
            throws LocationBehaviourException, LocationException, InterruptedException;

    void resetProvider();
}
