/*
 * Decides when GPS should be reset and passes the reset on to each registered location behaviour.
 * Callers register providers through addGpsLocationBehaviour and then call
 * checkResetOrRestartRequired repeatedly. Once the configured restart interval has elapsed since
 * the reference time, the current time is recorded as the last reset and resetProvider is called
 * on every registered behaviour in registration order. The last-reset time starts at construction,
 * so the reference is never earlier than that moment.
 */
package org.zaldetia.alertclient.android.location.behaviour;

import java.util.Vector;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.location.impl.DefaultBehaviour;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.misc.GeneralUtils;

public class AndroidResetBehaviour extends DefaultBehaviour implements IResetBehaviour
{
    private long m_lLastResetTime;
    private Vector m_vLocationBehaviour;

    public AndroidResetBehaviour(IClientListener clientListener)
    {
        super(clientListener);

        // Init
        m_lLastResetTime = System.currentTimeMillis();
    }

    @Override
    public void checkResetOrRestartRequired(long dtMotionStart)
    {
        if(dtMotionStart == 0)
            clientListener.getAppStartTime();

        long dtStart = (dtMotionStart == 0 ? clientListener.getAppStartTime() : dtMotionStart);

        // The reference is the later of the last reset and the motion start; with a zero motion
        // start, the last reset wins, because it is always a real clock time.
        dtStart = (m_lLastResetTime > dtMotionStart ? m_lLastResetTime : dtStart);
        // The setting is in minutes, so 5 means 300 seconds must have elapsed.
        if(GeneralUtils.getSecondsElapsed(dtStart) >= (settings.accountInfo.getGpsRestartIntervalAC() * 60))
        {
            // Start counting again
            m_lLastResetTime = System.currentTimeMillis();

            // Reset/restart GPS
            resetGps();
        }
    }

    public void addGpsLocationBehaviour(ILocationBehaviour iLocationBehaviour)
    {
        // Null is ignored and the list is created lazily, so resetGps does nothing until a
        // behaviour is added.
        if(iLocationBehaviour == null)
            return;

        if(m_vLocationBehaviour == null)
            m_vLocationBehaviour = new Vector();

        m_vLocationBehaviour.addElement(iLocationBehaviour);
    }

    @Override
    public void resetGps()
    {
        if(m_vLocationBehaviour != null)
        {
            for(int i = 0; i < m_vLocationBehaviour.size(); i++)
                resetGps((ILocationBehaviour) m_vLocationBehaviour.elementAt(i));
        }
    }

    private void resetGps(ILocationBehaviour iLocationBehaviour)
    {
        Logger.info("Resetting location listener");
        iLocationBehaviour.resetProvider();
    }
}
