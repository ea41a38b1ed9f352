/*
 * Links Bluetooth tag data events to a BluetoothTagFragment and keeps a cache of the last text and
 * colour index for every field. Data calls go to a BluetoothTagScreenHelper, which formats them
 * and calls back into updateFieldValue here, since the screen passes itself as both listener
 * arguments. Each update is stored in the cache and, if a fragment is set, forwarded with the
 * UI-thread flag on. When a fragment is attached, a background thread waits for its view and then
 * replays the cache on the UI thread, so values set earlier still appear.
 */
package org.zaldetia.alertclient.android.screen.bluetoothtag;

import android.graphics.Color;

import androidx.fragment.app.Fragment;

import java.util.Hashtable;
import java.util.Vector;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.bluetooth.misc.BluetoothTagConnectionState;
import org.zaldetia.alertclient.android.location.LocationCheckInf;
import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.menu.ScreenMenuItem;
import org.zaldetia.alertclient.android.screen.IAndroidScreen;

/**
 * This Screen looks for Bluetooth Tags with battery Level indicator
 *
 */
public class BluetoothTagScreen implements IBluetoothTagScreenGUIListener, IBluetoothTagScreenListener, IAndroidScreen
{
    /**
     * Last label text and colour index per field index; filled only by updateFieldLabel.
     */
    Hashtable<Integer, TextViewProperties> labelValues;
    /**
     * Last value text and colour index per field index; the constructor gives every field an empty
     * entry.
     */
    Hashtable<Integer, TextViewProperties> fieldValues;

    class TextViewProperties
    {
        String text;
        int color;

        TextViewProperties(String text, int color)
        {
            this.text = text;
            this.color = color;
        }
    }

    BluetoothTagFragment fragment;

    IClientListener trackaPhoneACPListener;
    BluetoothTagScreenHelper m_screenHelper;

    /**
     * The caches must exist before the helper and setDefaultValues run, because setDefaultValues
     * writes into fieldValues. The listener is also handed to the helper, which reads settings
     * from it.
     */
    public BluetoothTagScreen(final IClientListener trackaPhoneACPListener)
    {
        this.trackaPhoneACPListener = trackaPhoneACPListener;

        initialiseCacheValues();

        m_screenHelper = new BluetoothTagScreenHelper(this, this, trackaPhoneACPListener);
        setDefaultValues();
    }

    private void initialiseCacheValues()
    {
        fieldValues = new Hashtable();
        labelValues = new Hashtable();
    }

    private void setDefaultValues()
    {
        // Seeds a blank value for each field. No fragment exists yet, so this only fills the
        // cache.
        for(BluetoothTagScreenHelper.BluetoothTagField field: BluetoothTagScreenHelper.BluetoothTagField.values())
            updateFieldValue(-1, field.index, "", Color.BLACK);
    }

