/*
 * Contract for advancing the mode held in a LocationMode record, reporting mode support and
 * computing GPS retry and failover deadlines.
 */
package org.zaldetia.alertclient.android.location.behaviour;

import org.zaldetia.alertclient.android.location.LocationMode;

public interface IModeBehaviour
{
    void checkLocationMode(LocationMode iLocationMode);
    void nextLocationMode(LocationMode iLocationMode);
    long getGpsRetryTime(LocationMode locationMode);
    void setIntervalBehaviour(IIntervalBehaviour behaviour);
    boolean isModeSupported(int mode);
    boolean isOneFixMode(int mode);
    long getCurrentModeFailoverTime(LocationMode locationMode);
}
