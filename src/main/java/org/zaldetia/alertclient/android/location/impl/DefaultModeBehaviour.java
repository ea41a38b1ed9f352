/*
 * Shared logic for choosing and timing location modes. The account's mode list drives the choice
 * when it is non-empty, with the subclass's device list as the fallback; a mode is only chosen if
 * the device list also has it. Modes 0 and 1 count as GPS and are skipped when looking for an
 * alternative, except that mode 0 moves straight to mode 1 when assisted GPS is listed. Failover
 * deadlines add a per-mode number of seconds to the mode's start or last valid fix, and
 * alternatives are ranked by the injected interval behaviour.
 */
package org.zaldetia.alertclient.android.location.impl;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.location.LocationMode;
import org.zaldetia.alertclient.android.location.behaviour.IIntervalBehaviour;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.misc.GeneralUtils;

public abstract class DefaultModeBehaviour extends DefaultBehaviour
{
    /**
     * Stays null until setDeviceModes runs; getModeIndex treats null as an empty list.
     */
    private int[] m_iDeviceModes;

    // Interfaces
    protected IIntervalBehaviour m_IIntervalBehaviour;

    public DefaultModeBehaviour(IClientListener clientListener)
    {
        super(clientListener);
    }

    protected void setDeviceModes(int[] iDeviceModes)
    {
        m_iDeviceModes = iDeviceModes;
    }

    protected int[] getLocationModes()
    {
        // First see if we even have any location modes to check
        int[] iLocationModes = settings.accountInfo.getLocationModes();
        // A null or empty account list falls back to the device list.
        return  ((iLocationModes == null) || (iLocationModes.length < 1) ? m_iDeviceModes : iLocationModes);
    }

    protected int nextSupportedMode(int iCurrentMode)
    {
        int iMode;
        int iParse;

        // Move from GPS to assisted GPS when it's supported
        if (iCurrentMode == 0
                && isAssistedGpsModeSupported())
            return 1;

        int[] iLocationModes = getLocationModes();

        // If we have none, fall back to mode 0
        if((iLocationModes == null) || (iLocationModes.length < 1))
            return 0;

        // Get the index of the current mode
        int iCurrentLoop = getModeIndex(iCurrentMode, iLocationModes);
        // An unlisted current mode is handled as if it sat at index 0, so the search starts after
        // the first listed mode.
        if(iCurrentLoop == -1)
            iCurrentLoop = 0;
        int iCurrentLoopMode = iLocationModes[iCurrentLoop];
        iParse = iCurrentLoop;

        // Walk the modes after the current one, wrapping around
        for(int i = 0; i <= LocationMode.LOCATION_MODES.length; i++)
        {
            // The index advances before it is read, so the current mode is reached last; e.g. with
            // list {6, 0, 1, 4}, starting from mode 4 wraps to index 0 and returns 6 if the device
            // lists it.
            if (++iParse >= iLocationModes.length)
                iParse = 0;
            iMode = iLocationModes[iParse];

            // Return the first non-GPS mode the device supports
            if(!isGpsMode(iMode) && isModeSupportedByDevice(iMode))
                return iMode;

            // See if we checked all modes
            if(iParse == iCurrentLoop)
                break;
        }

        // No other non-GPS mode qualified, so the start mode is kept if the device has it (the
        // first listed mode when the current one was unlisted); otherwise mode 0 is used.
        if(isModeSupportedByDevice(iCurrentLoopMode))
            return iCurrentLoopMode;
        return 0;
    }

    protected int getEarliestAvailableMode(LocationMode iLocationMode)
    {
        if(iLocationMode.getLocationMode() == 0 && isAssistedGpsModeSupported())
            return 1;

        int iEarliestMode = -1;
        long dtModeStartTime = -1;
        int iMode;

        if(m_IIntervalBehaviour == null)
            return iEarliestMode;

        int[] iLocationModes = getLocationModes();

        for(int i = 0; i < iLocationModes.length; i++)
        {
            iMode = iLocationModes[i];

            if(isGpsMode(iMode) || !isModeSupportedByDevice(iMode))
                continue;

            long dtTilNextFix = m_IIntervalBehaviour.getTimeTilNextFix(iMode, iLocationMode, false);

            // The first eligible mode is taken, then only a strictly smaller wait replaces it, so
            // ties keep the earlier-listed mode; e.g. waits of 5000, -2000 and -2000 ms pick the
            // second mode.
            if(iEarliestMode == -1
                    || dtTilNextFix < dtModeStartTime)
            {
                iEarliestMode = iMode;
                dtModeStartTime = dtTilNextFix;
            }
        }

        return iEarliestMode;
    }

    private boolean isAssistedGpsModeSupported()
    {
        if(settings.accountInfo.getLocationModes() != null)
        {
            if(-1 != getModeIndex(1, settings.accountInfo.getLocationModes()))
                return true;
        }
        else if(-1 != getModeIndex(1, m_iDeviceModes))
            return true;

        return false;
    }

    public boolean isOneFixMode(int mode)
    {
        return (getModeIndex(mode, settings.accountInfo.getOneFixLocationModes()) != -1);
    }

    public boolean isModeSupported(int mode)
    {
        if(getModeIndex(mode, m_iDeviceModes) == -1)
            return false;

        return (settings.accountInfo.getLocationModes() == null || getModeIndex(mode, settings.accountInfo.getLocationModes()) != -1);
    }

    private int getModeIndex(int mode, int[] iModes)
    {
        if(iModes != null)
            for(int i = 0; i < iModes.length; i++)
                if(mode == iModes[i])
                    return i;

        return -1;
    }

    private boolean isModeSupportedByDevice(int mode)
    {
        return (getModeIndex(mode, m_iDeviceModes) != -1);
    }

    public long getCurrentModeFailoverTime(LocationMode locationMode)
    {
        return getModeFailoverTime(locationMode.getLocationMode(), locationMode);
    }

    public long getModeFailoverTime(int locationModeId, LocationMode locationMode)
    {
        int iSeconds;

        // These modes use a fixed failover time
        if (locationModeId == 1
                || locationModeId == 2
                || locationModeId == 3
                || locationModeId == 4
                || locationModeId == 5)
            iSeconds = 60;
        else
        {
            // Other modes, mode 0 among them, use one of two account failover times, chosen by the
            // record's valid-fix-since-failover flag.
            iSeconds = (locationMode.getValidGpsFixSinceFailover()) ?
                    settings.accountInfo.getAltLocationFailoverTime() : settings.accountInfo.getSecondaryLocationFailoverTime();
        }

        // The clock runs from the later of the mode's start and its last valid fix, so each valid
        // fix pushes the deadline back; e.g. for mode 2, start 0 and last fix 40000 ms give 100000
        // ms.
        long lModeStart = (locationMode.getModeStartTime(locationModeId) >=	locationMode.getModeLastValidFix(locationModeId))	? locationMode.getModeStartTime(locationModeId)	: locationMode.getModeLastValidFix(locationModeId);

        return lModeStart + (iSeconds * 1000);
    }

    protected boolean isCurrentModeTimedOut(LocationMode iLocationMode)
    {
        long dtDummy = getCurrentModeFailoverTime(iLocationMode);

        // Only a time strictly past the deadline counts as timed out; otherwise the deadline is
        // logged and the mode stays.
        if(System.currentTimeMillis() > dtDummy)
            return true;

        Logger.info("Mode " + iLocationMode.getLocationModeText() + " expires at " + GeneralUtils.getDateTime(dtDummy, false));
        return false;
    }

    private boolean isGpsMode(int mode)
    {
        return (mode == 0 || mode == 1);
    }
}
