/*
 * Lets the user view and edit the Bluetooth tag alert settings held by AlertClientService. The
 * screen has six alert checkboxes, a low-battery percentage bar, and four seek bars that each pick
 * one entry from a fixed twelve-step interval table. onCreate finds the widgets and binds to the
 * service. Once connected, loadSettings fills the widgets on the UI thread and only then attaches
 * change listeners, so loading is not counted as an edit. Each user edit sets isDirty, which adds
 * an Update menu item and makes Back ask whether to save. Saving turns bar positions back into a
 * percentage or an interval in seconds, saves the settings' bluetoothInfo and finishes the
 * activity.
 */
package org.zaldetia.alertclient.android.activity.bluetooth;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.zaldetia.alertclient.IOptionSelectionListener;
import org.zaldetia.alertclient.R;
import org.zaldetia.alertclient.android.AlertClientService;
import org.zaldetia.alertclient.android.UserSelectionFragment;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.sensor.ISensorProvider;

/**
 * The DefaultLocale lint warning is suppressed because every label here is built with
 * String.format without an explicit Locale, so the digits follow the device's default locale.
 */
@SuppressLint("DefaultLocale")
public class BluetoothSettingsActivity extends AppCompatActivity
{
	public BluetoothSettingsActivity()
	{
		super();
	}
	
	
	/**
	 * Widget references looked up once in onCreate under the screen's root view. Each seek bar has
	 * a min and max label pair, filled once in loadSettings, and a value label that is refreshed
	 * on every progress change.
	 */
	CheckBox						checkLowBatteryNotification;
	CheckBox						checkLostConnectionNotification;
	CheckBox						checkTagOnOutsideScheduleNotification;
	CheckBox						checkTagOffInsideScheduleNotification;
	CheckBox						checkTagOnNotAmberScheduleNotification;
	CheckBox						checkTagOffAmberScheduleNotification;
	SeekBar							viewLowBatteryLevelSeekBar;
	TextView						viewLowBatteryLevelMinValue;
	TextView						viewLowBatteryLevelValue;
	TextView						viewLowBatteryLevelMaxValue;
	SeekBar							viewLowBatteryNotifFreqSeekBar;
	TextView						viewLowBatteryNotifFreqMinValue;
	TextView						viewLowBatteryNotifFreqValue;
	TextView						viewLowBatteryNotifFreqMaxValue;
	SeekBar							viewLostConnectionSeekBar;
	TextView						viewLostConnectionMinValue;
	TextView						viewLostConnectionValue;
	TextView						viewLostConnectionMaxValue;
	SeekBar							viewLostConnectionNotifFreqSeekBar;
	TextView						viewLostConnectionNotifFreqMinValue;
	TextView						viewLostConnectionNotifFreqValue;
	TextView						viewLostConnectionNotifFreqMaxValue;
	/**
	 * Only its enabled state is driven, from the settings' schedule edit flag. No text or listener
	 * is set on it here.
	 */
	TextView						viewScheduleDetail;
	SeekBar							viewScheduleNotifFreqSeekBar;
	TextView						viewScheduleNotifFreqMinValue;
	TextView						viewScheduleNotifFreqValue;
	TextView						viewScheduleNotifFreqMaxValue;
	
	/**
	 * Set when the service connects and cleared when it disconnects. While it is null the options
	 * menu is empty and both loadSettings() and saveSettings() do nothing.
	 */
	private AlertClientService		serviceRef;
	/**
	 * Becomes true on the first user edit. Nothing in this class sets it back to false; saving
	 * finishes the activity instead. It decides whether the Update item is shown and whether Back
	 * prompts.
	 */
	private boolean					isDirty;
	/**
	 * Guards setListeners so that a second loadSettings run (for example after the service
	 * reconnects) does not attach the listeners again.
	 */
	private boolean					listenersSet;
	/**
	 * Holds the last choice dialog created by getUserSelection, so that closeUserSelection can
	 * dismiss it.
	 */
	UserSelectionFragment			dialogUserOption;
	/**
	 * The low-battery bar covers minLowBatteryLevel..maxLowBatteryLevel in steps of
	 * LOW_BATTERY_LEVEL_INTERVAL percent.
	 */
	final int						maxLowBatteryLevel			= 100;
	final int						LOW_BATTERY_LEVEL_INTERVAL	= 5;
	/**
	 * Lowers the minimum just enough that max minus min is a multiple of the step. With max 100
	 * and step 5, 100 % 5 is 0, so min is 0. With a max of 98, 98 % 5 is 3 and min would be -(5 -
	 * 3) = -2.
	 */
	final int						minLowBatteryLevel			= (maxLowBatteryLevel % LOW_BATTERY_LEVEL_INTERVAL) == 0 ? 0 : -(LOW_BATTERY_LEVEL_INTERVAL - (maxLowBatteryLevel % LOW_BATTERY_LEVEL_INTERVAL));
	/**
	 * Number of steps on the low-battery bar, used as its max and as the clamp limit. It stays 0
	 * until loadSettings computes (100 - 0) / 5 = 20.
	 */
	int								lowBatteryLevelSteps;
	
	
	/**
	 * Twelve low-battery notification periods in ascending order of interval. A seek bar position
	 * is an entry's ordinal, and the value stored in settings is the entry's interval in seconds.
	 */
	public static enum LowBatteryNotifInterval
	{
		
		//For low battery notification frequency
		//Allow notifications once per..
		//1hr, 2hrs, 4hrs, 8hrs, 12hrs, 1 day, 2 days, 3 days, 4 days, 5 days, 6 days, 1 week
		
