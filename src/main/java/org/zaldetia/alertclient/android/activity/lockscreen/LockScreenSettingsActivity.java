/*
 * Lets the user edit the lock-screen alert settings of four buttons (red, amber, delay, cancel),
 * each with an enabled flag, a click count, a time period, a delay and a notification type. The
 * activity binds to AlertClientService in onCreate. Once connected, it reads the Settings from the
 * service, pushes each stored value into its on-screen control on the UI thread, and only then
 * attaches change listeners. Those listeners set a shared dirty flag and rebuild the options menu,
 * which offers Update only while the flag is set. Saving copies every control back into
 * LockScreenInfo, calls save on it, finishes the activity and broadcasts
 * LOCK_SCREEN_SETTINGS_UPDATED. Seek bars and spinners map positions to fixed value tables held in
 * the SpinnerValues and SeekbarValues subclasses.
 */
package org.zaldetia.alertclient.android.activity.lockscreen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.Hashtable;
import java.util.Vector;

import org.zaldetia.alertclient.IOptionSelectionListener;
import org.zaldetia.alertclient.R;
import org.zaldetia.alertclient.android.AlertClientService;
import org.zaldetia.alertclient.android.ClientIntent;
import org.zaldetia.alertclient.android.UserSelectionFragment;
import org.zaldetia.alertclient.android.lockscreen.LockScreenHelper;
import org.zaldetia.alertclient.android.misc.settings.LockScreenInfo;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.sensor.ISensorProvider;

public class LockScreenSettingsActivity extends FragmentActivity {
    /**
     * The five per-button settings; every control map built in onCreate holds exactly one control
     * under each of these keys.
     */
    public enum Setting {Enabled, Clicks, TimePeriod, Delay, Notification}

    /**
     * Set when the binder connects and cleared on disconnect; the menu, load and save paths all do
     * nothing while it is null.
     */
    private AlertClientService serviceRef;
    /**
     * True once the user has changed a control; it decides whether Update appears in the menu and
     * whether back press asks for confirmation.
     */
    private boolean isDirty;
    /**
     * Guards setListeners so that listeners are attached only once, even if the service reconnects
     * and settings are loaded again.
     */
    private boolean listenersSet;
    /**
     * One map per lock-screen button, filled in onCreate; the four maps share the same keys but
     * point at different views and value-table instances.
     */
    private Hashtable<Setting, SettingControl> redControls;
    private Hashtable<Setting, SettingControl> amberControls;
    private Hashtable<Setting, SettingControl> delayControls;
    private Hashtable<Setting, SettingControl> cancelControls;
    /**
     * Collapsible panel per button; clicking one panel's toggle expands it and collapses the
     * others.
     */
    private Hashtable<LockScreenHelper.LockScreenButton, ButtonLayout> buttonLayouts;
    /**
     * Last selected position, as a string, keyed by spinner view id; it lets the spinner listener
     * tell the selection made during layout from a real change.
     */
    private Hashtable<Integer, String> controlValues;

