/*
 * Lets the user tune the shake and man-down motion alerts: acceleration thresholds, detection
 * periods, warning notification choices and warning durations, each shown as a slider or spinner
 * with min, max and current-value labels. onCreate looks up the views and binds to
 * AlertClientService; once the service connects, loadSettings fills the widgets from the stored
 * settings and the sensor range and only then installs the change listeners. Any user change sets
 * isDirty, which adds an Update menu item and makes Back ask before leaving. Saving turns slider
 * positions back into physical units, stores them and closes the screen. Two calibration modes
 * feed live accelerometer readings into the acceleration sliders while a Finish dialog is open.
 */
package org.zaldetia.alertclient.android.activity.motion;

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
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import org.zaldetia.alertclient.IOptionSelectionListener;
import org.zaldetia.alertclient.R;
import org.zaldetia.alertclient.android.AlertClientService;
import org.zaldetia.alertclient.android.UserSelectionFragment;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.sensor.ISensorListener;
import org.zaldetia.alertclient.android.sensor.ISensorProvider;

public class MotionSettingsActivity extends FragmentActivity {

	/**
	 * When the binding completes, the service reference is stored first because loadSettings and
	 * the menu rebuild both read it. After a disconnect the null reference makes save, load,
	 * calibration and the menu items do nothing.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			serviceRef = ((AlertClientService.AlertClientBinder)service).getService();				
			loadSettings();
			invalidateOptionsMenu();
		}
		public void onServiceDisconnected(ComponentName arg0) {
			serviceRef = null;
		}
	};
    /**
     * Null until onServiceConnected runs and again after a disconnect. Every method that reaches
     * settings or sensors checks it before use.
     */
    private AlertClientService serviceRef;

	SeekBar shakeAcceleration;
	TextView shakeAccelerationMin;
	TextView shakeAccelerationMax;
	TextView shakeAccelerationValue;
	
	SeekBar shakeDurationSeek;
	TextView shakeDurationMin;
	TextView shakeDurationMax;
	TextView shakeDurationValue;

   	Spinner shakeWarningSpinner;
	SeekBar shakeWarningDuration;
	TextView shakeWarningDurationMin;
	TextView shakeWarningDurationMax;
	TextView shakeWarningDurationValue;
	
	SeekBar mandownAcceleration;
	TextView mandownAccelerationMin;
	TextView mandownAccelerationMax;
	TextView mandownAccelerationValue;
	
	SeekBar mandownDurationSeek;
	TextView mandownDurationMin;
	TextView mandownDurationMax;
	TextView mandownDurationValue;

	Spinner mandownWarningSpinner;
	SeekBar mandownWarningDuration;
	TextView mandownWarningDurationMin;
	TextView mandownWarningDurationMax;
	TextView mandownWarningDurationValue;
	
	/**
	 * Upper bound for both acceleration sliders, read from the sensor provider in loadSettings. It
	 * stays 0 until then, so the acceleration step counts are only valid after a load.
	 */
	float maxAcceleration;
	
	/**
	 * Acceleration and detection-period sliders use ten steps per unit, so progress p means min +
	 * p/10. For example, shake acceleration progress 25 is 1.0 + 2.5 = 3.5 m/s.
	 */
	final float minAccelerationShake = 1.0f;
	final float maxShakeDuration = 10.0f;
	final float minDurationShake = 1.0f;
	/**
	 * Warning-duration sliders use one step per second from a minimum of 0, so progress equals the
	 * period directly, up to 120.
	 */
	final int maxShakeWarningDuration = 120;
	final int minWarningDurationShake = 0;
	
	final float minAccelerationMandown = 0.1f;
	final float maxMandownDuration = 120.0f;
	final float minDurationMandown = 1.0f;
	final int maxMandownWarningDuration = 120;
	final int minWarningDurationMandown = 0;

	UserSelectionFragment dialogUserOption;
	/**
	 * isDirty records unsaved user changes and decides both the Update menu item and the Back
	 * prompt. listenersSet stops a second load, such as after a reconnect, from registering the
	 * listeners again.
	 */
	private boolean isDirty, listenersSet;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (savedInstanceState != null) {
	        for (String key : savedInstanceState.keySet()) {
	        }
        }

