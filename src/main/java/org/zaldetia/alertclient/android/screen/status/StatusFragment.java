/*
 * Shows the app's status screen as four groups of label and value text views: location, device
 * status, connection and device specification. onCreateView inflates the layout, binds the views
 * into parallel arrays, applies visibility through initLayout, sets viewCreated and wakes any
 * thread waiting on this fragment's monitor. Other threads then push text and a color index
 * through updateFieldLabel and updateFieldValue, which address a view by group number and
 * subscript and can post the change to the UI thread. Which fields are shown depends on
 * AlertClientService.settings: the server check result, debug mode and the user's detailed-status
 * choice.
 */
package org.zaldetia.alertclient.android.screen.status;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Vector;

import org.zaldetia.alertclient.R;
import org.zaldetia.alertclient.android.AlertClientService;
import org.zaldetia.alertclient.android.screen.appstatus.AppStatusScreenHelper;

/**
 * Each group keeps a label array and a value array with the same subscripts, so subscript 2 of the
 * label and value arrays of one group form one row on screen.
 */
public class StatusFragment extends Fragment {
    /** field texts **/
    Resources resources;
    /**
     * Three entries, bound in initFields; every group array stays null until onCreateView runs,
     * and the update methods silently do nothing while it is null.
     */
    TextView[] m_textGPSStatusField;

    /**
     * Field group layouts
     */
    View locationStatusLayout;
    /**
     * Seven entries; this group is always evaluated as if the server check passed, so it can stay
     * visible when other groups are hidden.
     */
    TextView[] m_textDeviceStatusField;
    View deviceStatusLayout;
    /**
     * Six entries, addressed as group 3 by the update methods.
     */
    TextView[] m_textConnStatusField;
    View connStatusLayout;
    /**
     * Four entries, addressed as group 1 even though it is laid out last.
     */
    TextView[] m_textDeviceSpecField;
    View deviceSpecStatusLayout;

    /**
     * field values
     */
    TextView[] m_textGPSStatusValue;
    /**
     * The value arrays get the same visibility as their label arrays, because initLayout runs
     * initFieldGroup with the same flags on both.
     */
    TextView[] m_textDeviceStatusValue;
    TextView[] m_textConnStatusValue;
    TextView[] m_textDeviceSpecValue;
    /**
     * Clicking it opens the privacy policy URL from the string resources in whatever app handles
     * ACTION_VIEW.
     */
    TextView textPrivacyPolicy;

    /**
     * view status
     */
    boolean viewCreated;

    /**
     * A public no-argument constructor is required so the framework can recreate the fragment; the
     * println only traces creation.
     */
    public StatusFragment() {
        super();
        System.out.println("StatusFragment new instance");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because lookupColorValue needs it for color indexes 1 to 4, so colored
        // updates rely on onCreate having run first.
        resources = getResources();
    }

    /**
     * Check if view was created.
     * @return true once onCreateView has completed
     */
    public boolean isViewCreated() {
        // Threads that wait on this fragment's monitor can loop on this check, since onCreateView
        // sets the flag before calling notifyAll.
        return viewCreated;
    }

    /**
     * Called when view is created.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(
                R.layout.status_screen,
                container,
                false);

        // The order matters: initLayout calls initFieldGroup on the arrays that initFields fills,
        // and most of those calls do not check for null.
        initFields(view, inflater, container);
        initLayout();
        viewCreated = true;

        // notifyAll needs the monitor held; it wakes every thread blocked in wait() on this
        // fragment until the view exists.
        synchronized(this) {
            this.notifyAll();
        }
        return view;
    }

    /**
     * Called when view is destroyed.
     */
    @Override
    public void	onDestroyView(){
        // Only delegates, so viewCreated stays true and the arrays keep the old views until the
        // next onCreateView replaces them.
        super.onDestroyView();
    }


