/*
 * Computes how many milliseconds remain until a mode's next fix is due. Account settings give the
 * interval in seconds by mode. Modes without their own setting fall back to the GPS rule: 10
 * seconds when the application is active or the device is charging or on external power, otherwise
 * an entry from a table indexed by battery level and the user's performance setting. The wait is
 * the last fix attempt start plus the interval minus now, and it turns negative once a fix is
 * overdue.
 */
package org.zaldetia.alertclient.android.location.impl;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.location.LocationMode;
import org.zaldetia.alertclient.android.location.behaviour.IIntervalBehaviour;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;

public class DefaultIntervalBehaviour extends DefaultBehaviour implements IIntervalBehaviour
{
    public DefaultIntervalBehaviour(IClientListener clientListener)
    {
        super(clientListener);
    }

    private int getIntervalGPS(boolean gpsOnly)
    {
        if(clientListener.isApplicationActive())
            return 10;

        if (!GeneralDeviceInfo.isBatteryCharging() && !GeneralDeviceInfo.isExternalPower())
            return getIntervalForBatteryLevel(GeneralDeviceInfo.getBatteryLevel(), settings.userInfo.getGPSPerformance());

        return 10; // Default LowerLimit
    }

    private int getIntervalGeoLocation()
    {
        return settings.accountInfo.getMinimumLocationIntervalGeoLocation();
    }

    private int getIntervalSiRFstudio()
    {
        return settings.accountInfo.getMinimumLocationIntervalSiRFstudio();
    }

    @Override
    public long getTimeTilNextFix(LocationMode modeVariables, boolean forceGps)
    {
        return getTimeTilNextFix(modeVariables.getLocationMode(), modeVariables, forceGps);
    }

    @Override
    public long getTimeTilNextFix(int mode, LocationMode modeVariables, boolean forceGps)
    {
        int interval;

        // Forcing GPS skips mode lookup and the zero fallback, so the interval is always 10
        // seconds.
        if(forceGps)
            interval = 10;
        else
        {
            // Modes 2, 3 and 4 share one setting, mode 5 uses another and any other mode follows
            // the GPS rule; e.g. an attempt started at 100000 ms, a 30 s interval and now at
            // 120000 ms leave 10000 ms to wait.
            interval = mode == 2
                    || mode == 3
                    || mode == 4
                    ?
                    getIntervalGeoLocation() :
                    (mode == 5)
                            ? getIntervalSiRFstudio() :
                            getIntervalGPS(forceGps);

            // If we have no interval, use a default of 3 min
            interval = (interval <= 0 ? 3 * 60 : interval);
        }

        // Careful, this could be in the future when starting the first time
        return modeVariables.getModeLastFixAttemptStart(mode) + (interval * 1000)
                - System.currentTimeMillis();
    }

    private int getIntervalForBatteryLevel(double dBatteryLevel, int iUserPerformance)
    {
        int iAdjust;
        int[] iFrequencies;

        // Pick the frequency set for the battery level
        if(dBatteryLevel >= 50f)
            iFrequencies = settings.accountInfo.getGpsCheckFrequencies()[0];
        else if (dBatteryLevel >= 25f)
            iFrequencies = settings.accountInfo.getGpsCheckFrequencies()[1];
        else
            iFrequencies = settings.accountInfo.getGpsCheckFrequencies()[2];

        // The battery picks the row (at least 50 gives row 0, at least 25 gives row 1, else row
        // 2), and performance 2 takes column 0, 1 takes column 1 and any other value column 2;
        // e.g. battery 30 and performance 2 give row 1, column 0.
        switch (iUserPerformance)
        {
            case 1:
                iAdjust = iFrequencies[1];
                break;
            case 2:
                iAdjust = iFrequencies[0];
                break;
            default:
                iAdjust = iFrequencies[2];
                break;
        }

        return (int) iAdjust;
    }
}