    /**
     * Settings are loaded only from here, because the controls cannot be filled until the service
     * and its Settings are reachable.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceRef = ((AlertClientService.AlertClientBinder) service).getService();
            // The menu is rebuilt after loading because onPrepareOptionsMenu adds no items while
            // serviceRef is null.
            loadSettings();
            invalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName className) {
            // With serviceRef null, later Update or back-press saves do nothing, and the next menu
            // rebuild shows no items.
            serviceRef = null;
        }
    };

    /**
     * Builds every control wrapper before binding, so onServiceConnected always finds the maps
     * populated when it loads values into them.
     */
    public void onCreate(Bundle savedInstanceState) {
        // Call superclass
        super.onCreate(savedInstanceState);

        // Set layout
        setContentView(R.layout.lock_screen_settings_screen);
        // All controls and panels are looked up under this root view, so every id passed below
        // must exist in lock_screen_settings_screen.
        View rootView = findViewById(R.id.lock_screen_setting_screen);

        // Define red button controls
        redControls = new Hashtable<Setting, SettingControl>();
        amberControls = new Hashtable<Setting, SettingControl>();
        delayControls = new Hashtable<Setting, SettingControl>();
        cancelControls = new Hashtable<Setting, SettingControl>();
        // Enabled is a check box, Clicks, TimePeriod and Delay are seek bars over fixed value
        // tables, and Notification is a spinner; the save and load switches rely on this exact
        // pairing of key and control type.
        redControls.put(Setting.Enabled, new CheckBoxControl(rootView, R.id.checkRedButtonEnabled));
        redControls.put(Setting.Clicks, new SeekbarControl(
                new ClickValues(), rootView,
                R.id.viewRedButtonClicksSeekBar, R.id.viewRedButtonClicksMinValue, R.id.viewRedButtonClicksMaxValue,
                R.id.viewRedButtonClicksValue));
        redControls.put(Setting.TimePeriod, new SeekbarControl(
                new TimePeriodValues(), rootView,
                R.id.viewRedButtonTimePeriodSeekBar, R.id.viewRedButtonTimePeriodMinValue, R.id.viewRedButtonTimePeriodMaxValue,
                R.id.viewRedButtonTimePeriodValue));
        redControls.put(Setting.Delay, new SeekbarControl(
                new DelayValues(), rootView,
                R.id.viewRedButtonDelaySeekBar, R.id.viewRedButtonDelayMinValue, R.id.viewRedButtonDelayMaxValue,
                R.id.viewRedButtonDelayValue));
        redControls.put(Setting.Notification, new SpinnerControl(
                new NotificationValues(), rootView,
                R.id.viewRedButtonNotifSpinner));

        // Define amber button controls
        amberControls.put(Setting.Enabled, new CheckBoxControl(rootView, R.id.checkAmberButtonEnabled));
        amberControls.put(Setting.Clicks, new SeekbarControl(
                new ClickValues(), rootView,
                R.id.viewAmberButtonClicksSeekBar, R.id.viewAmberButtonClicksMinValue, R.id.viewAmberButtonClicksMaxValue,
                R.id.viewAmberButtonClicksValue));
        amberControls.put(Setting.TimePeriod, new SeekbarControl(
                new TimePeriodValues(), rootView,
                R.id.viewAmberButtonTimePeriodSeekBar, R.id.viewAmberButtonTimePeriodMinValue, R.id.viewAmberButtonTimePeriodMaxValue,
                R.id.viewAmberButtonTimePeriodValue));
        amberControls.put(Setting.Delay, new SeekbarControl(
                new DelayValues(), rootView,
                R.id.viewAmberButtonDelaySeekBar, R.id.viewAmberButtonDelayMinValue, R.id.viewAmberButtonDelayMaxValue,
                R.id.viewAmberButtonDelayValue));
        amberControls.put(Setting.Notification, new SpinnerControl(
                new NotificationValues(), rootView,
                R.id.viewAmberButtonNotifSpinner));

        // Define delay button controls
        delayControls.put(Setting.Enabled, new CheckBoxControl(rootView, R.id.checkDelayButtonEnabled));
        delayControls.put(Setting.Clicks, new SeekbarControl(
                new ClickValues(), rootView,
                R.id.viewDelayButtonClicksSeekBar, R.id.viewDelayButtonClicksMinValue, R.id.viewDelayButtonClicksMaxValue,
                R.id.viewDelayButtonClicksValue));
        delayControls.put(Setting.TimePeriod, new SeekbarControl(
                new TimePeriodValues(), rootView,
                R.id.viewDelayButtonTimePeriodSeekBar, R.id.viewDelayButtonTimePeriodMinValue, R.id.viewDelayButtonTimePeriodMaxValue,
                R.id.viewDelayButtonTimePeriodValue));
        delayControls.put(Setting.Delay, new SeekbarControl(
                new DelayValues(), rootView,
                R.id.viewDelayButtonDelaySeekBar, R.id.viewDelayButtonDelayMinValue, R.id.viewDelayButtonDelayMaxValue,
                R.id.viewDelayButtonDelayValue));
        delayControls.put(Setting.Notification, new SpinnerControl(
                new NotificationValues(), rootView,
                R.id.viewDelayButtonNotifSpinner));

        // Define cancel button controls
        cancelControls.put(Setting.Enabled, new CheckBoxControl(rootView, R.id.checkCancelButtonEnabled));
        cancelControls.put(Setting.Clicks, new SeekbarControl(
                new ClickValues(), rootView,
                R.id.viewCancelButtonClicksSeekBar, R.id.viewCancelButtonClicksMinValue, R.id.viewCancelButtonClicksMaxValue,
                R.id.viewCancelButtonClicksValue));
        cancelControls.put(Setting.TimePeriod, new SeekbarControl(
                new TimePeriodValues(), rootView,
                R.id.viewCancelButtonTimePeriodSeekBar, R.id.viewCancelButtonTimePeriodMinValue, R.id.viewCancelButtonTimePeriodMaxValue,
                R.id.viewCancelButtonTimePeriodValue));
        cancelControls.put(Setting.Delay, new SeekbarControl(
                new DelayValues(), rootView,
                R.id.viewCancelButtonDelaySeekBar, R.id.viewCancelButtonDelayMinValue, R.id.viewCancelButtonDelayMaxValue,
                R.id.viewCancelButtonDelayValue));
        cancelControls.put(Setting.Notification, new SpinnerControl(
                new NotificationValues(), rootView,
                R.id.viewCancelButtonNotifSpinner));

        // Initialise button layouts
        buttonLayouts = new Hashtable<LockScreenHelper.LockScreenButton, ButtonLayout>();
        // Each entry pairs a button's settings panel with the image that expands or collapses it.
        buttonLayouts.put(LockScreenHelper.LockScreenButton.Red,
                new ButtonLayout(rootView, R.id.layoutRedButton, R.id.lock_red_visible_image));
        buttonLayouts.put(LockScreenHelper.LockScreenButton.Amber,
                new ButtonLayout(rootView, R.id.layoutAmberButton, R.id.lock_amber_visible_image));
        buttonLayouts.put(LockScreenHelper.LockScreenButton.Delay,
                new ButtonLayout(rootView, R.id.layoutDelayButton, R.id.lock_delay_visible_image));
        buttonLayouts.put(LockScreenHelper.LockScreenButton.Cancel,
                new ButtonLayout(rootView, R.id.layoutCancelButton, R.id.lock_cancel_visible_image));

        // Binding is requested only after all maps exist; the connection callback then fills them.
        controlValues = new Hashtable<Integer, String>();

        // Bind service
        bindToService();
    }

