/*
 * Keeps a newest-first, size-capped log text in memory and mirrors it into a LogFragment.
 * addLogEvent timestamps each event, prepends it to the buffer and forwards it to the fragment,
 * which posts the change to the UI thread. When a fragment is attached through setFragment, a
 * background thread waits on the fragment's monitor until its view exists. It then calls
 * refreshValues, which replaces the fragment's text with the whole buffer on the UI thread. The
 * logFragment field is shared by these threads, and destroyFragment clears it, which also ends the
 * wait.
 */
package org.zaldetia.alertclient.android.screen.log;

import androidx.fragment.app.Fragment;

import java.util.Vector;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.location.LocationCheckInf;
import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.menu.ScreenMenuItem;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.screen.IAndroidScreen;
import org.zaldetia.alertclient.android.screen.ILogScreenListener;

public class LogScreen implements ILogScreenListener, IAndroidScreen
{

    LogFragment logFragment;

    /**
     * Holds the newest entry first and is trimmed to MAX_SIZE characters after each insert.
     */
    StringBuffer logContent;
    /**
     * Caps both this buffer and the fragment's own text, since LogFragment trims its view to the
     * same length.
     */
    final static public int MAX_SIZE = 25000;

    IClientListener trackaPhoneACPListener;

    public LogScreen(IClientListener p_trackaPhoneACPListener)
    {
        trackaPhoneACPListener =  p_trackaPhoneACPListener;
        logContent = new StringBuffer();
    }


    /**
     * Refresh all fields on the GUI thread.
     */
    @Override
    public void refreshValues()
    {
        // Without an attached activity there is no UI thread to post to, so the refresh is
        // skipped.
        if (logFragment!=null && logFragment.getActivity() != null )
        {
            logFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshFieldValues();
                }
            } );
        }
    }


    /**
     * Show the whole log content in the fragment.
     */
    private void refreshFieldValues()
    {
        if( logFragment!=null )
        {
            // Passes false because this already runs on the UI thread. The whole text is replaced,
            // so the view ends up matching the buffer exactly.
            logFragment.setLog(logContent.toString(), false);
        }
    }



    @Override
    public void refreshMenu()
    {
    }

    @Override
    public void screenStateChanged(boolean visible)
    {

    }

    @Override
    public Fragment newFragment()
    {
        // Until this fragment's view is created, LogFragment drops updates because its TextView is
        // still null.
        logFragment = new LogFragment();
        return logFragment;
    }

    public Vector<ScreenMenuItem> getMenu()
    {
        if( trackaPhoneACPListener !=null)
        {
            // Returns an empty vector when no listener was given.
            return trackaPhoneACPListener.getLogMenu();
        }
        else
            return new Vector<ScreenMenuItem>();
    }

    @Override
    public void destroyFragment() {
        logFragment = null;
    }

    @Override
    public void setFragment(Fragment fragment) {
        logFragment = (LogFragment) fragment;

        // Updated screen values, only when its view is created
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogFragment waitFragment;
                // Reads the field once into a local, so the same object is checked and locked even
                // if another thread replaces or clears logFragment. The loop ends when the view is
                // created or the field becomes null.
                while((waitFragment = logFragment)!=null && waitFragment.isViewCreated() == false)
                {
                    synchronized(waitFragment )
                    {
                        try {
                            // LogFragment.onCreateView wakes this with notifyAll. The timeout
                            // re-checks at least once a minute, so a notification sent between the
                            // check and the wait only delays the refresh.
                            waitFragment.wait( 60000 );
                        } catch(InterruptedException ignore){}
                    }
                }

                if(logFragment!=null)
                    refreshValues();
            }
        }, "Set Log Fragment").start();
    }

    @Override
    public void addLogEvent( String p_sLogEvent )
    {
        // Add current time to the event message
        p_sLogEvent=GeneralUtils.getTime(System.currentTimeMillis())+": "+p_sLogEvent;

        // Prepends the entry so the newest comes first, matching how LogFragment.addLog prepends.
        logContent.insert(0, p_sLogEvent+"\n");

        // For example, a 24990-character buffer plus a 20-character entry gives 25010, so the last
        // 10 characters are deleted, even if that cuts the oldest entry mid-line.
        if( logContent.length() > MAX_SIZE )
        {
            logContent.delete(MAX_SIZE, logContent.length());
        }
        if( logFragment!=null )
            logFragment.addLog( p_sLogEvent, true);
    }

    @Override
    public Fragment getFragment()
    {
        return logFragment;
    }

    @Override
    public Object getScreenObject() {
        return this;
    }

    @Override
    public String getTitle()
    {
        return "Logs";
    }

    @Override
    public boolean isBusy()
    {
        return false;
    }

    /**
     * Update GPS information
     *
     * @param p_locationInf     location information
     */
    public void updateGPSStatus(LocationInf p_locationInf, LocationCheckInf checkResultInf)
    {

    }

    @Override
    public void setLocationMode(int mode, boolean hasLocation)
    {

    }

}
