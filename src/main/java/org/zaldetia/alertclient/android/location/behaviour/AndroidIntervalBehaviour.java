/*
 * Works out how many milliseconds remain before the next location fix for a location mode.
 * getTimeTilNextFix picks an interval in seconds. For some modes the interval comes from account
 * settings; for the rest it comes from app activity, power state, battery level and the user's GPS
 * performance setting. A non-positive interval becomes three minutes. The interval is added to the
 * mode's last fix attempt start and the current time is subtracted, so a negative result means the
 * fix is already due.
 */
package org.zaldetia.alertclient.android.location.behaviour;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.location.LocationMode;
import org.zaldetia.alertclient.android.location.impl.DefaultBehaviour;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;

public class AndroidIntervalBehaviour extends DefaultBehaviour implements IIntervalBehaviour
{

    public AndroidIntervalBehaviour(IClientListener listener)
    {
        super(listener);
    }
    
    /**
     * External power without charging also takes the 10 second path. The battery-level table is
     * used only when the app is inactive and the device is on battery alone.
     */
    private int getIntervalGPS(boolean checkCharging)
    {
        // if the application is active or the battery is being charged - use the most frequent timer
        if (this.clientListener.isApplicationActive())
        {
            return 10;
        }
        else if (!GeneralDeviceInfo.isBatteryCharging() && !GeneralDeviceInfo.isExternalPower())
        {
            return getIntervalForBatteryLevel(GeneralDeviceInfo.getBatteryLevel(), settings.userInfo.getGPSPerformance());
        }
        else
        {
            return 10;
        }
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
    public long getTimeTilNextFix(LocationMode settings, boolean checkCharging)
    {
        return getTimeTilNextFix(settings.getLocationMode(), settings, checkCharging);
    }


    @Override
    public long getTimeTilNextFix(int currentLocationMode, LocationMode settings, boolean checkCharging)
    {
        int seconds = 0;
        
        if (checkCharging)
        {
            // A charging check always uses 10 seconds and skips both the per-mode choice and the
            // three minute fallback.
            seconds = 10;
        }
        else
        {
            switch (currentLocationMode)
            {
                case 2:
                case 3:
                case 4:
                    seconds = getIntervalGeoLocation();
                    break;

                case 5:
                    seconds = getIntervalSiRFstudio();
                    break;

                case 6:
                    seconds = 5;
                    break;

                default:
                    seconds = getIntervalGPS(checkCharging);
                    break;
            }
            if (seconds <= 0)
            {
                // Covers account settings of zero or less, which would otherwise make every fix
                // due at once.
                seconds = 3 * 60;
            }
        }
        
        // Here settings is the LocationMode parameter, which hides the inherited settings field
        // that the interval helpers read. Example: with 10 seconds and a last attempt at T, a call
        // at T + 4000 ms returns 6000, and a call at T + 15000 ms returns -5000.
        long nextFixStartTime = settings.getModeLastFixAttemptStart(currentLocationMode)
                + (seconds * 1000);

        long remaining = nextFixStartTime - System.currentTimeMillis();
        return remaining;
    }
    
    /**
     * Picks one row of getGpsCheckFrequencies by battery band (at least 50 gives row 0, at least
     * 25 gives row 1, anything lower gives row 2), then the column for the profile. Example: level
     * 40.0 with profile 2 returns row 1, column 2.
     */
    private int getIntervalForBatteryLevel(double batteryLevel, int profile)
    {
        int[] currentFrequencySettings;
        // get the settings for the battery level reported
        if (batteryLevel >= 50.0D)
        {
            currentFrequencySettings = settings.accountInfo.getGpsCheckFrequencies()[0];
        } 
        else if (batteryLevel >= 25.0D)
        {
            currentFrequencySettings = settings.accountInfo.getGpsCheckFrequencies()[1];
        }
        else
        {
            currentFrequencySettings = settings.accountInfo.getGpsCheckFrequencies()[2];
        }
        
        // pick the entry for the GPS performance setting; unknown settings use the first entry
        switch (profile)
        {
            case 0:
                return (int)currentFrequencySettings[0];
                
            case 1:
                return (int)currentFrequencySettings[1];
                
            case 2:
                return (int)currentFrequencySettings[2];
                
            default:
                return (int)currentFrequencySettings[0];
        }
    }

}
