/*
 * Formats Bluetooth tag data into display text and a colour index, then hands each result to the
 * GUI listener as a field value. It keeps one colour index per field in m_colorFields, indexed by
 * BluetoothTagField.index, so a state change recolours a field and later updates reuse that
 * colour. The battery colour depends on the low-battery threshold in the settings, which are taken
 * from the client listener at construction.
 */
package org.zaldetia.alertclient.android.screen.bluetoothtag;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.bluetooth.misc.BluetoothTagConnectionState;
import org.zaldetia.alertclient.android.location.LocationCheckInf;
import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.Settings;

public class BluetoothTagScreenHelper implements IBluetoothTagScreenListener
{
    /**
     * Colour indices shared with the fragment's lookupColorValue; these are not Android colour
     * ints.
     */
    public final static int COLOR_BLACK = 0;
    public final static int COLOR_GREEN = 1;
    public final static int COLOR_ORANGE = 2;
    public final static int COLOR_RED = 3;
    public final static int COLOR_BLUE = 4;
    public final static int COLOR_WHITE = 5;

    /**
     * Each field's index is its key in the screen caches and its slot in m_colorFields. The
     * indices run from 0 to 5 with no gaps, which the array sizing relies on.
     */
    public enum BluetoothTagField
    {
        SignalStrength(0, "Signal Strength"),
        BatteryLevel(1, "Battery Level"),
        ConnectionState(2, "Connection State"),
        ConnectedTime(3, "Connected Time"),
        PairedTag(4, "Paired Tag"),
        NotificationSnooze(5, "Notification Snooze");

        int index;
        String label;

        BluetoothTagField(int index, String label)
        {
            this.index = index;
            this.label = label;
        }

        /**
         * Linear search by index; returns null for any number outside 0 to 5, and callers skip a
         * null.
         */
        public static BluetoothTagField getBluetoothTagFields(int view)
        {
            for(BluetoothTagField field: BluetoothTagField.values())
            {
                if(field.index == view)
                    return field;
            }
            return(null);
        }
    }

    IClientListener clientListener;
    IBluetoothTagScreenListener screenListener;
    IBluetoothTagScreenGUIListener screenGUIListener;

    private boolean m_bRun = true;
    private boolean screenOn;

    /**
     * Sized by the constructor through initStaticValues, with every slot starting at black.
     */
    private int[] m_colorFields; /* Indexing is same as BluetoothTagField values */

    private Settings settings;

    /**
     * clientListener must be non-null, since the settings are read from it here.
     */
    public BluetoothTagScreenHelper(IBluetoothTagScreenListener screenListener, IBluetoothTagScreenGUIListener screenGUIListener, IClientListener clientListener)
    {
        this.screenListener = screenListener;
        this.screenGUIListener = screenGUIListener;
        this.clientListener = clientListener;
        this.settings = clientListener.getSettings();

        initStaticValues();

        screenOn = true;
    }

    /**
     * Out-of-range indices read as COLOR_BLACK, and setFieldColor ignores writes to them.
     */
    public int getFieldColorIndex(int view)
    {
        return((view >= 0 && view < m_colorFields.length) ? m_colorFields[view] : COLOR_BLACK);
    }

    public void setFieldColor(int view, int color)
    {
        if(view >= 0 && view < m_colorFields.length)
            m_colorFields[view] = color;
    }

    @Override
    public void updatePairedTag(String name, final String devAddress, String type)
    {
        // With no device address the text stays empty, which clears the field. Example: name Tag,
        // type BLE and address AA:BB:CC:DD:EE:FF give Tag, a newline, then BLE
        // [AA:BB:CC:DD:EE:FF].
        StringBuffer text = new StringBuffer();

        if(devAddress != null && devAddress.length() > 0)
        {
            if((name != null) && (name.length() > 0))
                text.append(name + "\n");

            if((type != null) && (type.length() > 0))
                text.append(type + " ");

            text.append('[');
            text.append(devAddress);
            text.append(']');
        }

        screenGUIListener.updateFieldValue(-1, BluetoothTagField.PairedTag.index, text.toString(), m_colorFields[BluetoothTagField.PairedTag.index]);
    }

