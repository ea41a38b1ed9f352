/*
 * Backs the device type screen. Accessories are kept in the order they are added, and any
 * accessory whose label is already listed is skipped, so two accessories with the same label show
 * as one row. Every row with an item is enabled.
 */
package org.zaldetia.alertclient.android.activity.bluetooth;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

import org.zaldetia.alertclient.R;

public class DeviceTypeListAdapter extends ArrayAdapter<BluetoothDeviceTypeActivity.BluetoothDeviceTypeListItem> {

    /**
     * Labels added so far, used as the key for skipping duplicates.
     */
    private Vector<String> devicesAdded = new Vector<String>();

    public DeviceTypeListAdapter(Context context) {
        super(context, R.layout.simplerow_accessory);
    }

    @Override
    public void add(BluetoothDeviceTypeActivity.BluetoothDeviceTypeListItem deviceType) {
        // Accessories are de-duplicated by label
        if (devicesAdded.contains(deviceType.device.getDeviceLabel())) {
            // Got it already
            return;
        }

        devicesAdded.add(deviceType.device.getDeviceLabel());

        // No reordering is done here, unlike the pairing adapter.
        super.add(deviceType);
    }

    @Override
    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {
        View itemView = super.getView(position, convertView, parent);

        if (itemView != null && itemView instanceof TextView) {
            // isEnabled is true for every row that has an item, so rows get the enabled colour; it
            // is still set on each call because row views are reused.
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
        BluetoothDeviceTypeActivity.BluetoothDeviceTypeListItem device = getItem(position);
        if (device != null) {
            // Every accessory in the list can be selected.
            return true;
        }

        return super.isEnabled(position);
    }
}
