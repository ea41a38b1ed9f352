/*
 * Shows the motion settings layout, with a shake-acceleration seek bar and its minimum, maximum
 * and current value labels. onCreateView inflates the layout, binds those four views, runs
 * initLayout, sets viewCreated and then wakes any thread waiting on this instance. refreshLayout
 * posts initLayout to the UI thread so it can be called from other threads.
 */
package org.zaldetia.alertclient.android.activity.motion;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Vector;

import org.zaldetia.alertclient.R;
import org.zaldetia.alertclient.android.AlertClientService;

public class MotionSettingsFragment extends Fragment {

    boolean viewCreated;
    Resources resources;
    /**
     * Bound by initFields from the inflated root; null before onCreateView runs.
     */
    SeekBar seekShakeAcceleration;
    TextView seekShakeAccelerationMin;
    TextView seekShakeAccelerationMax;
    TextView seekShakeAccelerationValue;

    public MotionSettingsFragment() {
        System.out.println("MotionSettingsFragment new instance");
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
        View root = inflater.inflate(R.layout.motion_settings_screen, container, false);

        // initFields must come first so that initLayout works on views already looked up from this
        // root.
        initFields(root);
        initLayout();

        // Set only after the views are bound and initialised; nothing here clears it.
        viewCreated = true;

        // notifyAll needs this fragment's monitor held; waiting threads see viewCreated already
        // true.
        synchronized (this) {
            notifyAll();
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initFields(View root) {
        seekShakeAcceleration = root.findViewById(R.id.viewShakeAccelerationSeekBar);
        seekShakeAccelerationMin = root.findViewById(R.id.viewShakeAccelerationMinValue);
        seekShakeAccelerationMax = root.findViewById(R.id.viewShakeAccelerationMaxValue);
        seekShakeAccelerationValue = root.findViewById(R.id.viewShakeAccelerationValue);
    }

    public void refreshLayout() {
        // Skipped while detached, since getActivity() is then null.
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