    @Override
    public void updateConnectedTime(long time)
    {
        // A zero or negative time shows as an empty field.
        String text = "";

        if((time > 0) && (time > 0))
            text = GeneralUtils.getDateTime(time, false);

        screenGUIListener.updateFieldValue(-1, BluetoothTagField.ConnectedTime.index, text, m_colorFields[BluetoothTagField.ConnectedTime.index]);
    }

    @Override
    public void updateConnectionState(BluetoothTagConnectionState connectionState, String devAddress)
    {
        // connectionState must be non-null, because it is both printed and switched on. With an
        // address, the text is the state's toString followed by the address in brackets.
        String text = null;

        if(devAddress == null)
            text = connectionState.toString();
        else
            text = String.format("%s [%s]", connectionState.toString(), devAddress);

        switch(connectionState)
        {
            case SCANNING:
            case DISCOVERING:
            case CONNECTING:
            case INITIALISING:
                m_colorFields[BluetoothTagField.ConnectionState.index] = COLOR_ORANGE;
                break;

            case CONNECTED:
                m_colorFields[BluetoothTagField.ConnectionState.index] = COLOR_GREEN;
                break;

            case NOT_PAIRED:
                m_colorFields[BluetoothTagField.ConnectionState.index] = COLOR_BLUE;
                break;

            case CONNECT_ERROR:
            case UNSUPPORTED_DEVICE:
            case DISCONNECTING:
            case DISCONNECTED:
            case BLUETOOTH_OFF:
                m_colorFields[BluetoothTagField.ConnectionState.index] = COLOR_RED;
                break;

            // Any state not listed keeps the colour the field already had.
            default:
                break;
        }

        screenGUIListener.updateFieldValue(-1, BluetoothTagField.ConnectionState.index, text, m_colorFields[BluetoothTagField.ConnectionState.index]);
    }

    @Override
    public void updateBatteryLevel(int batteryLevel, long batteryLevelUpdatedTime)
    {
        String text = null;

        // Level -1 with time 0 clears the field and leaves its colour unchanged.
        if((batteryLevel == (-1)) && (batteryLevelUpdatedTime == 0))
        {
            text = "";
        }
        else
        {
            // Any other level outside 0 to 100 returns without touching the view.
            if((batteryLevel < 0) || (batteryLevel > 100))
                /* not valid */
                return;

            // Example: with a low-battery threshold of 20, level 20 is green and 19 is red; with
            // time 0 the text is just 20%.
            m_colorFields[BluetoothTagField.BatteryLevel.index] = (batteryLevel >= settings.bluetoothInfo.getLowBatteryLevel()) ? COLOR_GREEN : COLOR_RED;

            // A dated reading shows only the time if it is from today; otherwise it shows a
            // newline and then the full date and time.
            if(batteryLevelUpdatedTime <= 0)
                text = String.format("%d%%", batteryLevel);
            else if(GeneralUtils.isTimestampToday(batteryLevelUpdatedTime))
                text = String.format("%d%% at %s", batteryLevel, GeneralUtils.getTime(batteryLevelUpdatedTime));
            else
                text = String.format("%d%% at\n%s", batteryLevel, GeneralUtils.getDateTime(batteryLevelUpdatedTime, false));
        }

        screenGUIListener.updateFieldValue(-1, BluetoothTagField.BatteryLevel.index, text, m_colorFields[BluetoothTagField.BatteryLevel.index]);
    }

    @Override
    public void updateSignalStrength(int signalStrength)
    {
    }

    @Override
    public void updateNotificationSnooze(long duration)
    {
    }

    public void initStaticValues()
    {
        // The array length follows the enum size, and every slot starts at black.
        m_colorFields = new int[BluetoothTagField.values().length];

        for(BluetoothTagField field: BluetoothTagField.values())
            m_colorFields[field.index] = COLOR_BLACK;
    }

    @Override
    public void screenStateChanged(boolean isScreenOn)
    {
        this.screenOn = isScreenOn;
    }

    public String getTitle()
    {
        return "Bluetooth Tag";
    }

    @Override
    public void refreshLayout()
    {
    }

    @Override
    public void updateGPSStatus(LocationInf locationInfo, LocationCheckInf locationCheckInfo)
    {
    }

    @Override
    public void refreshMenu()
    {
    }

    @Override
    public Object getScreenObject()
    {
        return(null);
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
