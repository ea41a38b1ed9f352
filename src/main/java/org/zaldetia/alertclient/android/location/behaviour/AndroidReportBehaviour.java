/*
 * Adds no logic of its own: getReportReason passes all three arguments to DefaultReportBehaviour
 * and returns its reason unchanged, so any change to report rules belongs there.
 */
package org.zaldetia.alertclient.android.location.behaviour;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.location.LocationCheckInf;
import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.location.impl.DefaultReportBehaviour;

public class AndroidReportBehaviour extends DefaultReportBehaviour
{
    public AndroidReportBehaviour(IClientListener clientListener)
    {
        super(clientListener);
    }

    @Override
    public int getReportReason(LocationInf currentLocation, LocationInf previousLocation, LocationCheckInf locationCheck)
    {
        return super.getReportReason(currentLocation, previousLocation, locationCheck);
    }
}
