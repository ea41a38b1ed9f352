/*
 * Base for Bluetooth task helpers that share the tag facade, screen listener, client listener and
 * context, and it reads the client's settings once at construction.
 */
package org.zaldetia.alertclient.android.bluetooth;

import android.content.Context;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.screen.bluetoothtag.IBluetoothTagScreenListener;

public abstract class BluetoothTaskHelper
{
    protected IBluetoothTagHelper bluetoothHelper;
    protected IBluetoothTagScreenListener screenHelper;
    protected Context context;
    protected IClientListener clientListener;
    protected Settings settings;

    public BluetoothTaskHelper(IBluetoothTagHelper bluetoothHelper, IBluetoothTagScreenListener screenHelper, IClientListener clientListener,
            Context context)
    {
        this.bluetoothHelper = bluetoothHelper;
        this.screenHelper = screenHelper;
        this.clientListener = clientListener;
        this.context = context;
        // Cached once, so subclasses use this reference rather than asking the client listener
        // each time.
        this.settings = clientListener.getSettings();
    }
}