    /**
     * Update a Field Label in the Client Status view
     * @param group - group constant from AppStatusScreenHelper
     * @param subscript - field subscript within the group
     * @param newText
     * @param colorIndex - ColorValue as defined in MainScreenHelper
     * @param inGuiThread - if true run the update in GUI thread
     */
    public void updateFieldLabel(int group, int subscript, String newText, int colorIndex, boolean inGuiThread) {
        // Group numbers map to 0 location, 1 device spec, 2 device status, 3 connection; any other
        // number leaves the array null and the call is ignored.
        TextView[] allFieldLabel = null;
        switch(group) {
            case 0:
                allFieldLabel = m_textGPSStatusField;
                break;
            case 1:
                allFieldLabel = m_textDeviceSpecField;
                break;
            case 2:
                allFieldLabel = m_textDeviceStatusField;
                break;
            case 3:
                allFieldLabel = m_textConnStatusField;
                break;
        }

        // A null array (unknown group, or view not yet created) or an out-of-range subscript drops
        // the update without error. For example, group 3 with subscript 6 is dropped because the
        // connection group has six entries, 0 to 5.
        if(allFieldLabel != null && subscript >= 0 && subscript < allFieldLabel.length) {
            updateFieldValue(allFieldLabel[subscript], newText, colorIndex, inGuiThread);
        }
    }
    
    /**
     * Update a Field Value in the Client Status view
     * @param group - group constant from AppStatusScreenHelper
     * @param subscript - field subscript within the group
     * @param newText
     * @param colorIndex ColorValue as defined in MainScreenHelper
     *   <ul>
     *   <li>0 COLOR_DEFAULT Default color</li>
     *   <li>1 COLOR_GREEN</li>
     *   <li>2 COLOR_ORANGE</li>
     *   <li>3 COLOR_ERROR</li>
     *   <li>4 COLOR_BLUE</li>
     *   <li>5 COLOR_WHITE</li>
     *   </ul>
     *
     * @param inGuiThread - if true run the update in GUI thread
     */
    public void updateFieldValue(int group, int subscript, String newText, int colorIndex, boolean inGuiThread) {
        // Same group mapping as updateFieldLabel but over the value arrays; the call below takes a
        // TextView, so it resolves to the private overload.
        TextView[] allFieldValue = null;
        switch(group) {
            case 0:
                allFieldValue = m_textGPSStatusValue;
                break;
            case 1:
                allFieldValue = m_textDeviceSpecValue;
                break;
            case 2:
                allFieldValue = m_textDeviceStatusValue;
                break;
            case 3:
                allFieldValue = m_textConnStatusValue;
                break;
        }

        // Invalid group or subscript, or a view not yet created, drops the update silently.
        if(allFieldValue != null && subscript >= 0 && subscript < allFieldValue.length) {
            updateFieldValue(allFieldValue[subscript], newText, colorIndex, inGuiThread);
        }
    }

