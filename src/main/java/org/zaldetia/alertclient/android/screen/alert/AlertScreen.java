/*
 * Joins the alert screen to its Android fragment. It builds an AlertScreenHelper that holds the
 * screen's logic and forwards GPS updates and the title request to it. When a fragment is
 * attached, a background thread waits until AlertFragment.onCreateView has run, then refreshValues
 * gives the helper to the fragment, which passes it on to its AlertView, and a repaint is posted
 * to the UI thread. destroyFragment clears the fragment reference, which ends that wait and any
 * repaint still pending.
 */
package org.zaldetia.alertclient.android.screen.alert;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.Vector;

import org.zaldetia.alertclient.IAndroidListener;
import org.zaldetia.alertclient.IApplicationListener;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.location.LocationCheckInf;
import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.menu.ScreenMenuItem;
import org.zaldetia.alertclient.android.screen.IAndroidScreen;
import org.zaldetia.alertclient.android.screen.IScreenListener;

public class AlertScreen implements IAlertScreen, IAlertScreenListener, IAndroidScreen
{
	IClientListener trackaPhoneACPListener;
    
	private Context context;
	private AlertScreenHelper screenHelper;
	AlertFragment alertFragment;
	
	public AlertScreen(IClientListener clientAppListener, IApplicationListener applicationListener, IAlertHelper alertHelper)
	{
		this.trackaPhoneACPListener = clientAppListener;
		// applicationListener must also implement IAndroidListener, or this cast throws
		// ClassCastException.
		this.context = ((IAndroidListener)applicationListener).getAndroidContext();
		screenHelper = new AlertScreenHelper(clientAppListener, applicationListener, this, alertHelper);
    }

	/**
	 * Width and height are always 0 here; the real size comes from the AlertView's measured size.
	 */
	@Override
	public int getWidth()
	{
		return 0;
	}

	@Override
	public int getHeight()
	{
		return 0;
	}
	
	@Override
	public void refreshMenu()
	{
	}

	@Override
	public void updateGPSStatus(LocationInf locationInfo, LocationCheckInf locationCheckInfo)
	{
		screenHelper.updateGPSStatus(locationInfo, locationCheckInfo);
	}

	@Override
	public void setLocationMode(int gpsMode, boolean setSoftwareMode)
	{
	}
	
	@Override
	public boolean isBusy()
	{
		return false;
	}

    @Override
    public void screenStateChanged(boolean gone) {

    }

	public IScreenListener getScreenListener()
	{
		return this;
	}

	@Override
	public IAndroidScreen getScreenObject()
	{
		return this;
	}
	
	@Override
	public void repaint()
	{
        // Without an attached activity nothing is posted, so a repaint asked for before attachment
        // or after detachment is dropped.
        if (alertFragment != null && alertFragment.getActivity() != null)
        {
            alertFragment.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked again because destroyFragment may clear the field between posting
                    // the task and the UI thread running it.
                    if (alertFragment != null)
                        alertFragment.repaint();
                }
            });
        }
	}

	@Override
	public Fragment newFragment()
	{
		alertFragment = new AlertFragment();
		return alertFragment;
	}

	@Override
	public void setFragment(Fragment fragment)
	{
		// The AlertView does not exist until onCreateView runs, so refreshing at once would have
		// no view to give the helper to.
		alertFragment = (AlertFragment)fragment;
        // We need this to run when the view has been created, otherwise the screen width and height will be 0
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertFragment waitFragment;
                // The field is read again on each pass, so destroyFragment ends the loop; a second
                // setFragment call makes the loop follow the newer fragment.
                while ((waitFragment = alertFragment) != null && !waitFragment.isViewCreated())
                {
                    synchronized (waitFragment) {
                        try {
                            // AlertFragment.onCreateView calls notifyAll on this same fragment
                            // object, which wakes this wait early; the 60-second limit only forces
                            // the flag to be checked again.
                            waitFragment.wait(60000);
                        } catch (InterruptedException e) {}
                    }
                }

                // We now have a view, so refresh the values in it
                if (alertFragment != null)
                    refreshValues();
            }
        }, "Set Alert Fragment").start();
	}
	
	@Override
	public void destroyFragment()
	{
		alertFragment = null;
	}

	@Override
	public void refreshValues()
	{
		// Handing over the helper makes the view register itself as the helper's painter before
		// the repaint is asked for.
		if (alertFragment != null)
		{
			alertFragment.setAlertScreenHelper(screenHelper);
			repaint();
		}
	}

	@Override
	public Vector<ScreenMenuItem> getMenu() 
	{
		// Without a client listener the screen shows an empty menu rather than null.
		if (trackaPhoneACPListener != null)
		{
			return trackaPhoneACPListener.getAlertsMenu();
		}
		else
		{
			return new Vector<ScreenMenuItem>();
		}	
	}

	@Override
	public String getTitle() 
	{
		return screenHelper.getTitle();
	}
	
	@Override
	public Fragment getFragment()
	{
		return alertFragment;
	}
}
