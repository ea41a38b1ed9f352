/*
 * Contract for deriving an integer report reason from the current location, the previous location
 * and the location check.
 */
package org.zaldetia.alertclient.android.location.behaviour;

import org.zaldetia.alertclient.android.location.LocationCheckInf;
import org.zaldetia.alertclient.android.location.LocationInf;

public interface IReportBehaviour
{
    int getReportReason(LocationInf currentLocation, LocationInf previousLocation, LocationCheckInf locationCheck);
}
