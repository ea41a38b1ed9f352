/*
 * Shows a row layout of Bluetooth tag fields, each with a label TextView and a value TextView
 * keyed by BluetoothTagField. The owning screen pushes text and a colour index through
 * updateFieldLabel and updateFieldValue, which do nothing until onCreateView has filled the two
 * maps. onCreateView builds the maps and applies visibility. It then sets viewCreated and calls
 * notifyAll on the fragment, so a thread waiting on this object can go on. Updates may arrive on
 * any thread; with runInGUIThread set they are reposted to the activity's UI thread before the
 * views are touched.
 */
package org.zaldetia.alertclient.android.screen.bluetoothtag;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Hashtable;
import java.util.Vector;

import org.zaldetia.alertclient.R;
import org.zaldetia.alertclient.android.AlertClientService;
import org.zaldetia.alertclient.android.logger.Logger;

/**
 * This Fragment row layout look for Bluetooth Tags with Battery Level indicator
 *
 */
public class BluetoothTagFragment extends Fragment
{
    /**
     * Label views keyed by field. Null until initFields runs from onCreateView, and the public
     * update methods test for that null.
     */
    private Hashtable<BluetoothTagScreenHelper.BluetoothTagField, TextView> viewFields;
    /**
     * Value views keyed by field, filled alongside viewFields.
     */
    private Hashtable<BluetoothTagScreenHelper.BluetoothTagField, TextView> viewValues;

    /**
     * Captured in onCreate so that lookupColorValue can resolve the text colour resources.
     */
    Resources resources;

    /**
     * Set true at the end of onCreateView and never reset in this class. Read through
     * isViewCreated by a thread waiting to push cached values.
     */
    boolean viewCreated;

    public BluetoothTagFragment()
    {
        System.out.println("BluetoothTagFragment new instance");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.trace();
        super.onCreate(savedInstanceState);

        resources = getResources();
    }

    public boolean isViewCreated()
    {
        return viewCreated;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.trace();

        View rootView = inflater.inflate(R.layout.bluetooth_tag_screen, container, false);

        // initFields must run before initLayout, because initLayout reads both maps.
        initFields(rootView, inflater, container);
        initLayout();

        // The flag is set before notifyAll, so a woken waiter that re-checks isViewCreated sees
        // true.
        viewCreated = true;

        // notifyAll needs this object's monitor, which is the same object a waiter blocks on.
        synchronized(this)
        {
            this.notifyAll();
        }

        return rootView;
    }

    /**
     * This and the lifecycle callbacks that follow only log a trace and defer to Fragment.
     */
    @Override
    public void onDestroy()
    {
        Logger.trace();

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        Logger.trace();

        super.onPause();
    }

    @Override
    public void onResume()
    {
        Logger.trace();

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Logger.trace();

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Logger.trace();

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        Logger.trace();

        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        Logger.trace();

        super.onStart();
    }

    @Override
    public void onStop()
    {
        Logger.trace();

        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        Logger.trace();

        super.onDestroyView();
    }

    public Vector getMenuItems()
    {
        return null;
    }

    /**
     * Maps the numeric view index to its field; an unknown index, or a field without a label view,
     * is ignored. The label view is written through the same private updateFieldValue that value
     * views use.
     */
    public void updateFieldLabel(int source, int view, String text, int color, boolean runInGUIThread)
    {
        if(viewFields != null)
        {
            BluetoothTagScreenHelper.BluetoothTagField field = BluetoothTagScreenHelper.BluetoothTagField.getBluetoothTagFields(view);
            if(field != null && viewFields.containsKey(field))
                updateFieldValue(viewFields.get(field), text, color, runInGUIThread);
        }
    }

    /**
     * Targets the value view instead of the label. Calls made before onCreateView are dropped here
     * because viewValues is still null.
     */
    public void updateFieldValue(int source, int view, String text, int color, boolean runInGUIThread)
    {
        if(viewValues != null)
        {
            BluetoothTagScreenHelper.BluetoothTagField field = BluetoothTagScreenHelper.BluetoothTagField.getBluetoothTagFields(view);
            if(field != null && viewValues.containsKey(field))
                updateFieldValue(viewValues.get(field), text, color, runInGUIThread);
        }
    }

