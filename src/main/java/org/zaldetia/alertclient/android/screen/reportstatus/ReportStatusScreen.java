/*
 * Controls the report-status screen. It owns a `ReportStatusFragment`, fills it through
 * `ReportStatusScreenHelper`, and reports the chosen status through `IClientListener`.
 * `setFragment` starts a thread that waits until the fragment's view exists; `refreshValues` then
 * rebuilds the list on the UI thread, highlights the last report and registers this object for
 * taps. A tap leads to a Yes/No dialog, then to progress display and a delayed `reportStatus` call
 * with this object as the server task listener. `serverTaskComplete` stops the progress and
 * highlights the reported status. Every call forwarded to the fragment is skipped while the
 * fragment is null.
 */
package org.zaldetia.alertclient.android.screen.reportstatus;

import android.os.Handler;

import androidx.fragment.app.Fragment;

import java.util.Vector;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.IOptionSelectionListener;
import org.zaldetia.alertclient.android.location.LocationCheckInf;
import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.menu.ScreenMenuItem;
import org.zaldetia.alertclient.android.message.ReportMessage;
import org.zaldetia.alertclient.android.message.StatusMessage;
import org.zaldetia.alertclient.android.misc.settings.StatusInfo;
import org.zaldetia.alertclient.android.screen.IAndroidScreen;
import org.zaldetia.alertclient.android.server.IServerTaskListener;
import org.zaldetia.alertclient.android.status.StatusInf;

public class ReportStatusScreen implements IReportStatusScreenGUIListener, IReportStatusScreenListener, IAndroidScreen, IServerTaskListener, IStatusTypeSelection
{
	IClientListener					trackaPhoneACPListener;
	ReportStatusFragment 			fragment;
	/**
	 * Bound to the looper of the constructing thread; used only to delay the report call.
	 */
	private Handler					handler 			= new Handler();

	ReportStatusScreenHelper		m_screenHelper;

	/**
	 * Constructor
	 * @param trackaPhoneACPListener 
	 */
	public ReportStatusScreen(IClientListener trackaPhoneACPListener)
	{
		this.trackaPhoneACPListener 	= trackaPhoneACPListener;
		// The helper gets this object as its listener, so the helper's `clearStatusTypes` and
		// `addStatusType` calls come back here and are forwarded to the fragment.
		m_screenHelper	= new ReportStatusScreenHelper(trackaPhoneACPListener, this);
	}