        // The layout must be inflated before any findViewById call; every field below depends on
        // it.
        setContentView(R.layout.motion_settings_screen);
        View mainView = (View)findViewById(R.id.motion_setting_screen);
 
        this.shakeAcceleration = (SeekBar)mainView.findViewById(R.id.viewShakeAccelerationSeekBar);
        this.shakeAccelerationMin = (TextView)mainView.findViewById(R.id.viewShakeAccelerationMinValue);
        this.shakeAccelerationMax = (TextView)mainView.findViewById(R.id.viewShakeAccelerationMaxValue);
        this.shakeAccelerationValue = (TextView)mainView.findViewById(R.id.viewShakeAccelerationValue);

        this.shakeDurationSeek = (SeekBar)mainView.findViewById(R.id.viewShakeDurationSeekBar);
        this.shakeDurationMin = (TextView)mainView.findViewById(R.id.viewShakeDurationMinValue);
        this.shakeDurationMax = (TextView)mainView.findViewById(R.id.viewShakeDurationMaxValue);
        this.shakeDurationValue = (TextView)mainView.findViewById(R.id.viewShakeDurationValue);
        
        this.shakeWarningSpinner = (Spinner)mainView.findViewById(R.id.viewShakeWarningSpinner);
        this.shakeWarningDuration = (SeekBar)mainView.findViewById(R.id.viewShakeWarningDurationSeekBar);
        this.shakeWarningDurationMin = (TextView)mainView.findViewById(R.id.viewShakeWarningDurationMinValue);
        this.shakeWarningDurationMax = (TextView)mainView.findViewById(R.id.viewShakeWarningDurationMaxValue);
        this.shakeWarningDurationValue = (TextView)mainView.findViewById(R.id.viewShakeWarningDurationValue);

        this.mandownAcceleration = (SeekBar)mainView.findViewById(R.id.viewMandownAccelerationSeekBar);
        this.mandownAccelerationMin = (TextView)mainView.findViewById(R.id.viewMandownAccelerationMinValue);
        this.mandownAccelerationMax = (TextView)mainView.findViewById(R.id.viewMandownAccelerationMaxValue);
        this.mandownAccelerationValue = (TextView)mainView.findViewById(R.id.viewMandownAccelerationValue);

        this.mandownDurationSeek = (SeekBar)mainView.findViewById(R.id.viewMandownDurationSeekBar);
        this.mandownDurationMin = (TextView)mainView.findViewById(R.id.viewMandownDurationMinValue);
        this.mandownDurationMax = (TextView)mainView.findViewById(R.id.viewMandownDurationMaxValue);
        this.mandownDurationValue = (TextView)mainView.findViewById(R.id.viewMandownDurationValue);
        
        this.mandownWarningSpinner = (Spinner)mainView.findViewById(R.id.viewMandownWarningSpinner);
        this.mandownWarningDuration = (SeekBar)mainView.findViewById(R.id.viewMandownWarningDurationSeekBar);
        this.mandownWarningDurationMin = (TextView)mainView.findViewById(R.id.viewMandownWarningDurationMinValue);
        this.mandownWarningDurationMax = (TextView)mainView.findViewById(R.id.viewMandownWarningDurationMaxValue);
        this.mandownWarningDurationValue = (TextView)mainView.findViewById(R.id.viewMandownWarningDurationValue);

