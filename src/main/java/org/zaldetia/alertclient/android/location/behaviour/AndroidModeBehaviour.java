/*
 * Drives mode switching for this platform on top of DefaultModeBehaviour, and registers modes 6,
 * 0, 1 and 4 as the device list. checkLocationMode advances only once the current mode's failover
 * time has passed, while nextLocationMode always advances. Both go through the private overload,
 * which turns mode 6 into mode 0 without either test. An advance takes getEarliestAvailableMode's
 * pick (mode 1 from mode 0 when available, otherwise the soonest-due non-GPS mode), or
 * nextSupportedMode when that pick is -1.
 */
package org.zaldetia.alertclient.android.location.behaviour;

import java.util.Hashtable;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.location.LocationMode;
import org.zaldetia.alertclient.android.location.impl.DefaultModeBehaviour;

public class AndroidModeBehaviour extends DefaultModeBehaviour implements IModeBehaviour
{
    private int m_iInitialAccuracyMode;
    private Hashtable m_hModeAccuracy;

    public AndroidModeBehaviour(IClientListener clientListener)
    {
        super(clientListener);

        setDeviceModes(new int[] { 6, 0, 1, 4 });
    }

    @Override
    public void setIntervalBehaviour(IIntervalBehaviour iIntervalBehaviour)
    {
        m_IIntervalBehaviour = iIntervalBehaviour;
    }

    @Override
    public boolean isModeSupported(int mode)
    {
        return super.isModeSupported(mode);
    }

    @Override
    public boolean isOneFixMode(int mode)
    {
        return super.isOneFixMode(mode);
    }

    @Override
    public void checkLocationMode(LocationMode locationMode)
    {
        checkLocationMode(locationMode, false);
    }

    private void checkLocationMode(LocationMode locationMode, boolean forceToNextMode)
    {
        if(locationMode.getLocationMode() == 6)
        {
            locationMode.setLocationMode(0);
            return;
        }

        // See if we need to move to the next mode
        if(forceToNextMode)
            setNextLocationMode(locationMode);
        else if(isCurrentModeTimedOut(locationMode))
            setNextLocationMode(locationMode);
    }

    private void setNextLocationMode(LocationMode locationMode)
    {
        // Find the earliest location mode
        int earliestMode = getEarliestAvailableMode(locationMode);
        // getEarliestAvailableMode gives -1 only when no interval behaviour is set or no listed
        // non-GPS mode is on the device, so only then is the wrap-around search used.
        locationMode.setLocationMode(earliestMode == -1 ? nextSupportedMode(locationMode.getLocationMode()) : earliestMode);
    }

    @Override
    public void nextLocationMode(LocationMode iLocationMode)
    {
        checkLocationMode(iLocationMode, true);
    }

    @Override
    public long getGpsRetryTime(LocationMode locationMode)
    {
        long dtModeFailTime = locationMode.getModeLastFixAttemptFinish(0);
        long dtGpsStartTime = locationMode.getModeStartTime(0);

        // The retry falls due a configured number of seconds after the later of mode 0's start and
        // its last finished attempt; e.g. start 10000 ms, finish 25000 ms and a 30 s setting give
        // 55000 ms.
        return (dtGpsStartTime > dtModeFailTime ? dtGpsStartTime : dtModeFailTime) +
                (settings.accountInfo.getAltLocationGPSRetryTime() * 1000);
    }
}