    /**
     * Initialize UI functions
     */
    private void initFields(View viewRoot, LayoutInflater inflater, ViewGroup container) {
        // Arrays are sized from the helper's field lists but filled by fixed index, so each list
        // must have exactly as many entries as views bound here: 3, 7, 6 and 4. A shorter list
        // fails on assignment, and a longer one leaves null entries that initFieldGroup
        // dereferences.
        m_textGPSStatusField = new TextView[AppStatusScreenHelper.GPS_STATUS_FIELDS.length];
        m_textGPSStatusValue = new TextView[AppStatusScreenHelper.GPS_STATUS_FIELDS.length];
        m_textGPSStatusField[0] = viewRoot.findViewById(R.id.viewLocationStatus);
        m_textGPSStatusValue[0] = viewRoot.findViewById(R.id.viewLocationStatusValue);
        m_textGPSStatusField[1] = viewRoot.findViewById(R.id.viewCoordinates);
        m_textGPSStatusValue[1] = viewRoot.findViewById(R.id.viewCoordinatesValue);
        m_textGPSStatusField[2] = viewRoot.findViewById(R.id.viewLocationInfo);
        m_textGPSStatusValue[2] = viewRoot.findViewById(R.id.viewLocationInfoValue);
        locationStatusLayout = viewRoot.findViewById(R.id.layout_location_status);

        m_textDeviceStatusField = new TextView[AppStatusScreenHelper.DEVICE_STATUS_FIELDS.length];
        m_textDeviceStatusValue = new TextView[AppStatusScreenHelper.DEVICE_STATUS_FIELDS.length];
        m_textDeviceStatusField[0] = viewRoot.findViewById(R.id.viewInitStatus);
        m_textDeviceStatusValue[0] = viewRoot.findViewById(R.id.viewInitStatusValue);
        m_textDeviceStatusField[1] = viewRoot.findViewById(R.id.viewBattery);
        m_textDeviceStatusValue[1] = viewRoot.findViewById(R.id.viewBatteryValue);
        m_textDeviceStatusField[2] = viewRoot.findViewById(R.id.viewDeviceId);
        m_textDeviceStatusValue[2] = viewRoot.findViewById(R.id.viewDeviceIdValue);
        m_textDeviceStatusField[3] = viewRoot.findViewById(R.id.viewAcVersion);
        m_textDeviceStatusValue[3] = viewRoot.findViewById(R.id.viewAcVersionValue);
        m_textDeviceStatusField[4] = viewRoot.findViewById(R.id.viewBuildTime);
        m_textDeviceStatusValue[4] = viewRoot.findViewById(R.id.viewBuildTimeValue);
        m_textDeviceStatusField[5] = viewRoot.findViewById(R.id.viewServices);
        m_textDeviceStatusValue[5] = viewRoot.findViewById(R.id.viewServicesValue);
        m_textDeviceStatusField[6] = viewRoot.findViewById(R.id.viewAssistant);
        m_textDeviceStatusValue[6] = viewRoot.findViewById(R.id.viewAssistantValue);
        deviceStatusLayout = viewRoot.findViewById(R.id.layout_device_status);

        m_textConnStatusField = new TextView[AppStatusScreenHelper.CONN_STATUS_FIELDS.length];
        m_textConnStatusValue = new TextView[AppStatusScreenHelper.CONN_STATUS_FIELDS.length];
        m_textConnStatusField[0] = viewRoot.findViewById(R.id.viewHttpRoute);
        m_textConnStatusValue[0] = viewRoot.findViewById(R.id.viewHttpRouteValue);
        m_textConnStatusField[1] = viewRoot.findViewById(R.id.viewHttpLastFailure);
        m_textConnStatusValue[1] = viewRoot.findViewById(R.id.viewHttpLastFailureValue);
        m_textConnStatusField[2] = viewRoot.findViewById(R.id.viewNetwork);
        m_textConnStatusValue[2] = viewRoot.findViewById(R.id.viewNetworkValue);
        m_textConnStatusField[3] = viewRoot.findViewById(R.id.viewGprsState);
        m_textConnStatusValue[3] = viewRoot.findViewById(R.id.viewGprsStateValue);
        m_textConnStatusField[4] = viewRoot.findViewById(R.id.viewConnParams);
        m_textConnStatusValue[4] = viewRoot.findViewById(R.id.viewConnParamsValue);
        m_textConnStatusField[5] = viewRoot.findViewById(R.id.viewPort);
        m_textConnStatusValue[5] = viewRoot.findViewById(R.id.viewPortValue);
        connStatusLayout = viewRoot.findViewById(R.id.layout_conn_status);

        m_textDeviceSpecField = new TextView[AppStatusScreenHelper.DEVICE_SPEC_FIELDS.length];
        m_textDeviceSpecValue = new TextView[AppStatusScreenHelper.DEVICE_SPEC_FIELDS.length];
        m_textDeviceSpecField[0] = viewRoot.findViewById(R.id.viewManufacturer);
        m_textDeviceSpecValue[0] = viewRoot.findViewById(R.id.viewManufacturerValue);
        m_textDeviceSpecField[1] = viewRoot.findViewById(R.id.viewDevice);
        m_textDeviceSpecValue[1] = viewRoot.findViewById(R.id.viewDeviceValue);
        m_textDeviceSpecField[2] = viewRoot.findViewById(R.id.viewSwVer);
        m_textDeviceSpecValue[2] = viewRoot.findViewById(R.id.viewSwVerValue);
        m_textDeviceSpecField[3] = viewRoot.findViewById(R.id.viewSensor);
        m_textDeviceSpecValue[3] = viewRoot.findViewById(R.id.viewSensorValue);
        deviceSpecStatusLayout = viewRoot.findViewById(R.id.layout_device_spec);

        textPrivacyPolicy = viewRoot.findViewById(R.id.viewPrivacyPolicy);
        // The listener runs only while the view is shown, so getContext() is attached when a click
        // arrives.
        textPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getContext().getString(R.string.privacy_policy_url)));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Refresh the layout. This one can be called from non-ui thread.
     */
    public void refreshLayout() {
        // When called from a worker thread after the fragment is detached, getActivity() is null
        // and the refresh is skipped. A refresh that runs before onCreateView is skipped too, since
        // onCreateView lays the fields out itself.
        if(this.getActivity() != null) {
            this.getActivity().runOnUiThread(
                    new Runnable() {
                        public void run() {
                            if (viewCreated)
                                initLayout();
                        }
                    }
            );
        }
    }

    /**
     * Initialize layouts. Make sure the current field settings are consistent with the current user/app info.
     */
    public void initLayout() {
        // Without settings, nothing is changed and the views keep the visibility from the inflated
        // layout.
        if(AlertClientService.settings == null) return;

        // One result read once, so every group except device status is judged against the same
        // server check outcome.
        boolean isFullCheckPassed = AlertClientService.settings.appInfo.getServerCheckPassed();

        // Only the location arrays are null-checked; the remaining groups assume initFields has
        // already run, which is why refreshLayout checks viewCreated first.
        if(m_textGPSStatusField != null) {
            initFieldGroup(
                    AppStatusScreenHelper.GPS_STATUS_FIELDS,
                    AppStatusScreenHelper.GPS_STATUS_FIELD_DEBUG_ONLY,
                    AppStatusScreenHelper.GPS_STATUS_FIELD_DETAIL,
                    m_textGPSStatusField,
                    locationStatusLayout,
                    isFullCheckPassed
                    );
        }
        if(m_textGPSStatusValue != null) {
            initFieldGroup(
                    AppStatusScreenHelper.GPS_STATUS_FIELDS,
                    AppStatusScreenHelper.GPS_STATUS_FIELD_DEBUG_ONLY,
                    AppStatusScreenHelper.GPS_STATUS_FIELD_DETAIL,
                    m_textGPSStatusValue,
                    locationStatusLayout,
                    isFullCheckPassed
                    );
        }
        initFieldGroup(
                AppStatusScreenHelper.DEVICE_STATUS_FIELDS,
                AppStatusScreenHelper.DEVICE_STATUS_FIELD_DEBUG_ONLY,
                AppStatusScreenHelper.DEVICE_STATUS_FIELD_DETAIL,
                m_textDeviceStatusField,
                deviceStatusLayout,
                true  /** device status is shown even when server check failed **/
        );
        initFieldGroup(
                AppStatusScreenHelper.DEVICE_STATUS_FIELDS,
                AppStatusScreenHelper.DEVICE_STATUS_FIELD_DEBUG_ONLY,
                AppStatusScreenHelper.DEVICE_STATUS_FIELD_DETAIL,
                m_textDeviceStatusValue,
                deviceStatusLayout,
                true  /** device status is shown even when server check failed **/
        );
        initFieldGroup(
                AppStatusScreenHelper.CONN_STATUS_FIELDS,
                AppStatusScreenHelper.CONN_STATUS_FIELD_DEBUG_ONLY,
                AppStatusScreenHelper.CONN_STATUS_FIELD_DETAIL,
                m_textConnStatusField,
                connStatusLayout,
                isFullCheckPassed
        );
        initFieldGroup(
                AppStatusScreenHelper.CONN_STATUS_FIELDS,
                AppStatusScreenHelper.CONN_STATUS_FIELD_DEBUG_ONLY,
                AppStatusScreenHelper.CONN_STATUS_FIELD_DETAIL,
                m_textConnStatusValue,
                connStatusLayout,
                isFullCheckPassed
        );
        initFieldGroup(
                AppStatusScreenHelper.DEVICE_SPEC_FIELDS,
                AppStatusScreenHelper.DEVICE_SPEC_FIELD_DEBUG_ONLY,
                AppStatusScreenHelper.DEVICE_SPEC_FIELD_DETAIL,
                m_textDeviceSpecField,
                deviceSpecStatusLayout,
                isFullCheckPassed
        );
        initFieldGroup(
                AppStatusScreenHelper.DEVICE_SPEC_FIELDS,
                AppStatusScreenHelper.DEVICE_SPEC_FIELD_DEBUG_ONLY,
                AppStatusScreenHelper.DEVICE_SPEC_FIELD_DETAIL,
                m_textDeviceSpecValue,
                deviceSpecStatusLayout,
                isFullCheckPassed
        );
    }

    /**
     * Sets each field visible or gone from the three per-field flag arrays indexed like fields,
     * then shows the group container only if at least one field is visible; both flag arrays must
     * be at least as long as fields.
     */
    private void initFieldGroup(String[] fields, boolean[] debugOnlyFlag, boolean[] detailOnlyFlag,
                                TextView[] fieldHandle, View groupHandle, boolean clientCheckPassed ) {
        // Starts hidden and switches to visible as soon as any field qualifies, so a group whose
        // fields are all hidden disappears entirely.
        int groupVisible = View.GONE;
        int fieldVisible;


        for(int i = 0; i < fields.length; i++) {
            fieldVisible = View.GONE;
            // A field needs all three: the check passed, the field is not debug-only or debug mode
            // is on, and it is not detail-only or detailed status is enabled. For example, with
            // the check passed, debug mode off and a debug-only field, the middle test fails and
            // the field is GONE.
            if( ( clientCheckPassed &&
                  ( ( AlertClientService.settings.appInfo.isDebugMode() && debugOnlyFlag[i] ) ||
                    ( !debugOnlyFlag[i] ) ) &&
                  ( AlertClientService.settings.userInfo.isShowDetailedStatus() || ( !detailOnlyFlag[i] )) )
                ) {
                // shown if enabled for debug mode or not debug mode only, and detail rules allow it
                fieldVisible = View.VISIBLE;

                groupVisible = View.VISIBLE;
            }

            // Every field gets an explicit value, so a field shown earlier is hidden again when
            // the settings change and refreshLayout runs.
            fieldHandle[i].setVisibility(fieldVisible);
        }

        // hide the layout when no field in it is visible
        if(groupVisible != View.VISIBLE) {
            groupVisible = View.GONE;
        }
        // Applied after the loop, so the container reflects all fields of the group and not only
        // the last one.
        groupHandle.setVisibility(groupVisible);
    }

    /**
     * If the fragment is detached, getActivity() is null and the update is dropped instead of
     * queued.
     */
    private void updateFieldValueInGuiThread(TextView fieldValue, String newText, int colorIndex) {
        if(this.getActivity() != null) {
            this.getActivity().runOnUiThread(
                    new Runnable() {
                        public void run() {
                            // Passing false makes the posted call take the direct branch on the UI
                            // thread instead of posting again.
                            updateFieldValue(fieldValue, newText, colorIndex, false);
                        }
                    }
            );
        }
    }

    /**
     * inGuiThread true means route the change through the UI thread, not that the caller is
     * already on it; pass false only when already on the UI thread.
     */
    private void updateFieldValue(TextView fieldValue, String newText, int colorIndex, boolean inGuiThread) {
        if(inGuiThread) {
            updateFieldValueInGuiThread(fieldValue, newText, colorIndex);
        } else {
            // newText must not be null, since the String copy constructor throws on null.
            fieldValue.setText(new String(newText));
            fieldValue.setTextColor(lookupColorValue(colorIndex));
        }
    }

    /**
     * Maps the color index to a color int: 0 and any unknown index give black, 5 gives white, and
     * 1 to 4 come from color resources. For example, index 3 reads text_red, and index 9 falls to
     * default and gives black.
     */
    private int lookupColorValue(int colorIndex) {
        int color;
        switch(colorIndex) {
            case 0:
                color = Color.BLACK;
                break;
            case 1:
                color = resources.getColor(R.color.text_green);
                break;
            case 2:
                color = resources.getColor(R.color.text_orange);
                break;
            case 3:
                color = resources.getColor(R.color.text_red);
                break;
            case 4:
                color = resources.getColor(R.color.text_blue);
                break;
            case 5:
                color =  Color.WHITE;
                break;
            default:
                color = Color.BLACK;
                break;
        }
        return color;
    }

    /**
     * Always returns null, so callers that ask this screen for menu items must accept null.
     */
    public Vector getMenuItems() {
        return null;
    }
}
