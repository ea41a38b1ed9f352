/*
 * Runs the Bluetooth pairing screen. It binds to AlertClientService and registers itself as the
 * pairing UI, getting back the pairing session that receives the outcome. Scan callbacks can
 * arrive on other threads and are posted to the UI thread: deviceFound adds a row, scanStarted
 * shows and restarts a timed progress bar, and scanComplete hides it and stops the timer. Only a
 * tap on a Bluetooth LE device is reported, and finishing without a pick reports a cancel. The
 * progress timer is stopped in onStop and whenever the scan ends.
 */
package org.zaldetia.alertclient.android.activity.bluetooth;

import android.bluetooth.BluetoothDevice;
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
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.zaldetia.alertclient.R;
import org.zaldetia.alertclient.android.AlertClientService;
import org.zaldetia.alertclient.android.bluetooth.misc.BluetoothUtils;
import org.zaldetia.alertclient.android.bluetooth.pairing.IBluetoothTagPairing;
import org.zaldetia.alertclient.android.bluetooth.pairing.IBluetoothTagPairingUi;

public class BluetoothPairingActivity extends AppCompatActivity implements IBluetoothTagPairingUi {
    private ListView mainListView;
    private ProgressBar progress;
    private ArrayAdapter<BluetoothDeviceListItem> listAdapter;
    private IBluetoothTagPairing bluetoothPairing;
    /**
     * Set on a valid tap, so onStop does not also report a cancel for the same visit.
     */
    private boolean itemSelected;
    private AlertClientService serviceRef;
    /**
     * Expected scan length in seconds, used only to pace the progress bar.
     */
    private final int PROGRESS_MAX_TIME = 12;
    /**
     * 12 * 1000 / 80 = 150 steps, one step for each 80 ms of the scan.
     */
    private final int PROGRESS_STEPS = PROGRESS_MAX_TIME * 1000 / 80;
    /**
     * 12000 / 150 = 80 ms between ticks, so 150 ticks fill the bar in about 12 seconds.
     */
    private final int PROGRESS_SCHEDULE_RATE = PROGRESS_MAX_TIME * 1000 / PROGRESS_STEPS;
    /**
     * Created by startProgress and cancelled and nulled by stopProgress; null whenever no timer is
     * running.
     */
    private Timer timerProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_pairing_screen);
        mainListView = (ListView) findViewById(R.id.mainListView);
        progress = (ProgressBar) findViewById(R.id.mainProgress);
        listAdapter = new DeviceListAdapter(this);
        mainListView.setAdapter(listAdapter);
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDeviceListItem selectedItem = listAdapter.getItem(position);
                if (bluetoothPairing != null && selectedItem != null) {
                    // Rows for other device types are listed but ignored on tap, in line with the
                    // adapter's isEnabled, which enables only LE rows.
                    if (selectedItem.device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        itemSelected = true;
                        bluetoothPairing.pairingDeviceSelected(selectedItem.device);
                        finish();
                    }
                }
            }
        });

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
        // Leaving without a pick counts as a cancel; backgrounding or rotating the screen does not.
        if (!itemSelected && isFinishing() && bluetoothPairing != null) {
            bluetoothPairing.pairingDeviceCancelled();
        }

        // Stops the timer thread so it does not keep posting ticks while the screen is not
        // visible.
        stopProgress();

        super.onStop();

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    private void bindToService() {
        Intent bindIntent = new Intent(this, AlertClientService.class);
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            AlertClientService.AlertClientBinder binder = (AlertClientService.AlertClientBinder) service;
            serviceRef = binder.getService();
            if (serviceRef != null && serviceRef.getAndroidClientHelper() != null) {
                // Register this screen as the pairing UI
                bluetoothPairing = serviceRef.getAndroidClientHelper().getBluetoothTagHelper().setPairingDeviceUi(getActivity());
            }


        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the service reference is cleared; bluetoothPairing and the rows already listed
            // are kept.
            serviceRef = null;
        }
    };

    @Override
    public void deviceFound(final BluetoothDevice device) {
        // The adapter drops any device whose address is already listed, so a device reported many
        // times during a scan shows once.
        BluetoothPairingActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                listAdapter.add(new BluetoothDeviceListItem(device));
                listAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void scanStarted() {
        BluetoothPairingActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                // If the layout has no progress view, neither the bar nor the timer is started.
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                    progress.setMax(PROGRESS_STEPS);
                    // Resets the count to 0 of 150 and restarts the timer, so a second scanStarted
                    // begins a fresh count.
                    progress.setProgress(0);
                    startProgress();
                }
            }
        });

    }

    @Override
    public void scanComplete() {
        BluetoothPairingActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }

                // Cancels the timer, so no further ticks arrive once the scan has ended.
                stopProgress();
            }
        });

    }

    @Override
    public int deviceCount() {
        // Counts only rows already added on the UI thread; additions still queued by deviceFound
        // are not counted yet.
        return listAdapter.getCount();
    }

    private void stopProgress() {
        if (timerProgress != null) {
            timerProgress.cancel();
            timerProgress = null;
        }
    }

    private void startProgress() {
        // Cancels any running timer first, so two timers never advance the same bar.
        stopProgress();
        // java.util.Timer runs its tasks on its own background thread, which is why each tick
        // posts back to the UI thread.
        timerProgress = new Timer("BT Scanning Progress");
        // First tick after one period, then one every 80 ms at a fixed rate.
        timerProgress.scheduleAtFixedRate(getProgressTimerTask(), PROGRESS_SCHEDULE_RATE, PROGRESS_SCHEDULE_RATE);
    }

    private TimerTask getProgressTimerTask() {
        TimerTask timerTask = new TimerTask() {
            public void run() {
                // Run on ui thread
                BluetoothPairingActivity.this.runOnUiThread(new Runnable() {
                    public void run() {

                        if (progress != null) {
                            // After 150 increments the bar is full, and the next tick calls
                            // scanComplete, which hides the bar and cancels this timer.
                            if (progress.getProgress() == progress.getMax()) {
                                scanComplete();
                            } else {
                                progress.incrementProgressBy(1);
                            }

                        }

                    }
                });

            }
        };
        return timerTask;
    }

    private BluetoothPairingActivity getActivity() {
        return this;
    }

    class BluetoothDeviceListItem {
        BluetoothDevice device;

        BluetoothDeviceListItem(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public String toString() {
            // Rows read as "[address] name", with the name taken from BluetoothUtils.
            return String.format("[%s] %s",
                    device.getAddress(),
                    BluetoothUtils.getDeviceName(device));
        }
    }


}
