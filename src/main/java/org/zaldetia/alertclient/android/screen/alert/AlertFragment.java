package org.zaldetia.alertclient.android.screen.alert;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Vector;

import org.zaldetia.alertclient.R;

/**
 * Hosts the AlertView and passes it the screen helper whenever either the helper or the view
 * arrives first.
 */
public class AlertFragment extends Fragment
{
	AlertView viewAlert;

	private AlertScreenHelper screenHelper;
    
    boolean viewCreated;

	public AlertFragment()
	{
        System.out.println("AlertFragment new instance");
	}

    // This is called once only, unlike onCreateView, that gets called each time the fragment is restored or displayed in the ViewPager
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
	}

	public void setAlertScreenHelper(AlertScreenHelper alertScreenHelper)
	{
		screenHelper = alertScreenHelper;
		// The helper may be set before the view exists; onCreateView then passes it on.
		if (viewAlert != null) {
			viewAlert.setAlertScreenHelper(screenHelper);
			viewAlert.setActivity(getActivity());
		}
	}

    public boolean isViewCreated() {
        return viewCreated;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // Note if the inflater is passed a container then we could specify the LayoutParams for the new element
		View view = inflater.inflate(R.layout.alert_screen, container, false);

		viewAlert = view.findViewById(R.id.alertView); 
		// Covers the case where the helper was set before the view was inflated.
		if (screenHelper != null) {
			viewAlert.setAlertScreenHelper(screenHelper);
			viewAlert.setActivity(getActivity());
		}
        
        viewCreated = true;

        // Wakes the thread in AlertScreen.setFragment that waits on this fragment until the view
        // exists.
        synchronized (this) {
            this.notifyAll();
        }

		return view;
	}
	
	@Override
	public void onDestroyView() 
    {
		super.onDestroyView();
	}

	// Lookup the associated colour resource based on the supplied colour index
	private int lookupColorValue(int colourIndex)
	{
		int colourValue = Color.BLACK;
		
		switch (colourIndex)
		{
			case 0: colourValue = Color.BLACK;
					break;

			case 1: colourValue = ContextCompat.getColor(this.getContext(), R.color.text_green);
					break;
					
			case 2: colourValue = ContextCompat.getColor(this.getContext(), R.color.text_orange);
					break;
					
			case 3: colourValue = ContextCompat.getColor(this.getContext(), R.color.text_red);
					break;
					
			case 4: colourValue = ContextCompat.getColor(this.getContext(), R.color.text_blue);
					break;
					
			default: colourValue = Color.BLACK;
					 break;
		}
		
		return colourValue;
	}
	
	public void repaint()
	{
		if (viewAlert != null)
		{
			viewAlert.invalidate();
		}
	}
	
	public Vector getMenuItems()
	{
		return null;
	}
}
