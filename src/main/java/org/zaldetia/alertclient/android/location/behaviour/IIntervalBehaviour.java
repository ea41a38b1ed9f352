/*
 * Contract for the milliseconds until the next fix is due, either for an explicit mode or for the
 * record's current mode.
 */
package org.zaldetia.alertclient.android.location.behaviour;

import org.zaldetia.alertclient.android.location.LocationMode;

public interface IIntervalBehaviour
{
    long getTimeTilNextFix(int mode, LocationMode modeVariables, boolean forceGps);

    long getTimeTilNextFix(LocationMode modeVariables, boolean forceGps);
}