		Interval_01(3600, 1, R.string.time_unit_hour, R.string.time_unit_hour_short), //1 hour
		Interval_02(7200, 2, R.string.time_unit_hours, R.string.time_unit_hour_short), //2 hours
		Interval_03(14400, 4, R.string.time_unit_hours, R.string.time_unit_hour_short), //4 hours
		Interval_04(28800, 8, R.string.time_unit_hours, R.string.time_unit_hour_short), //8 hours
		Interval_05(43200, 12, R.string.time_unit_hours, R.string.time_unit_hour_short), //12 hours
		Interval_06(86400, 1, R.string.time_unit_day, R.string.time_unit_day_short), //1 day
		Interval_07(172800, 2, R.string.time_unit_days, R.string.time_unit_day_short), //2 days
		Interval_08(259200, 3, R.string.time_unit_days, R.string.time_unit_day_short), //3 days
		Interval_09(345600, 4, R.string.time_unit_days, R.string.time_unit_day_short), //4 days
		Interval_10(432000, 5, R.string.time_unit_days, R.string.time_unit_day_short), //5 days
		Interval_11(518400, 6, R.string.time_unit_days, R.string.time_unit_day_short), //6 days
		Interval_12(604800, 7, R.string.time_unit_days, R.string.time_unit_day_short); //1 week
		
		
		
		/**
		 * Period in seconds, as the trailing comments show (3600 is one hour). This is the value
		 * written to and read from settings.
		 */
		int												interval;
		/**
		 * Count shown to the user next to the unit text, e.g. 12 with the hours string for 43200
		 * seconds.
		 */
		int												units;
		/**
		 * String resource for the long unit, used in the current-value label. The short resource
		 * below is used for the min and max labels.
		 */
		private int										unitStringId;
		private int										unitShortStringId;
		
		private LowBatteryNotifInterval(int interval, int units, int unitStringId, int unitShortStringId)
		{
			this.interval = interval;
			this.units = units;
			this.unitStringId = unitStringId;
			this.unitShortStringId = unitShortStringId;
		}
		
		/**
		 * Maps a stored number of seconds to the entry at or just below it, relying on values()
		 * being in ascending order. Zero or negative input gives the first entry, and anything
		 * above the last entry gives the last. Example: 10000 passes 3600 and 7200, then 10000 <
		 * 14400 returns the previous entry, Interval_02 (2 hours).
		 */
		public final static LowBatteryNotifInterval getLowBatteryNotifInterval(int interval)
		{
			if (interval <= 0)
				return LowBatteryNotifInterval.Interval_01;
			
			LowBatteryNotifInterval prevInterval = null;
			for (LowBatteryNotifInterval value : LowBatteryNotifInterval.values())
			{
				// A value below the very first entry has no previous entry, so it rounds up to the
				// first entry instead of down.
				if (interval < value.interval)
					return prevInterval == null ? value : prevInterval;
				
				if (interval == value.interval)
					return value;
					
				prevInterval = value;
			}
			
			// Reached only when the input is larger than every entry, so the largest entry is
			// returned (e.g. 999999 gives Interval_12, 1 week).
			return prevInterval;
		}
	}
	
	/**
	 * Twelve lost-connection notification periods from 10 seconds to 4 hours, in ascending order.
	 * The ordinal is the seek bar position and the interval in seconds is what gets stored.
	 */
	public static enum LostConnectionNotifInterval
	{
		//For lost connection notification frequency
		//Allow notifications once per..
		//10secs, 20secs, 30secs, 1 min, 2mins, 5mins, 10mins, 20mins, 30mins, 1hr, 2hrs, 4hrs
		
		Interval_01(10, 10, R.string.time_unit_sec, R.string.time_unit_sec_short), //10secs
		Interval_02(20, 20, R.string.time_unit_secs, R.string.time_unit_sec_short), //20secs
		Interval_03(30, 30, R.string.time_unit_secs, R.string.time_unit_sec_short), //30secs
		Interval_04(60, 1, R.string.time_unit_min, R.string.time_unit_min_short), //1 min
		Interval_05(120, 2, R.string.time_unit_mins, R.string.time_unit_min_short), //2 mins
		Interval_06(300, 5, R.string.time_unit_mins, R.string.time_unit_min_short), //5 mins
		Interval_07(600, 10, R.string.time_unit_mins, R.string.time_unit_min_short), //10 mins
		Interval_08(1200, 20, R.string.time_unit_mins, R.string.time_unit_min_short), //20 mins
		Interval_09(1800, 30, R.string.time_unit_mins, R.string.time_unit_min_short), //30 mins
		Interval_10(3600, 1, R.string.time_unit_hour, R.string.time_unit_hour_short), //1 hour
		Interval_11(7200, 2, R.string.time_unit_hours, R.string.time_unit_hour_short), //2 hours
		Interval_12(14400, 4, R.string.time_unit_hours, R.string.time_unit_hour_short); //4 hours
		
		int												interval;
		int												units;
		private int										unitStringId;
		private int										unitShortStringId;
		
		private LostConnectionNotifInterval(int interval, int units, int unitStringId, int unitShortStringId)
		{
			this.interval = interval;
			this.units = units;
			this.unitStringId = unitStringId;
			this.unitShortStringId = unitShortStringId;
		}
		
		/**
		 * Same round-down lookup as the low-battery table. Example: 5 is below the first entry's
		 * 10, and with no previous entry it returns Interval_01. 700 passes 600 and then meets
		 * 1200, so it returns Interval_07 (10 mins).
		 */
		public final static LostConnectionNotifInterval getLostConnectionNotifInterval(int interval)
		{
			if (interval <= 0)
				return LostConnectionNotifInterval.Interval_01;
			
			LostConnectionNotifInterval prevInterval = null;
			for (LostConnectionNotifInterval value : LostConnectionNotifInterval.values())
			{
				if (interval < value.interval)
					return prevInterval == null ? value : prevInterval;
				
				if (interval == value.interval)
					return value;
					
				prevInterval = value;
			}
			
			return prevInterval;
		}
	}
	
	/**
	 * Twelve wait times, from 1 to 60 seconds, before a silent tag counts as disconnected. Here
	 * interval and units are equal because every entry is shown in seconds.
	 */
	public static enum LostConnectionTimeout
	{
		//For lost connection timeout, i.e. how long to wait before alerting if no communication from the tag is received
		//Allow notifications if no communication is received from the tag for..
		//1 sec, 2secs, 3secs, 4secs, 5secs, 7secs, 10 secs, 15secs, 20secs, 30secs, 45sec, 60sec
		
