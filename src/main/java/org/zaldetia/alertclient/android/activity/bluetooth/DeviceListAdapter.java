/*
 * Holds the scan results for the pairing screen. It skips any device whose address is already
 * listed, puts Bluetooth LE devices at the top and others at the end, and enables only the LE
 * rows. getView colours each row according to isEnabled.
 */
package org.zaldetia.alertclient.android.activity.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

import org.zaldetia.alertclient.R;

public class DeviceListAdapter extends ArrayAdapter<BluetoothPairingActivity.BluetoothDeviceListItem>{

    /**
     * Addresses added so far through add; this class never clears it.
     */
    private Vector<String> devicesAdded = new Vector<String>();

    public DeviceListAdapter(Context context) {
        super(context, R.layout.simplerow);
    }

    @Override
    public void add(BluetoothPairingActivity.BluetoothDeviceListItem device) {
        // Don't forget to add the device address, not the name :)
        if (devicesAdded.contains(device.device.getAddress())) {
            // Got it already
            return;
        }

        devicesAdded.add(device.device.getAddress());
        // Add LE devices at the top
        if (device.device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            // Inserting at 0 puts the newest LE device first: if LE devices A and then B are
            // found, the list shows B above A, followed by all non-LE devices.
            super.insert(device, 0);

        } else {
            // Add the rest on the end
            super.add(device);
        }
    }

    @Override
    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {
        View itemView = super.getView(position, convertView, parent);

        if (itemView != null && itemView instanceof TextView) {
            // The colour is set on every call because ArrayAdapter reuses row views, and a reused
            // view would otherwise keep the colour of its previous row.
            if (!isEnabled(position)) {
                ((TextView) itemView).setTextColor(Color.parseColor("#888888"));
            } else {
                ((TextView) itemView).setTextColor(Color.parseColor("#ffffff"));
            }

        }

        return itemView;
    }

    @Override
    public boolean isEnabled(int position) {
        BluetoothPairingActivity.BluetoothDeviceListItem device = getItem(position);
        if (device != null) {
            // Only Bluetooth LE devices are supported
            return (device.device.getType() == BluetoothDevice.DEVICE_TYPE_LE);
        }

        return super.isEnabled(position);
    }
}