        // Binding is done last because the connection callback calls loadSettings, which writes to
        // all the views looked up above.
        bindToService();
	}

	private void setListeners() {
		// Spinner listeners are registered through post, so registration runs on a later UI-thread
		// pass than the setSelection calls in loadSettings. Any selection event after that marks
		// the screen dirty.
		shakeWarningSpinner.post(new Runnable() {			
			public void run() {
				shakeWarningSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {					
					public void onNothingSelected(AdapterView<?> arg0) {
					}					
					public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						isDirty = true;
						invalidateOptionsMenu();
					}
				});
			}
		});
		
		mandownWarningSpinner.post(new Runnable() {			
			public void run() {
				mandownWarningSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {					
					public void onNothingSelected(AdapterView<?> arg0) {
					}					
					public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						isDirty = true;
						invalidateOptionsMenu();
					}
				});
			}
		});

		shakeAcceleration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			public void onStopTrackingTouch(SeekBar arg0) {
			}			
			public void onStartTrackingTouch(SeekBar arg0) {
			}			
			// The fromUser flag separates drags from setProgress calls made by loading or
			// calibration. Only drags set isDirty, but the menu is rebuilt either way.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateShakeAccelerationValue(progress, false);
				if (fromUser) { isDirty = true; }
				invalidateOptionsMenu();
			}
		});
		
		shakeDurationSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			public void onStopTrackingTouch(SeekBar arg0) {
			}			
			public void onStartTrackingTouch(SeekBar arg0) {
			}			
			public void onProgressChanged(SeekBar seekBar,  int progress, boolean fromUser) {
				updateShakeDurationValue(progress, false);
				if (fromUser) { isDirty = true; }
				invalidateOptionsMenu();
			}
		});

		shakeWarningDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			public void onStopTrackingTouch(SeekBar arg0) {
			}			
			public void onStartTrackingTouch(SeekBar arg0) {
			}			
			public void onProgressChanged(SeekBar seekBar,  int progress, boolean fromUser) {
				updateShakeWarningDurationValue(progress, false);
				if (fromUser) { isDirty = true; }
				invalidateOptionsMenu();
			}
		});
		
		mandownAcceleration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			public void onStopTrackingTouch(SeekBar arg0) {
			}			
			public void onStartTrackingTouch(SeekBar arg0) {
			}			
			public void onProgressChanged(SeekBar seekBar,  int progress, boolean fromUser) {
				updateMandownAccelerationValue(progress, false);
				if (fromUser) { isDirty = true; }
				invalidateOptionsMenu();
			}
		});

		mandownDurationSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			public void onStopTrackingTouch(SeekBar arg0) {
			}			
			public void onStartTrackingTouch(SeekBar arg0) {
			}			
			public void onProgressChanged(SeekBar seekBar,  int progress, boolean fromUser) {
				updateMandownDurationValue(progress, false);
				if (fromUser) { isDirty = true; }
				invalidateOptionsMenu();
			}
		});

		mandownWarningDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			public void onStopTrackingTouch(SeekBar arg0) {
			}			
			public void onStartTrackingTouch(SeekBar arg0) {
			}			
			public void onProgressChanged(SeekBar seekBar,  int progress, boolean fromUser) {
				updateMandownWarningDurationValue(progress, false);
				if (fromUser) { isDirty = true; }
				invalidateOptionsMenu();
			}
		});
		// Set after all eight listeners are attached, so reloading on reconnect only refreshes
		// values. Programmatic setProgress calls then reach the seek-bar listeners with fromUser
		// false and leave isDirty unchanged.
		listenersSet = true;
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);  // Always call the superclass so it can save the view hierarchy state
    }


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (serviceRef != null) {
		}
		// Undoes the bindService call made in onCreate.
		unbindService(mConnection);
	};

	@Override
	public void onBackPressed() {
		// With no unsaved changes Back behaves normally. Otherwise a two-option dialog is shown
		// instead.
		if (!isDirty) {
			super.onBackPressed();
		} else {
			IOptionSelectionListener listener = new IOptionSelectionListener() {				
				public void optionSelected(int idx) {
					// Index 0 is "Update": saveSettings stores the values and finishes. Index 1 is
					// "Close": the screen finishes and the changes are dropped. If the dialog
					// cannot be shown, the screen also closes without saving.
					switch (idx) {
					case 0:
						saveSettings();
						break;
					case 1:
						finish();
					}
				}				
				public void dialogFailed() {
					finish();
				}
			};		
			getUserSelection("Update Motion Settings?", new String[]{"Update","Close"}, 1, listener);
		}
	}

	private void bindToService() {
		Intent intent = new Intent(this, AlertClientService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch on every invalidateOptionsMenu. Before the service is
		// bound it is left empty apart from whatever the superclass adds.
		menu.clear();
		if (serviceRef != null) {
			// "Update" appears only once something is dirty; "Close" is always offered while the
			// service is bound.
			if (isDirty) {
				menu.add("Update").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {				
					public boolean onMenuItemClick(MenuItem arg0) {
						saveSettings();
						return true;
					}
				});
			}
			menu.add("Close").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {				
				public boolean onMenuItemClick(MenuItem arg0) {
					finish();
					return true;
				}
			});
		}		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Calibration zeroes the slider and then raises it from accelerometer readings while the
	 * Finish dialog is open. The listener is removed and calibrating mode is cleared when Finish
	 * is chosen or when the dialog fails.
	 */
	private void calibrateShake() {
		// Calibration marks the screen dirty up front because the slider updates it makes arrive
		// with fromUser false and would not set the flag themselves.
		if (serviceRef != null) {
			isDirty = true;
			invalidateOptionsMenu();
			final ISensorListener sensorListener = new ISensorListener() {
				long startTime = System.currentTimeMillis();
				int readingCount;
				float average;
				public boolean accelerometerChanged(float[] values) {
					// Readings from the first second after the listener is created are ignored.
					// Returning true keeps the listener registered.
					if (GeneralUtils.getMillisecondsElapsed(startTime) < 1000) {
						return true;
					}
					// The reading is the largest absolute axis component. For example, values
					// (-3.2, 1.0, 9.8) give 9.8.
					float reading = 0.0f;
					for (float value:values) {
						if (value < 0.0f) { value *= -1.0f; };
						if (value > reading) {
							reading = value;
						}
					}
					// Only readings above 2.5 count toward calibration; smaller movements are
					// dropped.
					if (reading > 2.5) {
						// Update Shake alert acceleration
						int value = shakeAcceleration.getProgress();
						// Incremental running mean of the counted readings. The mean is updated
						// before the comparison, so the first counted reading equals it and never
						// moves the slider. With readings 4.0 then 6.0, the mean becomes 4.0, then
						// 5.0, and 6.0 > 5.0 sets the slider to 6.0 (progress 50). The slider
						// takes the latest above-mean reading, which can be lower than an earlier
						// one.
						average += (reading - average) / ++readingCount;
						if (reading > average) {
							updateShakeAccelerationValue(reading);
						}
					}
					return true;
				}
			};
			// The slider starts at its minimum, so calibration builds the threshold up from 1.0
			// m/s.
			shakeAcceleration.setProgress(0);
			final ISensorProvider sensorProvider = serviceRef.getAndroidClientHelper().getSensorProvider();
			sensorProvider.addSensorListener(sensorListener);
			sensorProvider.setCalibrating(true);
			sensorProvider.startAccelerometer();
			IOptionSelectionListener listener = new IOptionSelectionListener() {				
				public void optionSelected(int idx) {
					sensorProvider.removeSensorListener(sensorListener);
					sensorProvider.setCalibrating(false);
				}				
				public void dialogFailed() {
					sensorProvider.removeSensorListener(sensorListener);
					sensorProvider.setCalibrating(false);
				}
			};		
			// The dialog's single Finish option only detaches the listener; the slider keeps its
			// last calibrated position until the user saves.
			getUserSelection("Shake the handset for calibration", new String[]{"Finish"}, 1, listener);
		}
	}

	private void calibrateMandown() {
		if (serviceRef != null) {
			isDirty = true;
			invalidateOptionsMenu();
			final ISensorListener sensorListener = new ISensorListener() {
				long startTime = System.currentTimeMillis();
				public boolean accelerometerChanged(float[] values) {
					// Man-down calibration waits two seconds before it accepts readings.
					if (GeneralUtils.getMillisecondsElapsed(startTime) < 2000) {
						return true;
					}
					float reading = 0.0f;
					for (float value:values) {
						if (value < 0.0f) { value *= -1.0f; };
						if (value > reading) {
							reading = value;
						}
					}
					
					// The threshold is the slider's current value (0.1 + progress/10), so the
					// slider only ever rises and ends at the largest reading seen. For example, at
					// progress 15 (1.6 m/s), a reading of 2.0 moves it to round(1.9*10) = 19.
					if (reading > (0.1f + mandownAcceleration.getProgress() / 10.0f)) {
						// Update Mandown alert acceleration
						updateMandownAccelerationValue(reading);
					}
					return true;
				}
			};
			// Reset to 0.1 m/s so the running maximum starts from the bottom of the range.
			mandownAcceleration.setProgress(0);
			final ISensorProvider sensorProvider = serviceRef.getAndroidClientHelper().getSensorProvider();
			sensorProvider.addSensorListener(sensorListener);
			sensorProvider.setCalibrating(true);
			sensorProvider.startAccelerometer();
			IOptionSelectionListener listener = new IOptionSelectionListener() {				
				// Both dialog outcomes detach the listener and clear calibrating mode, so sensor
				// events stop reaching this screen however the dialog ends.
				public void optionSelected(int idx) {
					sensorProvider.removeSensorListener(sensorListener);
					sensorProvider.setCalibrating(false);
				}				
				public void dialogFailed() {
					sensorProvider.removeSensorListener(sensorListener);
					sensorProvider.setCalibrating(false);
				}
			};		
			getUserSelection("Position the handset for mandown calibration", new String[]{"Finish"}, 1, listener);
		}
	}

	/**
	 * Clamps a physical value to [minimum, maxAcceleration] and turns it into slider steps; e.g.
	 * 3.47 m/s becomes round(2.47*10) = 25. The value is rounded to the nearest step.
	 */
	private void updateShakeAccelerationValue(float value) {
		if (value > maxAcceleration) {
			value = maxAcceleration;
		} else if (value < minAccelerationShake) {
			value = minAccelerationShake;
		}
		int level = Math.round((value - minAccelerationShake) * 10.0f);
		updateShakeAccelerationValue(level, true);
	}

	int shakeAccelSteps;
	/**
	 * Shows progress as min + progress/10 and, when updateProgress is true, moves the slider.
	 * Listener callbacks pass false because the slider is already at that position. The float
	 * overload passes true, clamped to shakeAccelSteps.
	 */
	private void updateShakeAccelerationValue(int progress, boolean updateProgress) {
		float value  = minAccelerationShake + (float)progress / 10f;
		if (progress < 0) {
			progress = 0;
		} else if (progress > shakeAccelSteps) {
			progress = shakeAccelSteps;
		}	
		if (updateProgress) {
			shakeAcceleration.setProgress(progress);
		}
		shakeAccelerationValue.setText(String.format("%.1f m/s",value));
	}

	/**
	 * Turns a period in seconds into slider steps after clamping it to 1 to 10. For example, 3.5 s
	 * gives round(2.5*10) = 25.
	 */
	private void updateShakeDurationValue(float value) {
		if (value > maxShakeDuration) {
			value = maxShakeDuration;
		} else if (value < minDurationShake) {
			value = minDurationShake;
		}
		int level = Math.round((value - minDurationShake) * 10.0f);
		updateShakeDurationValue(level, true);
	}

	int shakeDurationSteps;
	/**
	 * Shows the shake period as seconds with one decimal. Clamping uses shakeDurationSteps, which
	 * is 90 after a load.
	 */
	private void updateShakeDurationValue(int progress, boolean updateProgress) {
		float value  = minDurationShake + (float)progress / 10f;
		if (progress < 0) {
			progress = 0;
		} else if (progress > shakeDurationSteps) {
			progress = shakeDurationSteps;
		}	
		if (updateProgress) {
			shakeDurationSeek.setProgress(progress);
		}
		shakeDurationValue.setText(String.format("%.1f secs",value));
	}

	/**
	 * Warning durations are whole seconds clamped to 0 to 120. Because the minimum is 0, the
	 * slider level equals the seconds.
	 */
	private void updateShakeWarningDurationValue(int value) {
		if (value > maxShakeWarningDuration) {
			value = maxShakeWarningDuration;
		} else if (value < minWarningDurationShake) {
			value = minWarningDurationShake;
		}
		int level = value - minWarningDurationShake;
		updateShakeWarningDurationValue(level, true);
	}

	int shakeWarningDurationSteps;
	private void updateShakeWarningDurationValue(int progress, boolean updateProgress) {
		int value  = minWarningDurationShake + progress;
		if (progress < 0) {
			progress = 0;
		} else if (progress > shakeWarningDurationSteps) {
			progress = shakeWarningDurationSteps;
		}	
		if (updateProgress) {
			shakeWarningDuration.setProgress(progress);
		}
		// The label is formatted by GeneralUtils.getHHMMSS from the whole seconds value rather
		// than shown as a bare number.
		shakeWarningDurationValue.setText(GeneralUtils.getHHMMSS(value, true));
	}
	
	/**
	 * Same mapping as the shake version with a 0.1 m/s floor. For example, 2.0 m/s gives
	 * round(1.9*10) = 19, and anything above maxAcceleration pins to the top of the slider.
	 */
	private void updateMandownAccelerationValue(float value) {
		if (value > maxAcceleration) {
			value = maxAcceleration;
		} else if (value < minAccelerationMandown) {
			value = minAccelerationMandown;
		}
		int level = Math.round((value - minAccelerationMandown) * 10.0f);
		updateMandownAccelerationValue(level, true);
	}

	int mandownAccelSteps;
	private void updateMandownAccelerationValue(int progress, boolean updateProgress) {
		float value  = minAccelerationMandown + (float)progress / 10f;
		if (progress < 0) {
			progress = 0;
		} else if (progress > mandownAccelSteps) {
			progress = mandownAccelSteps;
		}	
		if (updateProgress) {
			mandownAcceleration.setProgress(progress);
		}
		mandownAccelerationValue.setText(String.format("%.1f m/s",value));
	}

	private void updateMandownDurationValue(float value) {
		if (value > maxMandownDuration) {
			value = maxMandownDuration;
		} else if (value < minDurationMandown) {
			value = minDurationMandown;
		}
		// Man-down periods clamp to 1 to 120 s. For example, 5.0 s gives progress round(4.0*10) =
		// 40.
		int level = Math.round((value - minDurationMandown) * 10.0f);
		updateMandownDurationValue(level, true);
	}

	int mandownDurationSteps;
	private void updateMandownDurationValue(int progress, boolean updateProgress) {
		float value  = minDurationMandown + (float)progress / 10f;
		if (progress < 0) {
			progress = 0;
		} else if (progress > mandownDurationSteps) {
			progress = mandownDurationSteps;
		}	
		if (updateProgress) {
			mandownDurationSeek.setProgress(progress);
		}
		// The label casts the tenth-second value to int, so progress 45 (5.5 s) is shown as 5
		// seconds while 5.5 s is what gets saved.
		mandownDurationValue.setText(GeneralUtils.getHHMMSS((int)value, true));
	}

	private void updateMandownWarningDurationValue(int value) {
		if (value > maxMandownWarningDuration) {
			value = maxMandownWarningDuration;
		} else if (value < minWarningDurationMandown) {
			value = minWarningDurationMandown;
		}
		int level = value - minWarningDurationMandown;
		updateMandownWarningDurationValue(level, true);
	}

	int mandownWarningDurationSteps;
	private void updateMandownWarningDurationValue(int progress, boolean updateProgress) {
		int value  = minWarningDurationMandown + progress;
		if (progress < 0) {
			progress = 0;
		} else if (progress > mandownWarningDurationSteps) {
			progress = mandownWarningDurationSteps;
		}	
		if (updateProgress) {
			mandownWarningDuration.setProgress(progress);
		}
		mandownWarningDurationValue.setText(GeneralUtils.getHHMMSS(value, true));
	}

	/**
	 * Reads each widget back with the same mappings used for display and writes the values to the
	 * user settings. Periods are stored in milliseconds; for example, shake progress 25 gives 3.5
	 * s, stored as 3500.
	 */
	private void saveSettings(Settings settings) {
		// Update Shake alert acceleration
		float value = minAccelerationShake + (float)shakeAcceleration.getProgress() / 10f;
		settings.userInfo.setAccelerationShakeAlert(value);

		// Update Shake period
		value = minDurationShake + (float)shakeDurationSeek.getProgress() / 10f;
		settings.userInfo.setAccelerationPeriodShakeAlert((int)(1000.0f * value));

		// Update Shake warning selection
		int idx = shakeWarningSpinner.getSelectedItemPosition();
		// The spinner position is stored as is; loadSettings checks it against the item count when
		// reading it back.
		settings.userInfo.setShakeWarningNotification(idx);

		// Update Shake warning duration
		int duration = minWarningDurationShake + shakeWarningDuration.getProgress();
		settings.userInfo.setShakeWarningPeriod(duration);

		// Update Mandown alert acceleration
		value = minAccelerationMandown + (float)mandownAcceleration.getProgress() / 10f;
		settings.userInfo.setAccelerationMandownAlert(value);

		// Update Mandown period
		value = minDurationMandown + (float)mandownDurationSeek.getProgress() / 10f;
		settings.userInfo.setAccelerationPeriodMandownAlert((int)(1000.0f * value));

		// Update Mandown warning selection
		idx = mandownWarningSpinner.getSelectedItemPosition();
		settings.userInfo.setMandownWarningNotification(idx);

		// Update Mandown warning duration
		duration = minWarningDurationMandown  + mandownWarningDuration.getProgress();
		settings.userInfo.setMandownWarningPeriod(duration);
		
		// Values are persisted before the screen closes. The toast uses the application context,
		// which outlives this activity after finish.
		settings.userInfo.save();
		finish();
		Toast errMsg = Toast.makeText(getApplicationContext(), "Motion Settings Updated", Toast.LENGTH_LONG);
		errMsg.show();
	}

	/**
	 * All widget setup is wrapped in runOnUiThread. Order matters: maxAcceleration is read first,
	 * then each slider's step count and setMax are set before its value, because the update
	 * methods clamp against those step fields.
	 */
	private void loadSettings(final Settings settings, final ISensorProvider sensorProvider) {
		if (settings != null) {
			runOnUiThread(new Runnable() {				
				public void run() {
					maxAcceleration = sensorProvider.getAccelerometerRange();
					// Each alert's controls are enabled or disabled as a group by that alert's
					// user-configure flag.
					shakeAcceleration.setEnabled(settings.userInfo.getUserConfigureShakeAlert());
					shakeDurationSeek.setEnabled(settings.userInfo.getUserConfigureShakeAlert());
					shakeWarningSpinner.setEnabled(settings.userInfo.getUserConfigureShakeAlert());
					shakeWarningDuration.setEnabled(settings.userInfo.getUserConfigureShakeAlert());
					
					mandownAcceleration.setEnabled(settings.userInfo.getUserConfigureMandownAlert());
					mandownDurationSeek.setEnabled(settings.userInfo.getUserConfigureMandownAlert());
					mandownWarningSpinner.setEnabled(settings.userInfo.getUserConfigureMandownAlert());
					mandownWarningDuration.setEnabled(settings.userInfo.getUserConfigureMandownAlert());
					
					// For example, a sensor range of 16.0 gives (16.0 - 1.0)*10 = 150 steps, and
					// the max label shows 16.0.
					shakeAccelSteps = (int)((maxAcceleration - minAccelerationShake) * 10.0f);
					shakeAcceleration.setMax(shakeAccelSteps);
					shakeAccelerationMin.setText(String.format("%.1f",minAccelerationShake));
					shakeAccelerationMax.setText(String.format("%.1f",maxAcceleration));
					// A stored threshold above the sensor range is clamped to maxAcceleration. For
					// example, 25.0 with a range of 16.0 puts the slider at 150.
					updateShakeAccelerationValue(settings.userInfo.getAccelerationShakeAlert()); 
					
					shakeDurationSteps = (int)((maxShakeDuration - minDurationShake) * 10.0f);
					shakeDurationSeek.setMax(shakeDurationSteps);
					shakeDurationMin.setText(String.format("%.1f",minDurationShake));
					shakeDurationMax.setText(String.format("%.1f",maxShakeDuration));
					// Stored periods are in milliseconds and are converted to seconds for the
					// slider. For example, 2000 ms becomes 2.0 s, which is progress 10.
					updateShakeDurationValue(settings.userInfo.getAccelerationPeriodShakeAlert()/1000.0f);
					
					int shakeDuration = settings.userInfo.getShakeWarningNotification();
					// A stored index that is negative or past the spinner's last item falls back
					// to the first item.
					if (shakeDuration < 0  || shakeDuration >= shakeWarningSpinner.getCount()) {
						shakeDuration = 0;
					}
					shakeWarningSpinner.setSelection(shakeDuration);

					shakeWarningDurationSteps = maxShakeWarningDuration - minWarningDurationShake;
					shakeWarningDuration.setMax(shakeWarningDurationSteps);
					shakeWarningDurationMin.setText(String.format("%d",minWarningDurationShake));
					shakeWarningDurationMax.setText(String.format("%d",maxShakeWarningDuration));
					updateShakeWarningDurationValue(settings.userInfo.getShakeWarningPeriod());

					mandownAccelSteps = (int)((maxAcceleration - minAccelerationMandown) * 10.0f);
					mandownAcceleration.setMax(mandownAccelSteps);
					mandownAccelerationMin.setText(String.format("%.1f",minAccelerationMandown));
					mandownAccelerationMax.setText(String.format("%.1f",maxAcceleration));
					updateMandownAccelerationValue(settings.userInfo.getAccelerationMandownAlert()); 
					
					// Man-down periods span (120 - 1)*10 = 1190 steps. Its min and max labels are
					// shown as whole seconds, unlike the shake period's one decimal place.
					mandownDurationSteps = (int)((maxMandownDuration - minDurationMandown) * 10.0f);
					mandownDurationSeek.setMax(mandownDurationSteps);
					mandownDurationMin.setText(String.format("%d",(int)minDurationMandown));
					mandownDurationMax.setText(String.format("%d",(int)maxMandownDuration));
					updateMandownDurationValue(settings.userInfo.getAccelerationPeriodMandownAlert()/1000.0f);
					
					int mandownDuration = settings.userInfo.getMandownWarningNotification();
					if (mandownDuration < 0  || mandownDuration >= mandownWarningSpinner.getCount()) {
						mandownDuration = 0;
					}
					mandownWarningSpinner.setSelection(mandownDuration);

					mandownWarningDurationSteps = maxMandownWarningDuration - minWarningDurationMandown;
					mandownWarningDuration.setMax(mandownWarningDurationSteps);
					mandownWarningDurationMin.setText(String.format("%d",minWarningDurationMandown));
					mandownWarningDurationMax.setText(String.format("%d",maxMandownWarningDuration));
					updateMandownWarningDurationValue(settings.userInfo.getMandownWarningPeriod()); 
					
					// Listeners are attached only after every widget holds its loaded value, so
					// the first load cannot mark the screen dirty.
					if (!listenersSet) {
						setListeners();
					}
				}
			});
		}
	}

	private void saveSettings() {
		if (serviceRef != null) {
			// With no bound service the call does nothing, and the screen stays open with its
			// changes.
			saveSettings(serviceRef.getAndroidClientHelper().getSettings());
		}
	}
	
	private void loadSettings() {
		if (serviceRef != null) {			
			// Settings and the sensor provider both come from the service's client helper; the
			// sensor provider is needed for the accelerometer range.
			loadSettings(serviceRef.getAndroidClientHelper().getSettings(), serviceRef.getAndroidClientHelper().getSensorProvider());
		}
	}
	
	/**
	 * dismissAllowingStateLoss lets the dialog close even after the activity's state has been
	 * saved. Nothing happens if no dialog has been created or it is not being shown as a dialog.
	 */
	public void closeUserSelection() {
    	if (dialogUserOption != null) {
    		if (dialogUserOption.getShowsDialog()) {
        		dialogUserOption.dismissAllowingStateLoss();
    		}
    	}
	}
	
	/**
	 * The fragment is built and initialised on the calling thread, but showing it is posted to the
	 * UI thread. Each call replaces dialogUserOption, so closeUserSelection only reaches the most
	 * recent dialog.
	 */
	public void getUserSelection(String prompt, String[] options, int modality, final IOptionSelectionListener choiceListener) {
		dialogUserOption = new UserSelectionFragment();
		dialogUserOption.initialise(prompt, options, modality, choiceListener);
        runOnUiThread(new Runnable() {	        	
			public void run() {
	        	try	{
	            	dialogUserOption.show(getSupportFragmentManager(),"tag");
	        	} catch (Throwable ex) {
	        		ex.printStackTrace();
	        		choiceListener.dialogFailed();
	        	} 
			}
        });
	}

    @Override
    protected void onResume() {
    	super.onResume();
    }	
}
