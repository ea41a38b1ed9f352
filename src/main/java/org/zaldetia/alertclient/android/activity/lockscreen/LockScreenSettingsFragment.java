/*
 * Shows the lock screen settings layout as a fragment and signals when its view exists.
 * onCreateView inflates the layout, runs initLayout, sets viewCreated and then wakes any thread
 * waiting on this instance; refreshLayout reruns initLayout on the UI thread.
 */
package org.zaldetia.alertclient.android.activity.lockscreen;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.Vector;

import org.zaldetia.alertclient.R;
import org.zaldetia.alertclient.android.AlertClientService;

public class LockScreenSettingsFragment extends Fragment {

    /**
     * Becomes true only after onCreateView has run initLayout; nothing here resets it, so it stays
     * true after onDestroyView.
     */
    boolean viewCreated;
    Resources resources;

    public LockScreenSettingsFragment() {
        System.out.println("LockScreenSettingsFragment new instance");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
    }

    public boolean isViewCreated() {
        return viewCreated;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.lock_screen_settings_screen, container, false);

        initLayout();

        viewCreated = true;

        // notifyAll needs this fragment's monitor held; it wakes threads in wait() on this
        // instance once viewCreated is already true.
        synchronized (this) {
            notifyAll();
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void refreshLayout() {
        // getActivity() is null while the fragment is detached, and then the refresh is skipped.
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initLayout();
                }
            });
    }

    public void initLayout() {
        // Returns at once while the service's static settings are still null.
        if (AlertClientService.settings == null)
            return;
    }

    public Vector getMenuItems() {
        return null;
    }
}
