/*
 * Adapts `StatusInf` items to rows inflated from `report_status_row`. `getView` styles a row only
 * when it is a `StatusTextView`: ids of 0 or below become grey category headers with no marker.
 * Other rows turn bold white-on-green when their id equals `lastReportedStatus`, and get a marker
 * colour from the item's six-character hex colour.
 */
package org.zaldetia.alertclient.android.screen.reportstatus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Vector;

import org.zaldetia.alertclient.R;
import org.zaldetia.alertclient.android.status.StatusInf;

public class StatusTypeListAdapter extends ArrayAdapter<StatusInf>
{
	/**
	 * `setLastReportedStatus` sets it; the change shows only after the rows are redrawn.
	 */
	private int 				lastReportedStatus;
	private Vector<Integer>		devicesAdded			= new Vector<Integer>();

	/**
	 * Constructor
	 * @param context
	 */
	public StatusTypeListAdapter(Context context)
	{
		super(context, R.layout.report_status_row);
	}
	@Override
	public void add(StatusInf statusInf)
	{
		// Skips any status whose id is already in `devicesAdded`.
		if (devicesAdded.contains(statusInf.getStatusId()))
			return;
		super.add(statusInf);
	}
	
	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		// The parent class inflates the row and sets its text from the item.
		View rowView = super.getView(position, convertView, parent);
		if (rowView != null && rowView instanceof StatusTextView)
		{
			StatusInf statusInf = getItem(position);
			
			//	If this is a category row
			if ( statusInf.getStatusId() <= 0 )
			{
				TextView categoryRowTextView = (TextView)rowView;
				// Category rows are grey with white text, and their marker colour is set to white
				// so no bar is drawn.
				categoryRowTextView.setBackgroundColor(Color.parseColor("#666666"));
				categoryRowTextView.setTextColor(Color.parseColor("#ffffff"));
				((StatusTextView) rowView).setStatusColor(Color.WHITE);
				categoryRowTextView.setGravity(4);
				categoryRowTextView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
				categoryRowTextView.setTypeface(null, Typeface.NORMAL);
			}
			else
			{
				TextView statusRowTextView = (TextView)rowView;
				// Example: with `lastReportedStatus` 7, the row with id 7 is bold with white text
				// on `#00aa00`, and every other row is normal black on white.
				statusRowTextView.setTypeface(null, statusInf.getStatusId() == lastReportedStatus?Typeface.BOLD : Typeface.NORMAL);
				statusRowTextView.setBackgroundColor(Color.parseColor(statusInf.getStatusId() == lastReportedStatus?"#00aa00" : "#ffffff"));
				statusRowTextView.setTextColor(Color.parseColor(statusInf.getStatusId() == lastReportedStatus?"#ffffff" : "#000000"));
				
				// A colour such as `3366ff` becomes `#3366ff`; any value whose length is not 6
				// falls back to `#f8f8f8`.
				if (statusInf.getStatusColour().length() == 6)
					((StatusTextView) rowView).setStatusColor(Color.parseColor("#" + statusInf.getStatusColour()));
				else
					((StatusTextView) rowView).setStatusColor(Color.parseColor("#f8f8f8"));
			}
		}
		return rowView;
	}
	
	/**
	 * Set the last reported status
	 * @param iLastReportedStatus
	 */
	public void setLastReportedStatus(int iLastReportedStatus)
	{
		lastReportedStatus = iLastReportedStatus;
	}
}