		Interval_01(1, 1, R.string.time_unit_sec, R.string.time_unit_sec_short), //1 second
		Interval_02(2, 2, R.string.time_unit_secs, R.string.time_unit_sec_short), //2 seconds
		Interval_03(3, 3, R.string.time_unit_secs, R.string.time_unit_sec_short), //3 seconds
		Interval_04(4, 4, R.string.time_unit_secs, R.string.time_unit_sec_short), //4 seconds
		Interval_05(5, 5, R.string.time_unit_secs, R.string.time_unit_sec_short), //5 seconds
		Interval_06(7, 7, R.string.time_unit_secs, R.string.time_unit_sec_short), //7 seconds
		Interval_07(10, 10, R.string.time_unit_secs, R.string.time_unit_sec_short), //10 seconds
		Interval_08(15, 15, R.string.time_unit_secs, R.string.time_unit_sec_short), //15 seconds
		Interval_09(20, 20, R.string.time_unit_secs, R.string.time_unit_sec_short), //20 seconds
		Interval_10(30, 30, R.string.time_unit_secs, R.string.time_unit_sec_short), //30 seconds
		Interval_11(45, 45, R.string.time_unit_secs, R.string.time_unit_sec_short), //45 seconds
		Interval_12(60, 60, R.string.time_unit_secs, R.string.time_unit_sec_short); //60 seconds
		
		int												interval;
		int												units;
		private int										unitStringId;
		private int										unitShortStringId;
		
		private LostConnectionTimeout(int interval, int units, int unitStringId, int unitShortStringId)
		{
			this.interval = interval;
			this.units = units;
			this.unitStringId = unitStringId;
			this.unitShortStringId = unitShortStringId;
		}
		
		/**
		 * Round-down lookup over the timeouts. Example: 6 passes 5, then 6 < 7 returns
		 * Interval_05. 90 is above 60 and falls through to the last entry, Interval_12.
		 */
		public final static LostConnectionTimeout getLostConnectionTimeout(int interval)
		{
			if (interval <= 0)
				return LostConnectionTimeout.Interval_01;
			
			LostConnectionTimeout prevInterval = null;
			for (LostConnectionTimeout value : LostConnectionTimeout.values())
			{
				if (interval < value.interval)
					return prevInterval == null ? value : prevInterval;
				
				if (interval == value.interval)
					return value;
					
				prevInterval = value;
			}
			
			return prevInterval;
		}
	}
	
	/**
	 * Twelve schedule notification periods, with the same seconds and labels as the
	 * lost-connection table. They are kept as a separate type so each setting has its own table.
	 */
	public static enum ScheduleNotifInterval
	{
		//For schedule notification frequency
		//Allow notifications once per..
		//10secs, 20secs, 30secs, 1 min, 2mins, 5mins, 10mins, 20mins, 30mins, 1hr, 2hrs, 4hrs
		
		Interval_01(10, 10, R.string.time_unit_sec, R.string.time_unit_sec_short), //10secs
		Interval_02(20, 20, R.string.time_unit_secs, R.string.time_unit_sec_short), //20secs
		Interval_03(30, 30, R.string.time_unit_secs, R.string.time_unit_sec_short), //30secs
		Interval_04(60, 1, R.string.time_unit_min, R.string.time_unit_min_short), //1 min
		Interval_05(120, 2, R.string.time_unit_mins, R.string.time_unit_min_short), //2 mins
		Interval_06(300, 5, R.string.time_unit_mins, R.string.time_unit_min_short), //5 mins
		Interval_07(600, 10, R.string.time_unit_mins, R.string.time_unit_min_short), //10 mins
		Interval_08(1200, 20, R.string.time_unit_mins, R.string.time_unit_min_short), //20 mins
		Interval_09(1800, 30, R.string.time_unit_mins, R.string.time_unit_min_short), //30 mins
		Interval_10(3600, 1, R.string.time_unit_hour, R.string.time_unit_hour_short), //1 hour
		Interval_11(7200, 2, R.string.time_unit_hours, R.string.time_unit_hour_short), //2 hours
		Interval_12(14400, 4, R.string.time_unit_hours, R.string.time_unit_hour_short); //4 hours
		
		int												interval;
		int												units;
		private int										unitStringId;
		private int										unitShortStringId;
		
		private ScheduleNotifInterval(int interval, int units, int unitStringId, int unitShortStringId)
		{
			this.interval = interval;
			this.units = units;
			this.unitStringId = unitStringId;
			this.unitShortStringId = unitShortStringId;
		}
		
		/**
		 * Round-down lookup over the schedule periods. Example: 1800 matches Interval_09 exactly,
		 * while 1799 returns Interval_08 (20 mins).
		 */
		public final static ScheduleNotifInterval getScheduleNotifInterval(int interval)
		{
			if (interval <= 0)
				return ScheduleNotifInterval.Interval_01;
			
			ScheduleNotifInterval prevInterval = null;
			for (ScheduleNotifInterval value : ScheduleNotifInterval.values())
			{
				if (interval < value.interval)
					return prevInterval == null ? value : prevInterval;
				
				if (interval == value.interval)
					return value;
					
				prevInterval = value;
			}
			
			return prevInterval;
		}
	}
	