	@Override public void refreshValues()
	{
		// Does nothing unless a fragment exists and is attached to an activity.
		if ( fragment != null )
		{
			if ( fragment.getActivity() != null )
			{
				fragment.getActivity().runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						// The order matters: the list is rebuilt first (clear, then add), then the
						// highlight id is set and the rows are redrawn, and only then are taps
						// routed to this object.
						m_screenHelper.addStatusTypes();
						fragment.setLastStatusReport(trackaPhoneACPListener.getSettings().appInfo.getLastStatusReport());
						fragment.updateStatusItems(ReportStatusScreen.this);
					}
				});
			}
		}
	}	

	@Override public Fragment newFragment()
	{
		fragment = new ReportStatusFragment();
		return fragment;
	}

	@Override public void statusTypeSelected(final StatusInf statusInf)
	{
		// Index 0 is Yes; any other index, No included, does nothing.
		trackaPhoneACPListener.getUserSelection(String.format("Report Status '%s'?", statusInf.getStatusName()), new String[] {"Yes", "No"}, 1, 1, new IOptionSelectionListener()
		{
			@Override public void optionSelected(int index)
			{
				switch (index)
				{
					case 0:
					{	//	Yes
						startProgress("Sending Status Report");
						
						// Shows progress first and calls `reportStatus` 1500 ms later; the result
						// arrives through `serverTaskComplete`.
						handler.postDelayed(new Runnable()
						{
							@Override public void run()
							{
								trackaPhoneACPListener.reportStatus(statusInf, ReportStatusScreen.this);
							}
						}, 1500);
						break;
					}
				}
			}
			@Override public void dialogFailed() {}
		});
	}

	@Override public Vector<ScreenMenuItem> getMenu()
	{
		// Returns an empty menu when there is no client listener.
		if ( trackaPhoneACPListener != null )
			return trackaPhoneACPListener.getReportStatusMenu();
		else
			return new Vector<ScreenMenuItem>();
	}

	@Override public void refreshMenu()
	{
		
	}

	@Override public boolean isBusy()
	{
		return false;
	}

	@Override public void screenStateChanged(boolean bScreenActive)
	{
		
	}

	@Override public void destroyFragment()
	{
		// Nulling the field also ends the wait loop in `setFragment` and stops that thread from
		// calling `refreshValues`.
		fragment = null;
	}

	@Override public void setFragment(Fragment fragment)
	{
		this.fragment = (ReportStatusFragment) fragment;
		
		// Wait for the fragment's view before filling in the list
		new Thread(new Runnable()
		{
			@Override public void run()
			{
				// Each pass waits up to 60 seconds and then checks again. `notifyAll` in
				// `onCreateView` ends the wait early, and the loop exits if the fragment is
				// removed.
				while ( ReportStatusScreen.this.fragment != null && !ReportStatusScreen.this.fragment.isViewCreated() )
				{
					// The field is copied to a local so that `synchronized` and `wait` use the
					// same object even if the field changes in the meantime.
					ReportStatusFragment currentFragment = ReportStatusScreen.this.fragment;
					if ( currentFragment == null )
						break;
					synchronized (currentFragment)
					{
						try
						{
							// Waits on the same fragment whose monitor is held.
							currentFragment.wait(60000);
						}
						catch (InterruptedException e)
						{
						}
					}
				}
				// Fills the list only if a fragment is still set once the view exists.
				if ( ReportStatusScreen.this.fragment != null )
					refreshValues();
			}
		}, "Set Report Status Fragment").start();

	}

	/**
	 * Start the progress indicator
	 * @param sMessage
	 */
	public void startProgress(String sMessage)
	{
		if ( fragment != null )
			fragment.startProgress(sMessage);
	}

	/**
	 * Stop the progress indicator
	 */
	public void stopProgress()
	{
		if ( fragment != null )
			fragment.stopProgress();
	}

	/**
	 * Clear the status types
	 */
	public void clearStatusTypes()
	{
		if ( fragment != null )
			fragment.clearStatusTypes();
	}

	/**
	 * Add any status types that have been configured
	 */
	public void addStatusTypes()
	{
		m_screenHelper.addStatusTypes();
	}

	/**
	 * Add a single status type
	 */
	public void addStatusType(int iIndex, StatusInf statusInf, String sStatus)
	{
		if ( fragment != null )
			fragment.addStatusType(iIndex, statusInf, sStatus);
	}

	@Override public int getStatusCount()
	{
		return 0;
	}

	/**
	 * Use the server task message to set whether or not the report succeeded
	 */
	@Override public void serverTaskComplete(ReportMessage message)
	{
		// Stops the progress whatever the outcome. The highlight changes only on an OK response,
		// and the local copy makes sure the null check and the call use the same fragment.
		stopProgress();
		ReportStatusFragment currentFragment = fragment;
		if ( message.isResponseOK() && currentFragment != null )
			currentFragment.setLastStatusReport(((StatusMessage) message).getStatusReport().getStatusId());
	}


	@Override public void setItemLabel(int iIndex, String sItemLabel)
	{
		
	}

	@Override public String getTitle()
	{
		// The title comes from the helper.
		return m_screenHelper.getTitle();
	}

	public void refreshLayout()
	{
		
	}

	@Override public Fragment getFragment()
	{
		return fragment;
	}

	@Override public IAndroidScreen getScreenObject()
	{
		return this;
	}

	/**
	 * Update the current location information
	 */
	@Override public void updateGPSStatus(LocationInf gpsInf, LocationCheckInf locationCheckInf)
	{
		
	}

	@Override public void setLocationMode(int iLocationApprovalDistance, boolean bActive)
	{
		
	}

	@Override public StatusInf getStatusInf(int iPosition)
	{
		return null;
	}

	@Override public void setSelectedIndex(int iSelectedIndex)
	{
		
	}

	@Override public void reportStatusSelected()
	{
		
	}

	@Override public StatusInfo getStatusInfo()
	{
		return null;
	}


}