    private void initFields(View mainView, LayoutInflater inflater, ViewGroup container)
    {
        Logger.trace();

        // New maps are built each time the view is created, so the entries always point into the
        // current view hierarchy.
        viewFields = new Hashtable();
        viewValues = new Hashtable();

        viewFields.put(BluetoothTagScreenHelper.BluetoothTagField.BatteryLevel, mainView.findViewById(R.id.viewBatteryLevel));
        viewValues.put(BluetoothTagScreenHelper.BluetoothTagField.BatteryLevel, mainView.findViewById(R.id.viewBatteryLevelValue));

        viewFields.put(BluetoothTagScreenHelper.BluetoothTagField.PairedTag, mainView.findViewById(R.id.viewPairedTag));
        viewValues.put(BluetoothTagScreenHelper.BluetoothTagField.PairedTag, mainView.findViewById(R.id.viewPairedTagValue));

        viewFields.put(BluetoothTagScreenHelper.BluetoothTagField.ConnectedTime, mainView.findViewById(R.id.viewConnectedTime));
        viewValues.put(BluetoothTagScreenHelper.BluetoothTagField.ConnectedTime, mainView.findViewById(R.id.viewConnectedTimeValue));

        viewFields.put(BluetoothTagScreenHelper.BluetoothTagField.ConnectionState, mainView.findViewById(R.id.viewConnectionState));
        viewValues.put(BluetoothTagScreenHelper.BluetoothTagField.ConnectionState, mainView.findViewById(R.id.viewConnectionStateValue));

        viewFields.put(BluetoothTagScreenHelper.BluetoothTagField.NotificationSnooze, mainView.findViewById(R.id.viewNotificationSnooze));
        viewValues.put(BluetoothTagScreenHelper.BluetoothTagField.NotificationSnooze, mainView.findViewById(R.id.viewNotificationSnoozeValue));

        viewFields.put(BluetoothTagScreenHelper.BluetoothTagField.SignalStrength, mainView.findViewById(R.id.viewSignalStrength));
        viewValues.put(BluetoothTagScreenHelper.BluetoothTagField.SignalStrength, mainView.findViewById(R.id.viewSignalStrengthValue));
    }

    /**
     * Reapplies initLayout on the UI thread. Does nothing if the fragment is not attached to an
     * activity.
     */
    public void refreshLayout()
    {
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    initLayout();
                }
            });
        }
    }

    /**
     * Does nothing while AlertClientService.settings is null. Otherwise each mapped field is made
     * visible, then the SignalStrength and NotificationSnooze rows are set to GONE. The result is
     * that battery level, paired tag, connected time and connection state are the rows left
     * showing. The hide calls run on every pass of the loop, with the same result each time.
     */
    public void initLayout()
    {
        if(AlertClientService.settings == null)
            return;

        for(BluetoothTagScreenHelper.BluetoothTagField field: BluetoothTagScreenHelper.BluetoothTagField.values())
        {
            if(viewFields.containsKey(field))
                viewFields.get(field).setVisibility(View.VISIBLE);

            if(viewValues.containsKey(field))
                viewValues.get(field).setVisibility(View.VISIBLE);

            viewFields.get(BluetoothTagScreenHelper.BluetoothTagField.SignalStrength).setVisibility(View.GONE);
            viewValues.get(BluetoothTagScreenHelper.BluetoothTagField.SignalStrength).setVisibility(View.GONE);

            viewFields.get(BluetoothTagScreenHelper.BluetoothTagField.NotificationSnooze).setVisibility(View.GONE);
            viewValues.get(BluetoothTagScreenHelper.BluetoothTagField.NotificationSnooze).setVisibility(View.GONE);
        }
    }

    /**
     * Reposts the write to the UI thread with runInGUIThread false, so the reposted call sets the
     * view directly instead of posting again. If the fragment has no activity, the update is lost.
     */
    private void updateFieldValueInGuiThread(final TextView p_field, final String p_sValue, final int color)
    {
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateFieldValue(p_field, p_sValue, color, false);
                }
            });
        }
    }

    /**
     * Either defers to the UI thread or writes the text and the resolved colour at once. The
     * direct branch touches views, so it must run on the UI thread.
     */
    private void updateFieldValue(TextView v, String strValue, int color, boolean runInGUIThread)
    {
        if(runInGUIThread)
        {
            updateFieldValueInGuiThread(v, strValue, color);
        }
        else
        {
            Logger.trace("Updating field value", "value", strValue);

            v.setText(new String(strValue));
            v.setTextColor(lookupColorValue(color));
        }
    }

    /**
     * Turns a BluetoothTagScreenHelper colour index into an Android colour int. Black and white
     * are constants; red, green, blue and orange come from colour resources. Any other value falls
     * back to Color.BLACK, including the Color.BLACK int the screen seeds as a default.
     */
    private int lookupColorValue(int colorIndex)
    {
        int color = Color.BLACK;

        switch(colorIndex)
        {
            case BluetoothTagScreenHelper.COLOR_BLACK:
                color = Color.BLACK;
                break;

            case BluetoothTagScreenHelper.COLOR_RED:
                color = resources.getColor(R.color.text_red);
                break;

            case BluetoothTagScreenHelper.COLOR_GREEN:
                color = resources.getColor(R.color.text_green);
                break;

            case BluetoothTagScreenHelper.COLOR_BLUE:
                color = resources.getColor(R.color.text_blue);
                break;

            case BluetoothTagScreenHelper.COLOR_ORANGE:
                color = resources.getColor(R.color.text_orange);
                break;

            case BluetoothTagScreenHelper.COLOR_WHITE:
                color = Color.WHITE;
                break;
        }
        return(color);
    }
}