	/**
	 * Only finds the widgets and starts the service binding. Values and listeners are applied
	 * later, after the service connects.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set up the window layout
		setContentView(R.layout.bluetooth_settings_screen);
		
		// Every widget below is looked up under this root view, so the layout must contain
		// bluetooth_setting_screen with all these ids as descendants.
		View contentView = this.findViewById(R.id.bluetooth_setting_screen);
		
		checkLowBatteryNotification = (CheckBox)contentView.findViewById(R.id.checkLowBatteryNotification);
		checkLostConnectionNotification = (CheckBox)contentView.findViewById(R.id.checkLostConnectionNotification);
		checkTagOnOutsideScheduleNotification = (CheckBox)contentView.findViewById(R.id.checkTagOnOutsideScheduleNotification);
		checkTagOffInsideScheduleNotification = (CheckBox)contentView.findViewById(R.id.checkTagOffInsideScheduleNotification);
		checkTagOnNotAmberScheduleNotification = (CheckBox)contentView.findViewById(R.id.checkTagOnNotAmberScheduleNotification);
		checkTagOffAmberScheduleNotification = (CheckBox)contentView.findViewById(R.id.checkTagOffAmberScheduleNotification);
		viewLowBatteryLevelSeekBar = (SeekBar)contentView.findViewById(R.id.viewLowBatteryLevelSeekBar);
		viewLowBatteryLevelMinValue = (TextView)contentView.findViewById(R.id.viewLowBatteryLevelMinValue);
		viewLowBatteryLevelValue = (TextView)contentView.findViewById(R.id.viewLowBatteryLevelValue);
		viewLowBatteryLevelMaxValue = (TextView)contentView.findViewById(R.id.viewLowBatteryLevelMaxValue);
		viewLowBatteryNotifFreqSeekBar = (SeekBar)contentView.findViewById(R.id.viewLowBatteryNotifFreqSeekBar);
		viewLowBatteryNotifFreqMinValue = (TextView)contentView.findViewById(R.id.viewLowBatteryNotifFreqMinValue);
		viewLowBatteryNotifFreqValue = (TextView)contentView.findViewById(R.id.viewLowBatteryNotifFreqValue);
		viewLowBatteryNotifFreqMaxValue = (TextView)contentView.findViewById(R.id.viewLowBatteryNotifFreqMaxValue);
		viewLostConnectionSeekBar = (SeekBar)contentView.findViewById(R.id.viewLostConnectionSeekBar);
		viewLostConnectionMinValue = (TextView)contentView.findViewById(R.id.viewLostConnectionMinValue);
		viewLostConnectionValue = (TextView)contentView.findViewById(R.id.viewLostConnectionValue);
		viewLostConnectionMaxValue = (TextView)contentView.findViewById(R.id.viewLostConnectionMaxValue);
		viewLostConnectionNotifFreqSeekBar = (SeekBar)contentView.findViewById(R.id.viewLostConnectionNotifFreqSeekBar);
		viewLostConnectionNotifFreqMinValue = (TextView)contentView.findViewById(R.id.viewLostConnectionNotifFreqMinValue);
		viewLostConnectionNotifFreqValue = (TextView)contentView.findViewById(R.id.viewLostConnectionNotifFreqValue);
		viewLostConnectionNotifFreqMaxValue = (TextView)contentView.findViewById(R.id.viewLostConnectionNotifFreqMaxValue);
		viewScheduleDetail = (TextView)contentView.findViewById(R.id.viewScheduleDetail);
		viewScheduleNotifFreqSeekBar = (SeekBar)contentView.findViewById(R.id.viewScheduleNotifFreqSeekBar);
		viewScheduleNotifFreqMinValue = (TextView)contentView.findViewById(R.id.viewScheduleNotifFreqMinValue);
		viewScheduleNotifFreqValue = (TextView)contentView.findViewById(R.id.viewScheduleNotifFreqValue);
		viewScheduleNotifFreqMaxValue = (TextView)contentView.findViewById(R.id.viewScheduleNotifFreqMaxValue);
		
		getSupportActionBar().setIcon(R.drawable.ic_launcher2);
		getSupportActionBar().setLogo(R.drawable.ic_launcher2);
		
		// Settings are loaded in onServiceConnected, so the widgets keep their layout defaults
		// until the binding completes.
		bindToService();
	}

	/**
	 * Attaches change listeners to all six checkboxes and all five seek bars. It is called once,
	 * from loadSettings, after the loaded values are in place.
	 */
	private void setListeners()
	{
		// The checkbox listeners do not check who made the change, so they must be attached after
		// loadSettings calls setChecked. Otherwise loading would mark the screen dirty.
		checkLowBatteryNotification.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				isDirty = true;
				invalidateOptionsMenu();
			}
		});
		checkLostConnectionNotification.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				isDirty = true;
				invalidateOptionsMenu();
			}
		});
		checkTagOnOutsideScheduleNotification.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				isDirty = true;
				invalidateOptionsMenu();
			}
		});
		checkTagOffInsideScheduleNotification.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				isDirty = true;
				invalidateOptionsMenu();
			}
		});
		checkTagOnNotAmberScheduleNotification.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				isDirty = true;
				invalidateOptionsMenu();
			}
		});
		checkTagOffAmberScheduleNotification.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				isDirty = true;
				invalidateOptionsMenu();
			}
		});
		// The empty touch callbacks are required by the listener interface. Only progress changes
		// matter.
		viewLowBatteryLevelSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// updateUI is false because the bar is already at this position. Only the value
				// label needs refreshing, so setProgress is not called again from inside its own
				// callback.
				updateLowBatteryLevelValue(progress, false);
				
				// Only user drags mark the screen dirty. Programmatic setProgress calls report
				// fromUser false and just refresh the label.
				if (fromUser)
					isDirty = true;
				// The menu is rebuilt on every change so that the Update item appears as soon as
				// isDirty becomes true.
				invalidateOptionsMenu();
			}
		});
		viewLowBatteryNotifFreqSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Refreshes the interval label for the new ordinal without moving the bar.
				updateLowBatteryNotifFreqValue(progress, false);
				
				if (fromUser)
					isDirty = true;
				invalidateOptionsMenu();
			}
		});
		viewLostConnectionSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Refreshes the timeout label for the new ordinal without moving the bar.
				updateLostConnectionValue(progress, false);
				
				if (fromUser)
					isDirty = true;
				invalidateOptionsMenu();
			}
		});
		viewLostConnectionNotifFreqSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Refreshes the lost-connection frequency label for the new ordinal without moving
				// the bar.
				updateLostConnectionNotifFreqValue(progress, false);
				
				if (fromUser)
					isDirty = true;
				invalidateOptionsMenu();
			}
		});
		viewScheduleNotifFreqSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Refreshes the schedule frequency label for the new ordinal without moving the
				// bar.
				updateScheduleNotifFreqValue(progress, false);
				
				if (fromUser)
					isDirty = true;
				invalidateOptionsMenu();
			}
		});
		// Set last, so that loadSettings skips setListeners on any later run.
		listenersSet = true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	/**
	 * Releases the binding made by bindService in onCreate, using the same connection object.
	 */
	@SuppressWarnings("unused")
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		AlertClientService demoClientService = serviceRef;

		this.unbindService(mConnection);
	}
	
	/**
	 * Without edits Back behaves normally. With edits it shows an Update or Close choice instead
	 * of leaving, and the activity only ends through that choice.
	 */
	@Override
	public void onBackPressed()
	{
		if (!isDirty)
		{
			super.onBackPressed();
			return;
		} else
		{
			// The order of this array must match the switch below: index 0 saves (and saveSettings
			// finishes), index 1 discards and finishes.
			String[] options = {"Update", "Close"};
			
			IOptionSelectionListener listener = new IOptionSelectionListener()
			{
				@Override
				public void optionSelected(int optionIdx)
				{
					switch (optionIdx)
					{
						case 0:
						{
							saveSettings();
							
							break;
						}
						case 1:
						{
							finish();
							
							break;
						}
					}
				}
				
				// If the dialog cannot be shown, the activity closes without saving, so the
				// unsaved edits are dropped.
				@Override
				public void dialogFailed()
				{
					finish();
				}
			};
			
			// The 1 is passed as getUserSelection's maxPhotos argument. The title and options are
			// plain strings, not resources.
			getUserSelection("Update Bluetooth Tag Settings?", options, 1, listener);
		}
	}
	
	/**
	 * Bridges the service's lifecycle into the screen: connecting loads the settings and shows the
	 * menu, disconnecting drops the reference.
	 */
	private ServiceConnection	mConnection	= new ServiceConnection()
											{
												@Override
												public void onServiceConnected(ComponentName name, IBinder service)
												{
													// The cast requires the binder to be an
													// AlertClientService.AlertClientBinder, as returned
													// by an in-process service. Any other binder would
													// throw ClassCastException here.
													serviceRef = ((AlertClientService.AlertClientBinder)service).getService();
													
													loadSettings();
													// The menu depends on serviceRef, so it is rebuilt
													// once the reference is set and the Close item can
													// appear.
													invalidateOptionsMenu();
												}
												
												@Override
												public void onServiceDisconnected(ComponentName arg0)
												{
													// The menu is not rebuilt here, but any later
													// rebuild shows no items, and saveSettings() ignores
													// requests until the service reconnects.
													serviceRef = null;
												}
											};
	
	private void bindToService()
	{
		Intent intent = new Intent(this, AlertClientService.class);
		// BIND_AUTO_CREATE starts the service if it is not running. The connection callbacks
		// arrive asynchronously, after onCreate returns.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// This method runs again on every invalidateOptionsMenu call, so the menu is cleared
		// first. Without the clear, each rebuild would add another Update and Close item.
		menu.clear();
		
		// No items are offered before the service connects, because neither saving nor closing
		// through the menu makes sense until settings are loaded.
		if (serviceRef != null)
		{
			if (isDirty)
			{
				menu.add("Update").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						saveSettings();
						return true;
					}
				});
			}
			
			menu.add("Close").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					finish();
					
					return true;
				}
			});
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Converts a stored percentage to a bar step. The value is clamped to min..max, then the
	 * offset from min is divided by the step with integer rounding down. Example: 37 becomes (37 -
	 * 0) / 5 = 7, and the bar shows step 7 labelled 35%.
	 */
	private void updateLowBatteryLevelValue(int progress)
	{
		if (progress > maxLowBatteryLevel)
			progress = maxLowBatteryLevel;
		else if (progress < minLowBatteryLevel)
			progress = minLowBatteryLevel;
		
		updateLowBatteryLevelValue((progress - minLowBatteryLevel) / LOW_BATTERY_LEVEL_INTERVAL, true);
	}
	
	/**
	 * Turns a bar step back into a percentage with step * 5 + min, e.g. 7 gives 35 and 20 gives
	 * 100. The label uses the step as passed in, while the clamp to 0..lowBatteryLevelSteps
	 * applies to the value given to setProgress.
	 */
	private void updateLowBatteryLevelValue(int progress, boolean updateUI)
	{
		int value = (progress * LOW_BATTERY_LEVEL_INTERVAL) + minLowBatteryLevel;
		
		if (progress < 0)
			progress = 0;
		else if (progress > lowBatteryLevelSteps)
			progress = lowBatteryLevelSteps;
		
		if (updateUI)
			viewLowBatteryLevelSeekBar.setProgress(progress);
		
		viewLowBatteryLevelValue.setText(String.format("%d%%", value));
	}
	
	/**
	 * Stored seconds become a table entry through the round-down lookup, and its ordinal becomes
	 * the bar position. Example: 10000 gives Interval_02, so the bar moves to 1 and the label
	 * reads 2 with the hours text.
	 */
	private void updateLowBatteryNotifFreqValue(int interval)
	{
		LowBatteryNotifInterval lowBatteryNotifInterval = LowBatteryNotifInterval.getLowBatteryNotifInterval(interval);
		
		updateLowBatteryNotifFreqValue(lowBatteryNotifInterval.ordinal(), true);
		
	}
	
	/**
	 * A position outside the table shows the first entry's label. When updateUI is true, the bar
	 * is still given the raw position, which SeekBar clamps to its own range.
	 */
	private void updateLowBatteryNotifFreqValue(int progress, boolean updateUI)
	{
		LowBatteryNotifInterval lowBatteryNotifInterval = LowBatteryNotifInterval.Interval_01;
		if ((progress >= 0) && (progress < LowBatteryNotifInterval.values().length))
			lowBatteryNotifInterval = LowBatteryNotifInterval.values()[progress];
		
		if (updateUI)
			viewLowBatteryNotifFreqSeekBar.setProgress(progress);
		
		viewLowBatteryNotifFreqValue.setText(getLowBatteryNotifIntervalString(lowBatteryNotifInterval));
	}
	
	/**
	 * Converts stored lost-connection notification seconds to a bar position, e.g. 120 gives
	 * Interval_05 and ordinal 4.
	 */
	private void updateLostConnectionNotifFreqValue(int interval)
	{
		LostConnectionNotifInterval lostConnectionInterval = LostConnectionNotifInterval.getLostConnectionNotifInterval(interval);
		
		updateLostConnectionNotifFreqValue(lostConnectionInterval.ordinal(), true);
		
	}
	
	/**
	 * Same label and position handling as the low-battery frequency bar, using the lost-connection
	 * notification table.
	 */
	private void updateLostConnectionNotifFreqValue(int progress, boolean updateUI)
	{
		LostConnectionNotifInterval lostConnectionInterval = LostConnectionNotifInterval.Interval_01;
		if ((progress >= 0) && (progress < LostConnectionNotifInterval.values().length))
			lostConnectionInterval = LostConnectionNotifInterval.values()[progress];
		
		if (updateUI)
			viewLostConnectionNotifFreqSeekBar.setProgress(progress);
		
		viewLostConnectionNotifFreqValue.setText(getLostConnectionNotifIntervalString(lostConnectionInterval));
	}
	
	/**
	 * Converts a stored timeout in seconds to a bar position, e.g. 6 rounds down to 5 seconds,
	 * ordinal 4.
	 */
	private void updateLostConnectionValue(int interval)
	{
		LostConnectionTimeout lostConnectionInterval = LostConnectionTimeout.getLostConnectionTimeout(interval);
		
		updateLostConnectionValue(lostConnectionInterval.ordinal(), true);
		
	}
	
	/**
	 * Shows the timeout for a bar position, falling back to the first entry's label when the
	 * position is out of range.
	 */
	private void updateLostConnectionValue(int progress, boolean updateUI)
	{
		LostConnectionTimeout lostConnectionInterval = LostConnectionTimeout.Interval_01;
		if ((progress >= 0) && (progress < LostConnectionTimeout.values().length))
			lostConnectionInterval = LostConnectionTimeout.values()[progress];
		
		if (updateUI)
			viewLostConnectionSeekBar.setProgress(progress);
		
		viewLostConnectionValue.setText(getLostConnectionTimeoutString(lostConnectionInterval));
	}
	
	/**
	 * Converts stored schedule notification seconds to a bar position, e.g. 14400 gives the last
	 * entry, ordinal 11.
	 */
	private void updateScheduleNotifFreqValue(int interval)
	{
		ScheduleNotifInterval scheduleNotifInterval = ScheduleNotifInterval.getScheduleNotifInterval(interval);
		
		updateScheduleNotifFreqValue(scheduleNotifInterval.ordinal(), true);
	}
	
	/**
	 * Shows the schedule period for a bar position, with the same fallback to the first entry as
	 * the other interval bars.
	 */
	private void updateScheduleNotifFreqValue(int progress, boolean updateUI)
	{
		ScheduleNotifInterval scheduleNotifInterval = ScheduleNotifInterval.Interval_01;
		if ((progress >= 0) && (progress < ScheduleNotifInterval.values().length))
			scheduleNotifInterval = ScheduleNotifInterval.values()[progress];
		
		if (updateUI)
			viewScheduleNotifFreqSeekBar.setProgress(progress);
		
		viewScheduleNotifFreqValue.setText(getScheduleNotifIntervalString(scheduleNotifInterval));
	}
	
	/**
	 * Copies every widget value into settings.bluetoothInfo, persists it with save(), then closes
	 * the screen. Bar positions are converted back with the same formulas that displayed them, so
	 * the values round-trip as shown.
	 */
	private void saveSettings(Settings settings)
	{
		settings.bluetoothInfo.setLowBatteryNotification(checkLowBatteryNotification.isChecked());
		settings.bluetoothInfo.setLostConnectionNotification(checkLostConnectionNotification.isChecked());
		settings.bluetoothInfo.setTagOnOutsideScheduleNotification(checkTagOnOutsideScheduleNotification.isChecked());
		settings.bluetoothInfo.setTagOffInsideScheduleNotification(checkTagOffInsideScheduleNotification.isChecked());
		settings.bluetoothInfo.setTagOnNotAmberScheduleNotification(checkTagOnNotAmberScheduleNotification.isChecked());
		settings.bluetoothInfo.setTagOffAmberScheduleNotification(checkTagOffAmberScheduleNotification.isChecked());
		
		// Inverse of the label formula: step 7 is stored as 7 * 5 + 0 = 35 percent, not the
		// originally loaded 37.
		int lowBatteryLevel = (viewLowBatteryLevelSeekBar.getProgress() * LOW_BATTERY_LEVEL_INTERVAL) + minLowBatteryLevel;
		
		settings.bluetoothInfo.setLowBatteryLevel(lowBatteryLevel);
		
		LowBatteryNotifInterval lowBatteryNotifInterval = LowBatteryNotifInterval.Interval_01;
		int lowBatteryNotifFreq = viewLowBatteryNotifFreqSeekBar.getProgress();
		// Positions outside the table fall back to the first entry, so an out-of-range bar still
		// stores a valid interval.
		if ((lowBatteryNotifFreq >= 0) && (lowBatteryNotifFreq < LowBatteryNotifInterval.values().length))
			lowBatteryNotifInterval = LowBatteryNotifInterval.values()[lowBatteryNotifFreq];
		
		// The stored value is the entry's interval in seconds, not the bar position, e.g. position
		// 1 stores 7200.
		settings.bluetoothInfo.setLowBatteryNotificationFrequency(lowBatteryNotifInterval.interval);
		
		LostConnectionNotifInterval lostConnectionNotifInterval = LostConnectionNotifInterval.Interval_01;
		int lostConnectionNotifFreq = viewLostConnectionNotifFreqSeekBar.getProgress();
		if ((lostConnectionNotifFreq >= 0) && (lostConnectionNotifFreq < LostConnectionNotifInterval.values().length))
			lostConnectionNotifInterval = LostConnectionNotifInterval.values()[lostConnectionNotifFreq];
		
		settings.bluetoothInfo.setLostConnectionNotificationFrequency(lostConnectionNotifInterval.interval);
		
		LostConnectionTimeout lostConnectionInterval = LostConnectionTimeout.Interval_01;
		int lostConnectionFreq = viewLostConnectionSeekBar.getProgress();
		if ((lostConnectionFreq >= 0) && (lostConnectionFreq < LostConnectionTimeout.values().length))
			lostConnectionInterval = LostConnectionTimeout.values()[lostConnectionFreq];
		
		settings.bluetoothInfo.setLostConnectionTimeout(lostConnectionInterval.interval);
		
		ScheduleNotifInterval scheduleNotifInterval = ScheduleNotifInterval.Interval_01;
		int scheduleNotifFreq = viewScheduleNotifFreqSeekBar.getProgress();
		if ((scheduleNotifFreq >= 0) && (scheduleNotifFreq < ScheduleNotifInterval.values().length))
			scheduleNotifInterval = ScheduleNotifInterval.values()[scheduleNotifFreq];
		
		settings.bluetoothInfo.setScheduleNotificationFrequency(scheduleNotifInterval.interval);
		
		// Persisting happens before finish, so the activity only closes after the changes are
		// written.
		settings.bluetoothInfo.save();
		
		finish();
		
		// Uses the application context for the toast, so it still appears while this activity is
		// finishing.
		Toast.makeText(getApplicationContext(), "Bluetooth Tag Settings Updated", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Long label, formatted as the count, a space, then the unit text from resources, e.g. units 2
	 * with the time_unit_hours string.
	 */
	private String getLowBatteryNotifIntervalString(LowBatteryNotifInterval interval)
	{
		return String.format("%d %s", interval.units, getApplicationContext().getString(interval.unitStringId));
	}
	
	/**
	 * Short label for the bar ends, formatted as the count with the short unit text appended
	 * directly, without a space.
	 */
	private String getLowBatteryNotifIntervalStringShort(LowBatteryNotifInterval interval)
	{
		return String.format("%d%s", interval.units, getApplicationContext().getString(interval.unitShortStringId));
	}
	
	private String getLostConnectionNotifIntervalString(LostConnectionNotifInterval interval)
	{
		return String.format("%d %s", interval.units, getApplicationContext().getString(interval.unitStringId));
	}
	
	private String getLostConnectionNotifIntervalStringShort(LostConnectionNotifInterval interval)
	{
		return String.format("%d%s", interval.units, getApplicationContext().getString(interval.unitShortStringId));
	}
	
	private String getLostConnectionTimeoutString(LostConnectionTimeout interval)
	{
		return String.format("%d %s", interval.units, getApplicationContext().getString(interval.unitStringId));
	}
	
	private String getLostConnectionTimeoutStringShort(LostConnectionTimeout interval)
	{
		return String.format("%d%s", interval.units, getApplicationContext().getString(interval.unitShortStringId));
	}
	
	private String getScheduleNotifIntervalString(ScheduleNotifInterval interval)
	{
		return String.format("%d %s", interval.units, getApplicationContext().getString(interval.unitStringId));
	}
	
	private String getScheduleNotifIntervalStringShort(ScheduleNotifInterval interval)
	{
		return String.format("%d%s", interval.units, getApplicationContext().getString(interval.unitShortStringId));
	}
	
	/**
	 * Pushes the settings into the widgets. runOnUiThread runs the block at once when already on
	 * the UI thread and posts it otherwise. With null settings nothing changes and the listeners
	 * stay detached.
	 */
	private void loadSettings(final Settings settings, ISensorProvider sensorProvider)
	{
		if (settings == null)
			return;
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The edit permission flags only enable or disable widgets. The low-battery
				// notification flag governs both the checkbox and the frequency bar, and the
				// schedule notification flag governs the schedule bar and all four schedule
				// checkboxes.
				checkLowBatteryNotification.setEnabled(settings.bluetoothInfo.getAllowEditLowBatteryNotification());
				viewLowBatteryLevelSeekBar.setEnabled(settings.bluetoothInfo.getAllowEditLowBatteryLevel());
				viewLowBatteryNotifFreqSeekBar.setEnabled(settings.bluetoothInfo.getAllowEditLowBatteryNotification());
				viewLostConnectionNotifFreqSeekBar.setEnabled(settings.bluetoothInfo.getAllowEditLostConnectionNotification());
				checkLostConnectionNotification.setEnabled(settings.bluetoothInfo.getAllowEditLostConnectionNotification());
				viewLostConnectionSeekBar.setEnabled(settings.bluetoothInfo.getAllowEditLostConnectionTimeout());
				viewScheduleDetail.setEnabled(settings.bluetoothInfo.getAllowEditSchedule());
				viewScheduleNotifFreqSeekBar.setEnabled(settings.bluetoothInfo.getAllowEditScheduleNotifications());
				checkTagOnOutsideScheduleNotification.setEnabled(settings.bluetoothInfo.getAllowEditScheduleNotifications());
				checkTagOffInsideScheduleNotification.setEnabled(settings.bluetoothInfo.getAllowEditScheduleNotifications());
				checkTagOnNotAmberScheduleNotification.setEnabled(settings.bluetoothInfo.getAllowEditScheduleNotifications());
				checkTagOffAmberScheduleNotification.setEnabled(settings.bluetoothInfo.getAllowEditScheduleNotifications());
				
				// Checked states are set while the listeners are still detached on the first load,
				// so these calls do not set isDirty.
				checkLowBatteryNotification.setChecked(settings.bluetoothInfo.getLowBatteryNotification());
				checkLostConnectionNotification.setChecked(settings.bluetoothInfo.getLostConnectionNotification());
				checkTagOnOutsideScheduleNotification.setChecked(settings.bluetoothInfo.getTagOnOutsideScheduleNotification());
				checkTagOffInsideScheduleNotification.setChecked(settings.bluetoothInfo.getTagOffInsideScheduleNotification());
				checkTagOnNotAmberScheduleNotification.setChecked(settings.bluetoothInfo.getTagOnNotAmberScheduleNotification());
				checkTagOffAmberScheduleNotification.setChecked(settings.bluetoothInfo.getTagOffAmberScheduleNotification());
				
				// The range is set before the bar is positioned, because SeekBar clamps
				// setProgress to its current max. With min 0 and max 100 this gives 20 steps.
				lowBatteryLevelSteps = ((maxLowBatteryLevel - minLowBatteryLevel) / LOW_BATTERY_LEVEL_INTERVAL);
				viewLowBatteryLevelSeekBar.setMax(lowBatteryLevelSteps);
				// The end labels show the raw percentages, here 0 and 100, without a percent sign.
				viewLowBatteryLevelMinValue.setText(String.format("%d", minLowBatteryLevel));
				viewLowBatteryLevelMaxValue.setText(String.format("%d", maxLowBatteryLevel));
				// Goes through the percentage-to-step overload, which also moves the bar and sets
				// the current-value label.
				updateLowBatteryLevelValue(settings.bluetoothInfo.getLowBatteryLevel().intValue());
				
				// Twelve entries give positions 0..11, with the short labels of the first and last
				// entries at the ends.
				viewLowBatteryNotifFreqSeekBar.setMax(LowBatteryNotifInterval.values().length - 1);
				viewLowBatteryNotifFreqMinValue.setText(getLowBatteryNotifIntervalStringShort(LowBatteryNotifInterval.values()[0]));
				viewLowBatteryNotifFreqMaxValue.setText(getLowBatteryNotifIntervalStringShort(LowBatteryNotifInterval.values()[LowBatteryNotifInterval.values().length - 1]));
				// Positions the bar from stored seconds via the round-down lookup, so a stored
				// value between two entries shows as the lower one.
				updateLowBatteryNotifFreqValue(settings.bluetoothInfo.getLowBatteryNotificationFrequency().intValue());
				
				viewLostConnectionNotifFreqSeekBar.setMax(LostConnectionNotifInterval.values().length - 1);
				viewLostConnectionNotifFreqMinValue.setText(getLostConnectionNotifIntervalStringShort(LostConnectionNotifInterval.values()[0]));
				viewLostConnectionNotifFreqMaxValue.setText(getLostConnectionNotifIntervalStringShort(LostConnectionNotifInterval.values()[LostConnectionNotifInterval.values().length - 1]));
				// Positions the lost-connection frequency bar from its stored seconds, using the
				// same round-down lookup.
				updateLostConnectionNotifFreqValue(settings.bluetoothInfo.getLostConnectionNotificationFrequency().intValue());
				
				viewLostConnectionSeekBar.setMax(LostConnectionTimeout.values().length - 1);
				viewLostConnectionMinValue.setText(getLostConnectionTimeoutStringShort(LostConnectionTimeout.values()[0]));
				viewLostConnectionMaxValue.setText(getLostConnectionTimeoutStringShort(LostConnectionTimeout.values()[LostConnectionTimeout.values().length - 1]));
				// Positions the timeout bar from its stored seconds.
				updateLostConnectionValue(settings.bluetoothInfo.getLostConnectionTimeout().intValue());
				
				viewScheduleNotifFreqSeekBar.setMax(LowBatteryNotifInterval.values().length - 1);
				viewScheduleNotifFreqMinValue.setText(getScheduleNotifIntervalStringShort(ScheduleNotifInterval.values()[0]));
				viewScheduleNotifFreqMaxValue.setText(getScheduleNotifIntervalStringShort(ScheduleNotifInterval.values()[ScheduleNotifInterval.values().length - 1]));
				// Positions the schedule frequency bar from its stored seconds.
				updateScheduleNotifFreqValue(settings.bluetoothInfo.getScheduleNotificationFrequency().intValue());
				
				// Listeners are attached only after all values are in place, and only on the first
				// load.
				if (!listenersSet)
					setListeners();
			}
		});
	}

	/**
	 * Reads serviceRef into a local once, so the null check and the use see the same reference.
	 * When the service is not connected, nothing is saved and the screen stays open.
	 */
	private void saveSettings()
	{
		AlertClientService demoClientService = serviceRef;

		if (demoClientService != null)
		{
			Settings settings;
			
			settings = demoClientService.getAndroidClientHelper().getSettings();
			
			saveSettings(settings);
		}
	}
	
	/**
	 * Fetches both the settings and the sensor provider from the service's client helper and hands
	 * them to the UI-thread loader. It is skipped when the service is not connected.
	 */
	private void loadSettings()
	{
		AlertClientService demoClientService = serviceRef;
		
		if (demoClientService != null)
		{
			Settings settings = demoClientService.getAndroidClientHelper().getSettings();
			ISensorProvider sensorProvider = demoClientService.getAndroidClientHelper().getSensorProvider();
			
			loadSettings(settings, sensorProvider);
		}
	}
	
	/**
	 * Dismisses only when a dialog has been created and reports that it shows as a dialog.
	 * dismissAllowingStateLoss avoids the exception a plain dismiss throws after the activity's
	 * state has been saved.
	 */
	public void closeUserSelection()
	{
		if ((dialogUserOption != null) && (dialogUserOption.getShowsDialog()))
		{
			dialogUserOption.dismissAllowingStateLoss();
		}
	}
	
	/**
	 * The fragment is built and initialised on the calling thread but shown on the UI thread. Any
	 * failure to show it is caught, printed and reported through the callback's dialogFailed,
	 * which the Back handler treats as closing.
	 */
	public void getUserSelection(final String title, final String[] optionsList, final int maxPhotos, final IOptionSelectionListener callback)
	{
		dialogUserOption = new UserSelectionFragment();
		
		dialogUserOption.initialise(title, optionsList, maxPhotos, callback);
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The fragment is added under the tag "tag", and dialogUserOption is replaced
					// on each call, so only the latest dialog can be closed by closeUserSelection.
					dialogUserOption.show(getSupportFragmentManager(), "tag");
				}
				catch (Throwable t)
				{
					t.printStackTrace();
					callback.dialogFailed();
				}
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
