/*
 * Shows the status types in a `ListView` backed by `StatusTypeListAdapter`. While a report is
 * being sent, a progress bar and text are shown and the bar cycles from 0 to 100. Taps on real
 * status rows go to the `IStatusTypeSelection` registered with `updateStatusItems`. `onCreateView`
 * sets `viewCreated` and notifies on the fragment's monitor; the thread started in
 * `ReportStatusScreen.setFragment` waits on that monitor before it fills the list. Changes to the
 * list arriving from other threads are posted to the UI thread, and several listener methods are
 * empty or return 0 or null.
 */
package org.zaldetia.alertclient.android.screen.reportstatus;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

import org.zaldetia.alertclient.R;
import org.zaldetia.alertclient.android.location.LocationCheckInf;
import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.status.StatusInf;

public class ReportStatusFragment extends Fragment implements IReportStatusScreenListener
{
	private TextView 					progressText;
	private ProgressBar 				progressBar;
	private ArrayAdapter<StatusInf> 	listAdapter;

	/**
	 * Created with no looper argument, so it binds to the looper of the thread that constructs the
	 * fragment; both timer ticks and highlight refreshes are posted through it.
	 */
	private Handler						handler 			= new Handler();
	/**
	 * The current bar value; each tick advances it by one, and once it reaches the bar's maximum
	 * the next tick restarts it from 1.
	 */
	private int							progress;
	private Timer		 				progressTimer;

	private IStatusTypeSelection		statusTypeSelection;
	/**
	 * Set only at the end of `onCreateView`; `ReportStatusScreen.setFragment` polls it through
	 * `isViewCreated`.
	 */
	private boolean						viewCreated;
	
	private ListView 					mainListView;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		View messageScreenView = inflater.inflate(R.layout.report_status_screen, container, false);

		mainListView 	= (ListView) messageScreenView.findViewById(R.id.mainListView);
		progressBar 	= (ProgressBar) messageScreenView.findViewById(R.id.progressBar);
		progressText 	= (TextView) messageScreenView.findViewById(R.id.viewProgress);
		
		listAdapter = new StatusTypeListAdapter(getContext());
		mainListView.setAdapter(listAdapter);
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				StatusInf statusTypeSelected = listAdapter.getItem(position);
				// Category header rows carry an id of 0 or below, so only real status types are
				// passed on. Taps made before `updateStatusItems` has run are ignored.
				if ( statusTypeSelection != null && statusTypeSelected != null && statusTypeSelected.getStatusId() > 0)
					statusTypeSelection.statusTypeSelected(statusTypeSelected);
			}
			}); 
		
		// The flag is set before `notifyAll`, so a thread woken in
		// `ReportStatusScreen.setFragment` sees `isViewCreated()` return true and leaves its wait
		// loop.
		viewCreated = true;
		synchronized (this)
		{
			notifyAll();
		}
		return messageScreenView;
	}

	/**
	 * See if the view has been created
	 * @return boolean
	 */
	public boolean isViewCreated()
	{
		return viewCreated;
	}
	
	/**
	 * Set the listener for status type selections
	 */
	public void updateStatusItems(IStatusTypeSelection statusTypeSelection)
	{
		this.statusTypeSelection = statusTypeSelection;
	}

	/**
	 * Start the progress indicator
	 * @param p_sProgressText
	 */
	public void startProgress(String p_sProgressText)
	{
		// Cancels any earlier timer first, so only one timer advances the bar at a time.
		stopProgress();
		
		progressBar.setMax(100);
		progress = 0;

		getActivity().runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				progressBar.setVisibility(View.VISIBLE);
				progressText.setVisibility(View.VISIBLE);
				progressText.setText(p_sProgressText);
			}
		});

		// The first tick comes after 100 ms and ticks repeat every 100 ms, so one full sweep of
		// 100 steps takes about 10 seconds. For example, at progress 100 the next tick resets it
		// to 0 and then sets it to 1.
		progressTimer = new Timer("Sending Status");
		progressTimer.schedule(new TimerTask()
		{
			@Override public void run()
			{
				handler.post(new Runnable()
				{
					@Override public void run()
					{
						if (progress >= progressBar.getMax())
							progress = 0;
						
						// Uses the animated `setProgress` overload on Q and later, and the plain
						// one otherwise.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
							progressBar.setProgress(++progress, true);
						else
							progressBar.setProgress(++progress);
					}
				});
			}
		}, 100, 100);
	}

	/**
	 * Stop the progress indicator
	 */
	@Override public void stopProgress()
	{
		// Posting to the UI thread needs an attached activity; without one the method returns
		// before it touches the bar or the timer.
		if (getActivity() == null)
			return;
		
		getActivity().runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					progressBar.setProgress(0, true);
				else
					progressBar.setProgress(0);
				
				progressBar.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
			}
		});
		
		// Errors from `cancel` are swallowed. The field is then nulled so the next `startProgress`
		// creates a new timer.
		if (progressTimer != null)
		{
			try 
			{
				progressTimer.cancel();
			} 
			catch (Exception e) 
			{}
			progressTimer = null;
		}
	}

	/**
	 * Clear the status types
	 */
	@Override public void clearStatusTypes()
	{
		// Runs only when attached and after the adapter exists. The clear is posted to the UI
		// thread, so it runs before any adds that are posted after it.
		if (getActivity() != null)
		{
			if (listAdapter != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						listAdapter.clear();
					}
				});
			}
			
			return;
		}
	}

	@Override public void addStatusTypes()
	{
		 
	}

	/**
	 * Add a single status type
	 */
	@Override public void addStatusType(int iIndex, StatusInf p_statusInf, String sStatus)
	{
		// `iIndex` and `sStatus` are not used. The adapter appends rows in the order they are
		// posted, and its own `add` decides whether a row is skipped.
		if (getActivity() != null)
		{
			if (listAdapter != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						listAdapter.add(p_statusInf);
					}
				});
			}
			
			return;
		}
	}

	/**
	 * Highlight the last reported status
	 * @param statusId
	 */
	public void setLastStatusReport(int statusId)
	{
		// Stores the id, then redraws the rows on the UI thread so the highlight shows.
		if (listAdapter != null)
		{
			((StatusTypeListAdapter) listAdapter).setLastReportedStatus(statusId);
			handler.post(new Runnable()
			{
				@Override public void run()
				{
					listAdapter.notifyDataSetChanged();
				}
			});
		}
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

	@Override public Object getScreenObject()
	{
		return this;
	}
	

	/**
	 * Return the number of status items
	 * @return number of status items
	 */
	@Override public int getStatusCount()
	{
		// Always 0, so a caller that loops over the count sees no items; the rows live in
		// `listAdapter`.
		return 0;
	}

	/**
	 * Return the status Inf
	 * @param iIndex
	 * @return
	 */
	@Override public StatusInf getStatusInf(int iIndex)
	{
		return null;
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

	@Override public void reportStatusSelected()
	{
		
	}

	@Override public void setItemLabel(int iIndex, String sItemLabel)
	{
		
	}

	@Override public void setSelectedIndex(int iSelectedIndex)
	{
		
	}
	
}