    /**
     * Wraps one collapsible settings panel and its expand or contract icon.
     */
    public class ButtonLayout {
        private ImageView toggleButton;
        private LinearLayout layout;

        ButtonLayout(View rootView, int layoutId, int expandButtonId) {
            // Retrieve layout
            this.layout = (LinearLayout) rootView.findViewById(layoutId);
            this.toggleButton = (ImageView) rootView.findViewById(expandButtonId);
            this.toggleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Toggles this panel, then walks every panel and hides each whose layout id
                    // differs from this one, so at most one panel stays open after a click.
                    setVisible(layout.getVisibility() != View.VISIBLE);
                    for (LockScreenHelper.LockScreenButton button : LockScreenSettingsActivity.this.buttonLayouts.keySet())
                        if (layout.getId() != LockScreenSettingsActivity.this.buttonLayouts.get(button).layout.getId())
                            LockScreenSettingsActivity.this.buttonLayouts.get(button).setVisible(false);
                }
            });
        }

        /**
         * Hides with GONE, so a collapsed panel takes no space, and swaps the icon to match the
         * new state.
         */
        public void setVisible(boolean visible) {
            if (visible == false) {
                this.layout.setVisibility(View.GONE);
                this.toggleButton.setImageResource(R.drawable.ic_settings_expand);
            } else {
                this.layout.setVisibility(View.VISIBLE);
                this.toggleButton.setImageResource(R.drawable.ic_settings_contract);
            }
        }
    }

    /**
     * Attaches change listeners to the controls of all four buttons; it is called once, after the
     * first load, so loading stored values does not mark the screen dirty.
     */
    private void setListeners() {
        setListeners(redControls);
        setListeners(amberControls);
        setListeners(delayControls);
        setListeners(cancelControls);
    }

    /**
     * Picks a listener by the control's runtime type; each listener flips isDirty and calls
     * invalidateOptionsMenu so Update shows up.
     */
    private void setListeners(Hashtable<Setting, SettingControl> controls) {
        for (Setting setting : controls.keySet()) {
            SettingControl control = controls.get(setting);
            if (control instanceof SeekbarControl) {
                // Add change listener to seek bar
                final SettingControl thisControl = control;
                ((SeekbarControl) thisControl).viewSeekbar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            // Also fires for programmatic setProgress calls, which is why the
                            // label is refreshed unconditionally but dirtiness depends on
                            // fromUser.
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                ((SeekbarControl) thisControl).updateValue(progress, false);
                                if (fromUser)
                                    isDirty = true;
                                invalidateOptionsMenu();
                            }
                        });
            } else if (control instanceof CheckBoxControl) {
                // Add change listener to check box
                final SettingControl thisControl = control;
                ((CheckBoxControl) thisControl).viewCheckbox.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            // Unlike the seek bar listener, this has no user-origin check, so any
                            // setChecked made after listeners are attached also marks the screen
                            // dirty.
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                isDirty = true;
                                invalidateOptionsMenu();
                            }
                        });
            } else if (control instanceof SpinnerControl) {
                final SettingControl thisControl = control;
                ((SpinnerControl) thisControl).viewSpinner.post(new Runnable() {
                    public void run() {
                        ((SpinnerControl) thisControl).viewSpinner.setOnItemSelectedListener(
                                new AdapterView.OnItemSelectedListener() {
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        // The first callback for a spinner only records its
                                        // position; later callbacks mark dirty when the position
                                        // differs. Example: the first call stores "0", and picking
                                        // position 2 then compares "2" with "0", sets isDirty and
                                        // stores "2".
                                        int spinnerId = parent.getId();
                                        if (controlValues.containsKey(spinnerId)) {
                                            if (!Integer.toString(position).equals(controlValues.get(spinnerId)))
                                                isDirty = true;
                                        }
                                        invalidateOptionsMenu();
                                        controlValues.put(spinnerId, Integer.toString(position));
                                    }

                                    public void onNothingSelected(AdapterView<?> parent) {
                                    }
                                });
                    }
                });
            }
        }
        // Set after the loop so the next load skips reattaching.
        listenersSet = true;
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Call superclass
        super.onSaveInstanceState(savedInstanceState);
    }

    protected void onStart() {
        // Call superclass
        super.onStart();
    }

    protected void onDestroy() {
        // Call superclass
        super.onDestroy();

        // Unbind from the service
        AlertClientService alertClientService = serviceRef;
        // Pairs with the bind made in onCreate.
        unbindService(mConnection);
    }

    /**
     * Leaves at once when nothing changed; otherwise asks whether to update, with option 1 (Close)
     * as the default.
     */
    public void onBackPressed() {
        if (isDirty == false)
            super.onBackPressed();
        else
            getUserSelection("Update Lock Screen Settings?", new String[]{"Update", "Close"}, 1,
                    new IOptionSelectionListener() {
                        public void optionSelected(int optionId) {
                            switch (optionId) {
                                case 0:
                                    // saveSettings finishes the activity only when the service is
                                    // connected; otherwise the screen stays open.
                                    saveSettings();
                                    break;

                                case 1:
                                    finish();
                                    break;
                            }
                        }

                        // If the dialog cannot be shown, the activity closes without saving.
                        public void dialogFailed() {
                            finish();
                        }
                    });
    }

    private void bindToService() {
        // BIND_AUTO_CREATE starts the service if needed; the result arrives asynchronously in
        // mConnection.
        bindService(new Intent(this, AlertClientService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on each invalidateOptionsMenu, so items never
        // accumulate.
        menu.clear();
        // No items are added before the service connects, since both actions need serviceRef or a
        // loaded screen.
        if (serviceRef != null) {
            if (isDirty == true)
                menu.add("Update").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        saveSettings();
                        return true;
                    }
                });
            menu.add("Close").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    finish();
                    return true;
                }
            });
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Writes all four buttons into the shared LockScreenInfo, then calls save on it. The toast
     * uses the application context so it outlives the finishing activity, and the broadcast tells
     * other components to reread the lock-screen settings.
     */
    private void saveSettings(Settings settings) {
        saveSettings(settings.lockScreenInfo.redButton(), redControls);
        saveSettings(settings.lockScreenInfo.amberButton(), amberControls);
        saveSettings(settings.lockScreenInfo.delayButton(), delayControls);
        saveSettings(settings.lockScreenInfo.cancelButton(), cancelControls);
        settings.lockScreenInfo.save();

        finish();
        Toast.makeText(getApplicationContext(), "Lock Screen Settings Updated", Toast.LENGTH_LONG).show();

        getApplicationContext().sendBroadcast(new Intent(ClientIntent.LOCK_SCREEN_SETTINGS_UPDATED));
    }

    /**
     * Copies each control's current value into the button. Hashtable iteration order does not
     * matter because each setting is written independently. A seek bar or spinner outside its
     * range contributes its table's default value.
     */
    private void saveSettings(LockScreenInfo.LockScreenButton button, Hashtable<Setting, SettingControl> settingsControls) {
        for (Setting setting : settingsControls.keySet()) {
            SettingControl control = settingsControls.get(setting);
            if (control instanceof SeekbarControl) {
                switch (setting) {
                    case Clicks:
                        button.setClicks(((SeekbarControl) control).getValue().value);
                        break;
                    case TimePeriod:
                        button.setTimePeriod(((SeekbarControl) control).getValue().value);
                        break;
                    case Delay:
                        button.setDelay(((SeekbarControl) control).getValue().value);
                        break;
                }
            } else if (control instanceof CheckBoxControl) {
                switch (setting) {
                    case Enabled:
                        button.setEnabled(((CheckBoxControl) control).getValue());
                        break;
                }
            } else if (control instanceof SpinnerControl) {
                switch (setting) {
                    case Notification:
                        button.setNotification(((SpinnerControl) control).getValue().value);
                        break;
                }
            }
        }
    }


    /**
     * Pushes each stored value into its control. Seek bars snap the stored value to a table step,
     * so a later save writes back the snapped step, not the original.
     */
    private void loadSettings(LockScreenInfo.LockScreenButton button, Hashtable<Setting, SettingControl> settingsControls) {
        for (Setting setting : settingsControls.keySet()) {
            SettingControl control = settingsControls.get(setting);
            if (control instanceof SeekbarControl) {
                switch (setting) {
                    case Clicks:
                        ((SeekbarControl) control).updateValue(button.getClicks());
                        break;
                    case TimePeriod:
                        ((SeekbarControl) control).updateValue(button.getTimePeriod());
                        break;
                    case Delay:
                        ((SeekbarControl) control).updateValue(button.getDelay());
                        break;
                }
            } else if (control instanceof CheckBoxControl) {
                switch (setting) {
                    case Enabled:
                        ((CheckBoxControl) control).updateValue(button.isEnabled());
                        break;
                }
            } else if (control instanceof SpinnerControl) {
                switch (setting) {
                    case Notification:
                        ((SpinnerControl) control).updateValue(button.getNotification());
                        break;
                }
            }
        }
    }

    /**
     * Only lockScreenInfo is read here; a null Settings leaves the controls at their layout
     * defaults and listeners unattached.
     */
    private void loadSettings(final Settings settings, ISensorProvider sensorProvider) {
        // Display settings
        if (settings != null) {
            // View updates and listener setup run on the UI thread; listeners are attached after
            // the values so the initial fill does not set isDirty.
            runOnUiThread(new Runnable() {
                public void run() {
                    loadSettings(settings.lockScreenInfo.redButton(), redControls);
                    loadSettings(settings.lockScreenInfo.amberButton(), amberControls);
                    loadSettings(settings.lockScreenInfo.delayButton(), delayControls);
                    loadSettings(settings.lockScreenInfo.cancelButton(), cancelControls);
                    if (listenersSet == false)
                        setListeners();
                }
            });
        }
    }

    private void saveSettings() {
        // serviceRef is read once into a local so a disconnect between the check and the call
        // cannot clear it mid-use.
        AlertClientService service = serviceRef;
        if (service != null)
            saveSettings(service.getAndroidClientHelper().getSettings());
    }

    private void loadSettings() {
        AlertClientService service = serviceRef;
        if (service != null)
            loadSettings(service.getAndroidClientHelper().getSettings(),
                    serviceRef.getAndroidClientHelper().getSensorProvider());
    }

    /**
     * Common base so the four controls of each button can share one map; it declares no members,
     * so callers branch on the concrete type.
     */
    abstract class SettingControl {
    }

    /**
     * Table mapping spinner positions to stored values; a lookup for an unlisted value falls back
     * to defaultValue.
     */
    public abstract class SpinnerValues {
        public class SpinnerValue {
            private int value;
            private int textId;
            private int index;

            public SpinnerValue(int value, int textId, int index) {
                this.value = value;
                this.textId = textId;
                this.index = index;
            }
        }

        /**
         * Null until setDefaultSpinnerValue runs, so subclasses must call it after adding the
         * matching value.
         */
        private SpinnerValue defaultValue;
        private final Vector<SpinnerValue> values = new Vector<SpinnerValue>();

        protected void setDefaultSpinnerValue(int value) {
            defaultValue = getSpinnerValue(value);
        }

        protected void addSpinnerValue(int value, int textId) {
            // The stored index counts from 1, unlike SeekbarValues, where the index counts from 0
            // and equals the seek bar progress.
            values.add(new SpinnerValue(value, textId, values.size() + 1));
        }

        /**
         * Exact-match linear search; unlike seek bars there is no snapping, so value 7 for
         * notifications yields the default (value 0).
         */
        public SpinnerValue getSpinnerValue(int value) {
            for (SpinnerValue spinnerValue : values)
                if (value == spinnerValue.value)
                    return spinnerValue;
            return defaultValue;
        }
    }

    /**
     * Values 0 to 3 are added in order, so each value equals its spinner position, which
     * SpinnerControl relies on when selecting and reading.
     */
    public class NotificationValues extends SpinnerValues {
        public NotificationValues() {
            super();
            addSpinnerValue(0, R.string.notif_type_beep_vibrate);
            addSpinnerValue(1, R.string.notif_type_vibrate);
            addSpinnerValue(2, R.string.notif_type_beep);
            addSpinnerValue(3, R.string.notif_type_silent);
            setDefaultSpinnerValue(0);
        }
    }

    /**
     * Binds a Spinner to its value table; selection positions are treated as indexes into that
     * table.
     */
    class SpinnerControl extends SettingControl {
        private SpinnerValues values;
        private Spinner viewSpinner;

        SpinnerControl(SpinnerValues values, View rootView, int id) {
            this.values = values;
            this.viewSpinner = (Spinner) rootView.findViewById(id);
        }

        public void setValues(SpinnerValues values) {
            this.values = values;
        }

        public SpinnerValues.SpinnerValue getValue() {
            // A position outside the table, such as the -1 a spinner reports with nothing
            // selected, yields the table default.
            if (viewSpinner.getSelectedItemPosition() >= 0 && viewSpinner.getSelectedItemPosition() < values.values.size())
                return values.values.get(viewSpinner.getSelectedItemPosition());
            else
                return values.defaultValue;
        }

        /**
         * Selects the position equal to the matched entry's value; an unknown value selects the
         * default entry, and a null result leaves the selection unchanged.
         */
        public void updateValue(int value) {
            SpinnerValues.SpinnerValue spinnerValue = values.getSpinnerValue(value);
            if (spinnerValue != null)
                viewSpinner.setSelection(spinnerValue.value);
        }
    }

    /**
     * Ordered table of seek bar steps. Each entry holds the stored value, its display text and
     * optional unit strings (-1 meaning none), and its position, which is also the seek bar
     * progress.
     */
    public abstract class SeekbarValues {
        public class SeekbarValue {
            private int value;
            private String units;
            private int unitStringId;
            private int unitShortStringId;
            private int index;

            public SeekbarValue(int value, String units, int unitStringId, int unitShortStringId, int index) {
                this.value = value;
                this.units = units;
                this.unitStringId = unitStringId;
                this.unitShortStringId = unitShortStringId;
                this.index = index;
            }

            /**
             * Used for the min and max labels. For example, the 60 entry in DelayValues gives "1"
             * followed directly by the short minute string, and "None" stays as is.
             */
            public String shortValue() {
                return String.format("%s%s",
                        units,
                        unitShortStringId == -1
                                ? ""
                                : getApplicationContext().getString(unitShortStringId));
            }

            /**
             * Used for the current-value label, with a space before the unit. For example, 1000 in
             * TimePeriodValues gives "1.0 " plus the singular seconds string.
             */
            public String longValue() {
                return String.format("%s%s",
                        units,
                        unitStringId == -1
                                ? ""
                                : String.format(" %s", getApplicationContext().getString(unitStringId)));
            }
        }

        private SeekbarValue defaultValue;
        private final Vector<SeekbarValue> values = new Vector<SeekbarValue>();

        /**
         * Looks the default up through getSeekbarValue, so it must run after the values are added,
         * and a non-listed value snaps like any other.
         */
        protected void setDefaultSpinnerValue(int value) {
            defaultValue = getSeekbarValue(value);
        }

        protected void addSeekbarValue(int value, String units) {
            addSeekbarValue(value, units, -1, -1);
        }

        protected void addSeekbarValue(int value, String units, int valueUnitId, int valueUnitShortId) {
            // Entries must be added in ascending value order, because getSeekbarValue's snapping
            // and the seek bar layout both assume it.
            values.add(new SeekbarValue(value, units, valueUnitId, valueUnitShortId, values.size()));
        }

        /**
         * Snaps a stored value down to the nearest step, clamping at both ends. Trace with
         * TimePeriodValues: 1100 passes 600, 800 and 1000 as lower values and stops at 1200,
         * returning 1000; 300 returns 600 through the first check; 9000 never stops and returns
         * 5000. An empty table returns null.
         */
        public SeekbarValue getSeekbarValue(int value) {
            if (values.size() == 0)
                return null;
            if (value <= values.get(0).value)
                return values.get(0);
            SeekbarValue lowerValue = null;
            for (SeekbarValue seekbarValue : values)
                if (value < seekbarValue.value)
                    return lowerValue == null ? seekbarValue : lowerValue;
                else if (value == seekbarValue.value)
                    return seekbarValue;
                else
                    lowerValue = seekbarValue;
            return lowerValue;
        }
    }

    /**
     * Clicks 1 to 5 with no units; 3 is the default when the seek bar position is out of range.
     */
    public class ClickValues extends SeekbarValues {
        public ClickValues() {
            super();
            addSeekbarValue(1, "1");
            addSeekbarValue(2, "2");
            addSeekbarValue(3, "3");
            addSeekbarValue(4, "4");
            addSeekbarValue(5, "5");
            setDefaultSpinnerValue(3);
        }
    }

    /**
     * Periods are stored in milliseconds and shown in seconds, 600 to 5000 over 12 steps; 1600 is
     * the default.
     */
    public class TimePeriodValues extends SeekbarValues {
        public TimePeriodValues() {
            super();
            addSeekbarValue(600, "0.6", R.string.time_unit_secs, R.string.time_unit_sec_short);
            addSeekbarValue(800, "0.8", R.string.time_unit_secs, R.string.time_unit_sec_short);
            addSeekbarValue(1000, "1.0", R.string.time_unit_sec, R.string.time_unit_sec_short);
            addSeekbarValue(1200, "1.2", R.string.time_unit_secs, R.string.time_unit_sec_short);
            addSeekbarValue(1400, "1.4", R.string.time_unit_secs, R.string.time_unit_sec_short);
            addSeekbarValue(1600, "1.6", R.string.time_unit_secs, R.string.time_unit_sec_short);
            addSeekbarValue(1800, "1.8", R.string.time_unit_secs, R.string.time_unit_sec_short);
            addSeekbarValue(2000, "2.0", R.string.time_unit_secs, R.string.time_unit_sec_short);
            addSeekbarValue(2500, "2.5", R.string.time_unit_secs, R.string.time_unit_sec_short);
            addSeekbarValue(3000, "3.0", R.string.time_unit_secs, R.string.time_unit_sec_short);
            addSeekbarValue(4000, "4.0", R.string.time_unit_secs, R.string.time_unit_sec_short);
            addSeekbarValue(5000, "5.0", R.string.time_unit_secs, R.string.time_unit_sec_short);
            setDefaultSpinnerValue(1600);
        }
    }

    /**
     * Delays are stored in seconds. The 0 step shows "None" with no unit, and the 60 and 120 steps
     * display as minutes; 15 (index 3) is the default.
     */
    public class DelayValues extends SeekbarValues {
        public DelayValues() {
            super();
            addSeekbarValue(0, "None");
            addSeekbarValue(5, "5", R.string.time_unit_secs, R.string.time_unit_sec_short);
            addSeekbarValue(10, "10", R.string.time_unit_secs, R.string.time_unit_sec_short);
            addSeekbarValue(15, "15", R.string.time_unit_secs, R.string.time_unit_sec_short);
            addSeekbarValue(20, "20", R.string.time_unit_secs, R.string.time_unit_sec_short);
            addSeekbarValue(30, "30", R.string.time_unit_secs, R.string.time_unit_sec_short);
            addSeekbarValue(60, "1", R.string.time_unit_min, R.string.time_unit_min_short);
            addSeekbarValue(120, "2", R.string.time_unit_mins, R.string.time_unit_min_short);
            setDefaultSpinnerValue(15);
        }
    }

    /**
     * Binds a SeekBar, whose progress is a table index, to min, max and current-value labels.
     */
    class SeekbarControl extends SettingControl {
        private SeekbarValues values;
        /**
         * Set after the first updateValue so the range and end labels are configured only once.
         */
        private boolean labelsSet;
        private SeekBar viewSeekbar;
        private TextView viewMin;
        private TextView viewMax;
        private TextView viewValue;

        SeekbarControl(SeekbarValues values, View rootView, int seekbarId, int minId, int maxId, int valueId) {
            this.values = values;
            this.viewSeekbar = (SeekBar) rootView.findViewById(seekbarId);
            this.viewMin = (TextView) rootView.findViewById(minId);
            this.viewMax = (TextView) rootView.findViewById(maxId);
            this.viewValue = (TextView) rootView.findViewById(valueId);
        }

        /**
         * Reads the step at the current progress, falling back to the table default when progress
         * lies outside the table.
         */
        public SeekbarValues.SeekbarValue getValue() {
            if (viewSeekbar.getProgress() >= 0 && viewSeekbar.getProgress() < values.values.size())
                return values.values.get(viewSeekbar.getProgress());
            else
                return values.defaultValue;
        }

        /**
         * Converts a stored value to its step and moves the bar there. For example, a stored delay
         * of 45 snaps to 30 at index 5. On the first call it also sets the range: max is size
         * minus 1, such as 7 for DelayValues' 8 steps.
         */
        public void updateValue(int value) {
            updateValue(values.getSeekbarValue(value).index, true);
            if (labelsSet == false) {
                if (values.values.size() > 0) {
                    viewSeekbar.setMax(values.values.size() - 1);
                    viewMin.setText(values.values.firstElement().shortValue());
                    viewMax.setText(values.values.lastElement().shortValue());
                }
                labelsSet = true;
            }
        }

        public void setValues(SeekbarValues values) {
            this.values = values;
        }

        /**
         * Shared by loading (updateSeekbar true) and the progress listener (false, where the bar
         * already shows the index).
         */
        private void updateValue(int index, boolean updateSeekbar) {
            SeekbarValues.SeekbarValue value = values.defaultValue;
            // An index outside the table shows the default's label, although the progress is still
            // set to the given index when updateSeekbar is true.
            if (index >= 0 && index < values.values.size())
                value = values.values.get(index);

            if (updateSeekbar)
                this.viewSeekbar.setProgress(index);
            this.viewValue.setText(value.longValue());
        }
    }

    /**
     * Thin wrapper reading and writing a check box's checked state for the Enabled setting.
     */
    class CheckBoxControl extends SettingControl {
        private CheckBox viewCheckbox;

        CheckBoxControl(View rootView, int id) {
            this.viewCheckbox = (CheckBox) rootView.findViewById(id);
        }

        public boolean getValue() {
            return viewCheckbox.isChecked();
        }

        public void updateValue(boolean checked) {
            viewCheckbox.setChecked(checked);
        }
    }

    /**
     * Dismisses the latest dialog, allowing state loss so that it also works after the activity's
     * state has been saved.
     */
    public void closeUserSelection() {
        if (dialogUserOption != null)
            if (dialogUserOption.getShowsDialog() == true) {
                dialogUserOption.dismissAllowingStateLoss();
            }
    }

    /**
     * Builds a fresh selection dialog, replacing any earlier one in dialogUserOption, and shows it
     * on the UI thread. Any throwable while showing is reported to the listener's dialogFailed,
     * which back press uses to finish.
     */
    public void getUserSelection(final String label,
                                 final String[] selectionOptions,
                                 final int defaultSelectionOption,
                                 final IOptionSelectionListener choiceListener) {
        dialogUserOption = new UserSelectionFragment();
        dialogUserOption.initialise(label, selectionOptions, defaultSelectionOption, choiceListener);
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    dialogUserOption.show(getSupportFragmentManager(), "tag");
                } catch (Throwable t) {
                    t.printStackTrace();
                    choiceListener.dialogFailed();
                }
            }
        });
    }

    /**
     * Holds the most recently created selection dialog, for closeUserSelection.
     */
    UserSelectionFragment dialogUserOption;

    protected void onResume() {
        // Call superclass
        super.onResume();
    }
}