    @Override
    public void refreshValues()
    {
        if(fragment != null && fragment.getActivity() != null)
        {
            fragment.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshFieldLabels();
                    refreshFieldValues();
                }
            });
        }
    }

    private void refreshFieldLabels()
    {
        // A cached key that matches no field is skipped; when it does match, field.index equals
        // the key.
        for(int view: labelValues.keySet())
        {
            BluetoothTagScreenHelper.BluetoothTagField field = BluetoothTagScreenHelper.BluetoothTagField.getBluetoothTagFields(view);
            if(field != null)
                updateFieldLabel(-1, field.index, labelValues.get(view).text, labelValues.get(view).color, false);
        }
    }

    private void refreshFieldValues()
    {
        for(int view: fieldValues.keySet())
        {
            BluetoothTagScreenHelper.BluetoothTagField field = BluetoothTagScreenHelper.BluetoothTagField.getBluetoothTagFields(view);
            if(field != null)
                updateFieldValue(-1, field.index, fieldValues.get(view).text, fieldValues.get(view).color, false);
        }
    }

    /**
     * Cached values reach the new fragment's views only through a later refreshValues, such as the
     * one setFragment starts.
     */
    @Override
    public Fragment newFragment()
    {
        fragment = new BluetoothTagFragment();
        return fragment;
    }

    @Override
    public void updateFieldLabel(int source, int view, String text, int color)
    {
        updateFieldLabel(source, view, text, color, true);
    }

    /**
     * Caches first, so the text survives even when no fragment or view exists yet.
     */
    private void updateFieldLabel(int source, int view, String text, int color, boolean runInGUIThread)
    {
        labelValues.put(view, new TextViewProperties(text, color));

        if(fragment != null)
            fragment.updateFieldLabel(source, view, text, color, runInGUIThread);
    }

    @Override
    public void updateFieldValue(int source, int view, String text, int color)
    {
        updateFieldValue(source, view, text, color, true);
    }

    /**
     * Same rule as for labels: with no fragment set, the update is only cached.
     */
    private void updateFieldValue(int source, int view, String text, int color, boolean runInGUIThread)
    {
        fieldValues.put(view, new TextViewProperties(text, color));

        if(fragment != null)
            fragment.updateFieldValue(source, view, text, color, runInGUIThread);
    }

    /**
     * The data methods below only delegate to the helper, which formats the text and calls
     * updateFieldValue back on this object.
     */
    @Override
    public void updateBatteryLevel(int level, long timestamp)
    {
        m_screenHelper.updateBatteryLevel(level, timestamp);
    }

    @Override
    public void updatePairedTag(String name, final String devAddress, String type)
    {
        m_screenHelper.updatePairedTag(name, devAddress, type);
    }

    @Override
    public void updateConnectedTime(long time)
    {
        m_screenHelper.updateConnectedTime(time);
    }

    @Override
    public void updateConnectionState(BluetoothTagConnectionState connectionState, String devAddress)
    {
        m_screenHelper.updateConnectionState(connectionState, devAddress);
    }

    @Override
    public void updateSignalStrength(int strength)
    {
        m_screenHelper.updateSignalStrength(strength);
    }

    @Override
    public void updateNotificationSnooze(long time)
    {
        m_screenHelper.updateNotificationSnooze(time);
    }

    @Override
    public Vector<ScreenMenuItem> getMenu()
    {
        // With no listener the result is an empty menu; otherwise the listener's Bluetooth tag
        // menu is returned as it is.
        Vector<ScreenMenuItem> menuItems = new Vector();

        if(trackaPhoneACPListener != null)
            menuItems = trackaPhoneACPListener.getBluetoothTagMenu();

        return(menuItems);
    }

    @Override
    public void refreshMenu()
    {
    }

    @Override
    public void refreshLayout()
    {
        if(fragment != null)
            fragment.refreshLayout();
    }

    @Override
    public void destroyFragment()
    {
        // Clearing the reference also ends a pending setFragment wait loop and cancels its replay.
        fragment = null;
    }

    @Override
    public void setFragment(Fragment fragment)
    {
        this.fragment = (BluetoothTagFragment)fragment;

        // Wait in the background until the fragment's view exists, then push the cached values to it
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                BluetoothTagFragment waitFragment;
                // Re-reads the field on each pass, so a replaced fragment is waited on instead,
                // and a null one ends the loop. The wait wakes on notifyAll from onCreateView or
                // times out after 60 seconds; an interrupt just loops back to the check.
                while((waitFragment = BluetoothTagScreen.this.fragment) != null && !waitFragment.isViewCreated())
                {
                    synchronized(waitFragment)
                    {
                        try
                        {
                            waitFragment.wait(60000) /*Millis*/;
                        }
                        catch(InterruptedException ex)
                        {
                        }
                    }
                }

                // Skips the replay if the fragment was cleared while waiting.
                if(BluetoothTagScreen.this.fragment != null)
                    refreshValues();
            }
        }, "Set Bluetooth Fragment");
        thread.start();
    }

    @Override
    public void updateGPSStatus(LocationInf locationInfo, LocationCheckInf locationCheckInfo)
    {
    }

    @Override
    public void screenStateChanged(boolean isScreenOn)
    {
        this.m_screenHelper.screenStateChanged(isScreenOn);
    }

    @Override
    public String getTitle()
    {
        return this.m_screenHelper.getTitle();
    }

    @Override
    public Fragment getFragment()
    {
        return fragment;
    }

    @Override
    public IAndroidScreen getScreenObject()
    {
        return this;
    }

    @Override
    public boolean isBusy()
    {
        return(false);
    }

    @Override
    public void setLocationMode(int locationMode, boolean changed)
    {
    }
}
