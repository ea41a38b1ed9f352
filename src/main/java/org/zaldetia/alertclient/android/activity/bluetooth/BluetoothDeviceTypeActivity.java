/*
 * Binds to AlertClientService on create, then takes the pending device type selection from the
 * service's helper and fills the list with its accessories, each row showing the accessory label.
 * A tap reports that accessory and finishes the screen, and onStop reports a cancel when the
 * screen finishes without a tap. deviceTypeSelection stays null until the service connects, so
 * taps and cancels before that are ignored. The binding made in onCreate is released in onDestroy.
 */
package org.zaldetia.alertclient.android.activity.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.zaldetia.alertclient.R;
import org.zaldetia.alertclient.android.AlertClientService;
import org.zaldetia.alertclient.android.bluetooth.devices.BluetoothAccessory;
import org.zaldetia.alertclient.android.bluetooth.devices.IBluetoothDeviceTypeSelection;

/**
 * Lists the accessory types offered by the pending device type selection and reports which one the
 * user picks, or reports a cancel when the screen is left without a pick.
 */
public class BluetoothDeviceTypeActivity extends AppCompatActivity {
    private ListView mainListView;
    private ArrayAdapter<BluetoothDeviceTypeListItem> listAdapter;
    private IBluetoothDeviceTypeSelection deviceTypeSelection;
    /**
     * Set before finish on a tap, so onStop does not report a cancel after a pick has already been
     * reported.
     */
    private boolean itemSelected;
    private AlertClientService serviceRef;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_pairing_screen);
        mainListView = (ListView) findViewById(R.id.mainListView);
        listAdapter = new DeviceTypeListAdapter(this);
        mainListView.setAdapter(listAdapter);
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDeviceTypeListItem selectedItem = listAdapter.getItem(position);
                // Ignores taps that arrive before the service has connected, and taps on rows with
                // no item.
                if (deviceTypeSelection != null && selectedItem != null) {
                    itemSelected = true;
                    deviceTypeSelection.deviceTypeSelected(selectedItem.device);
                    finish();
                }
            }
        });

        // Paired with unbindService in onDestroy; the list is filled only later, once
        // onServiceConnected runs.
        bindToService();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindService(mConnection);

    }

    @Override
    protected void onStop() {
        // Leaving by back or any route other than a tap counts as a cancel. A screen that only
        // goes to the background, or is recreated on rotation, stays open for a pick.
        if (!itemSelected && isFinishing() && deviceTypeSelection != null) {
            deviceTypeSelection.deviceTypeCancelled();
        }

        super.onStop();

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    private void bindToService() {
        Intent bindIntent = new Intent(this, AlertClientService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running; the connection
        // callback arrives later on the main thread.
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The cast requires the service to return its own AlertClientBinder, which is the case
            // for an in-process binding.
            AlertClientService.AlertClientBinder binder = (AlertClientService.AlertClientBinder) service;
            serviceRef = binder.getService();
            if (serviceRef != null && serviceRef.getAndroidClientHelper() != null) {
                // List the accessories offered by the pending selection
                deviceTypeSelection = serviceRef.getAndroidClientHelper().getBluetoothTagHelper().getDeviceSelectionListener();
                // With no pending selection the list stays empty and every tap is ignored.
                if (deviceTypeSelection != null) {
                    // Each accessory goes through addAccessory, so the adapter drops any accessory
                    // whose label is already listed.
                    for (BluetoothAccessory accessory : deviceTypeSelection.getBluetoothAccessories()) {
                        addAccessory(accessory);
                    }

                }
            }

        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the service reference is cleared; deviceTypeSelection and the rows already
            // listed are kept.
            serviceRef = null;
        }
    };

    /**
     * Callable from any thread; the add and refresh are posted to the UI thread because the
     * adapter and list must change there.
     */
    public void addAccessory(final BluetoothAccessory device) {
        BluetoothDeviceTypeActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                listAdapter.add(new BluetoothDeviceTypeListItem(device));
                listAdapter.notifyDataSetChanged();
            }
        });

    }

    private BluetoothDeviceTypeActivity getActivity() {
        return this;
    }

    /**
     * One row per accessory; ArrayAdapter draws the row from toString, which returns the accessory
     * label.
     */
    class BluetoothDeviceTypeListItem {
        BluetoothAccessory device;

        BluetoothDeviceTypeListItem(BluetoothAccessory device) {
            this.device = device;
        }

        @Override
        public String toString() {
            return String.format("%s",
                    device.getDeviceLabel());
        }
    }


}
