/*
 * Data events a Bluetooth tag screen accepts, each to be formatted for display: battery level with
 * its update time, paired tag, connection time and state, signal strength and notification snooze,
 * plus a layout refresh.
 */
package org.zaldetia.alertclient.android.screen.bluetoothtag;

import org.zaldetia.alertclient.android.bluetooth.misc.BluetoothTagConnectionState;
import org.zaldetia.alertclient.android.screen.IScreenListener;

public interface IBluetoothTagScreenListener extends IScreenListener
{
    public void updateBatteryLevel(int batteryLevel, long updateTime);
    public void updatePairedTag(String name, final String devAddress, String type);
    public void updateConnectedTime(long connectedTime);
    public void updateConnectionState(BluetoothTagConnectionState state, String devAddress);
    public void updateSignalStrength(int count);
    public void updateNotificationSnooze(long time);
    public void refreshLayout();
}
