/*
 * Watches the device accelerometer and raises two kinds of alert: a shake alert when hard movement
 * on the chosen axes keeps recurring for long enough, and a mandown alert when every axis stays
 * quiet for a set period. Each sensor event is filtered into lastSensorValues and passed to
 * subscribed listeners, and unless a listener claims it, it is checked for both conditions. A
 * triggered alert either goes straight to the alert helper or first opens a Send/Cancel dialog,
 * which a worker thread sends on its own once the warning period runs out. The timing fields are
 * shared between the sensor callback, the dialog callbacks and these worker threads.
 */
package org.zaldetia.alertclient.android.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import java.io.Serializable;
import java.util.Vector;

import org.zaldetia.alertclient.IAndroidListener;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.IOptionSelectionListener;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.screen.alert.IAlertHelper;

public class AndroidSensor implements ISensorProvider, Serializable {
	/** Unique ID used for serialization if required */
	private static final long serialVersionUID = 1L;
	/**
	 * Subscribers to filtered samples; every access locks on this vector, so add and remove cannot
	 * race the loop in updateSensorListeners.
	 */
	private Vector<ISensorListener> sensorListeners;
	private SENSOR_TYPE sensorType;
	private IAndroidListener androidListener;
	private IClientListener trackaPhoneACPListener;
	private Settings settings;
	/**
	 * Set when a new shake sequence begins; the alert fires once hard shakes have kept coming for
	 * the shake period measured from here.
	 */
	private long shakeStartTime = 0;
	/**
	 * Time of the latest hard shake in the current sequence; a gap longer than the reset period
	 * starts a new sequence.
	 */
	private long lastHardShakeTime = 0;
	/**
	 * Start of the current quiet spell; reset by resetMandownAlert whenever motion is seen.
	 */
	private long mandownStartTime = 0;
	/**
	 * Running low-pass estimate of gravity, used only with the plain accelerometer; starts at
	 * zero, so the first samples still carry most of gravity.
	 */
	float [] gravity = new float[3];
	/** Filtered values of the current sample, computed once per event in updateSensorListeners. */
	private float[] lastSensorValues = new float[3];
	private boolean shakeAlerted;
	private boolean mandownAlerted;
	/**
	 * Above zero while a shake warning dialog is running and -1 once it ends; it starts at 0,
	 * which also lets detection run.
	 */
	private long shakeWarningStartTime;
	private long mandownWarningStartTime;
	IAlertHelper alertHelper;

	private SensorEventListener accelerometerListener;
	private SensorManager sensorManager;
	private Sensor sensorAccelerometer;
	/**
	 * Null while the start-up check is pending, true once a sample arrives, false if none came
	 * before the timeout.
	 */
	private Boolean sensorCheckPassed;
	private boolean isCalibrating;
	float maxAccel;
	private boolean warningDialogFailedShake;
	private boolean warningDialogFailedMandown;

	/**
	 * The two sensor sources this class can use; the numbers match Android's Sensor type
	 * constants, and the label is shown as the sensor status.
	 */
	enum SENSOR_TYPE {

		LINEAR_ACCELERATION(10,"Linear Accelerometer"),
		ACCELEROMETER(1,"Accelerometer");

		int sensorType;
		String label;

		SENSOR_TYPE(int sensorType, String label) {
			this.sensorType = sensorType;
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	};

	
	public AndroidSensor(IAndroidListener androidListener, IClientListener trackaPhoneACPListener, IAlertHelper alertHelper) {
		super();
		this.androidListener = androidListener;
		this.trackaPhoneACPListener = trackaPhoneACPListener;
		this.alertHelper = alertHelper;
		settings = trackaPhoneACPListener.getSettings();
		sensorListeners = new Vector<ISensorListener>();
		initialiseSensorListeners();

		// Start hardware using android sensor framework
		sensorManager = (SensorManager)androidListener.getAndroidContext().getSystemService(Context.SENSOR_SERVICE);
		sensorType = SENSOR_TYPE.LINEAR_ACCELERATION;
		sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		if(sensorAccelerometer == null) {
			sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorType = SENSOR_TYPE.ACCELEROMETER;
		}
		// The start-up check runs on its own thread because it starts the sensor and then waits
		// for the first sample.
		if(sensorAccelerometer!=null) {
			new Thread(new Runnable() {
				public void run() {
					checkAccelerometer();
				}	
			},"Accelerometer Check").start();
		} else {
			trackaPhoneACPListener.updateSensorStatus("Not supported");
		}

		for(Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
			System.out.println("Sensor: " + sensor.getName());
		}

		// Starts the quiet-period timer now; because mandownWarningStartTime is still 0 rather
		// than -1, this also sets it to -1 and closes any open user selection.
		resetMandownAlert();
	}
	/**
	 * Registers a temporary listener that marks the check as passed on the first sample; since it
	 * returns true, shake and mandown checks are skipped for as long as it is subscribed.
	 */
	private void checkAccelerometer() {
		ISensorListener sensorListener = new ISensorListener() {
			public boolean accelerometerChanged(float[] accelerometerValues) {
				sensorCheckPassed = true;
				trackaPhoneACPListener.updateSensorStatus(sensorType.toString());
				return true;
			}
		};
		final ISensorProvider sensorProvider = trackaPhoneACPListener.getSensorProvider();
		sensorProvider.addSensorListener(sensorListener);
		sensorProvider.setCalibrating(true);
		startAccelerometer();

		final long sensorCheckStart = System.currentTimeMillis();
		new Thread(new Runnable() {
			public void run() {
				// Polls every 5 seconds until a sample arrives or 300 seconds go by, then
				// unsubscribes the probe listener and clears calibrating.
				while(sensorCheckPassed == null && GeneralUtils.getSecondsElapsed(sensorCheckStart) < 300) {
					GeneralUtils.sleep(5000);
				}
				sensorProvider.removeSensorListener(sensorListener);
				sensorProvider.setCalibrating(false);
				if(sensorCheckPassed == null) {
					// Once this is false, isAccelerometerSupported returns false, so
					// startAccelerometer and stopAccelerometer do nothing from then on.
					sensorCheckPassed = false;
					trackaPhoneACPListener.updateSensorStatus("Not responding");
				}

			}
		},"Accelerometer Check Delay").start();
	}
	private void startShakeAlertWarning() {
		appToFront();
		shakeWarningStartTime = System.currentTimeMillis();
		warningDialogFailedShake  = false;
		// Choosing any option sets the start time to -1, which ends the worker loop; only option 0
		// (Send) sends the shake alert.
		IOptionSelectionListener selectionListener = new IOptionSelectionListener() {
			/** Unique ID used for serialization if required */
			private static final long serialVersionUID = 1L;

			public void optionSelected(int option) {
				shakeWarningStartTime = -1;
				if(option == 0) {
					initiateAlert(4);
				}
			}

			@Override
			public void dialogFailed() {
				warningDialogFailedShake = true;
			}
		};
		trackaPhoneACPListener.getUserSelection("Shake Alert!\nSend now or cancel?", new String[] {"Send", "Cancel"}, 0, 1, selectionListener);
		new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				// Every 2 seconds this repeats the warning notification and reopens the dialog if
				// showing it failed. If the period runs out with no choice made, the alert is sent
				// and the dialog is closed.
				while(shakeWarningStartTime>0 && GeneralUtils.getSecondsElapsed(shakeWarningStartTime) < settings.userInfo.getShakeWarningPeriod()) {					
					trackaPhoneACPListener.notifyUser(settings.userInfo.getShakeWarningNotification(), false, 400);
					GeneralUtils.sleep(2000);
					if(warningDialogFailedShake) {
						warningDialogFailedShake = false;
						trackaPhoneACPListener.getUserSelection("Shake Alert!\nSend now or cancel?", new String[] {"Send", "Cancel"}, 0, 1, selectionListener);
					}
				}
				if(shakeWarningStartTime>0) {
					initiateAlert(4);					
					trackaPhoneACPListener.closeUserSelection();
				}
				shakeWarningStartTime = -1;
			}
		},"Shake Alert Warning").start();
	}
	private void startMandownAlertWarning() {
		appToFront();
		GeneralUtils.sleep(2000);
		mandownWarningStartTime = System.currentTimeMillis();
		warningDialogFailedMandown  = false;
		IOptionSelectionListener selectionListener = new IOptionSelectionListener() {
			/** Unique ID used for serialization if required */
			private static final long serialVersionUID = 1L;

			// Cancel resets the quiet timer, so a new mandown alert needs a full fresh quiet
			// period.
			public void optionSelected(int option) {
				mandownWarningStartTime = -1;
				if(option == 0) {
					initiateAlert(5);
				} else {
					resetMandownAlert(); // Prevent alert until condition reset
				}
			}

			@Override
			public void dialogFailed() {
				warningDialogFailedMandown = true;
			}
		};
		trackaPhoneACPListener.getUserSelection("Mandown Alert!\nSend now or cancel?", new String[] {"Send", "Cancel"}, 0, 1, selectionListener);
		new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				while(mandownWarningStartTime>0 && GeneralUtils.getSecondsElapsed(mandownWarningStartTime) < settings.userInfo.getMandownWarningPeriod()) {
					trackaPhoneACPListener.notifyUser(settings.userInfo.getMandownWarningNotification(), false, 400);
					GeneralUtils.sleep(2000);
					if(warningDialogFailedMandown) {
						warningDialogFailedMandown = false;
						trackaPhoneACPListener.getUserSelection("Mandown Alert!\nSend now or cancel?", new String[] {"Send", "Cancel"}, 0, 1, selectionListener);
					}
				}
				if(mandownWarningStartTime>0) {
					initiateAlert(5);					
					trackaPhoneACPListener.closeUserSelection();
				}
				mandownWarningStartTime = -1;
			}
		},"Mandown Alert Warning").start();
	}

	/**
	 * Reads only the axes named in the setting string, such as "xy"; other characters give 0, and
	 * a value of 0 never counts. It returns true at the first axis whose magnitude reaches the
	 * threshold: with threshold 15, axes "xy" and values (3, -16, 2), y gives -16 <= -15, so the
	 * result is true.
	 */
	private boolean isShakeAccelerationExceeded(float [] accelerometerValues) {
		float threshold = settings.userInfo.getAccelerationShakeAlert();
		float maxOfMin = 0;
		for(char axis: settings.userInfo.getAccelerationAxesShakeAlert().toCharArray()) {
			float accelValue = 0;
			switch(axis) {
			case 'x':
				accelValue = accelerometerValues[0];
				break;
			case 'y':
				accelValue = accelerometerValues[1];
				break;
			case 'z':
				accelValue = accelerometerValues[2];
				break;
			}
			if(accelValue != 0 && (accelValue <= -1*maxOfMin || accelValue >= maxOfMin) && accelValue < 0) {
				maxOfMin = -1*accelValue;
			} else if(accelValue != 0 && (accelValue <= -1*maxOfMin || accelValue >= maxOfMin)) {
				maxOfMin = accelValue;				
			}
			if(accelValue != 0 && (accelValue <= -1*threshold || accelValue >= threshold)) {
				return true;
			}
		}
		return false;
	}
	private boolean isMandownAccelerationExceeded(float [] accelerometerValues) {
		float threshold = settings.userInfo.getAccelerationMandownAlert();
		for(char axis: "xyz".toCharArray()) {
			float accelValue = 0;
			switch(axis) {
			case 'x':
				accelValue = accelerometerValues[0];
				break;
			case 'y':
				accelValue = accelerometerValues[1];
				break;
			case 'z':
				accelValue = accelerometerValues[2];
				break;
			}
			// True only when every axis stays within plus or minus the threshold. This means low
			// motion, not high motion.
			if(accelValue < -1*threshold || accelValue > threshold) return false;
		}
		return true;
	}

	/**
	 * No detection while a shake warning is running. Hard shakes must keep coming, each within the
	 * reset period of the one before, until the shake period has passed since the first. With
	 * reset 1000 ms and period 3000 ms, shakes at 0, 800, 1600, 2400 and 3200 ms alert at 3200,
	 * while a 1200 ms gap restarts the sequence.
	 */
	private void checkShakeAlert(SensorEvent event) {
		if(alertHelper.isShakeEnabled() ==false) return;
		if(shakeWarningStartTime>0) return;

		long period = settings.userInfo.getAccelerationPeriodShakeAlert();
		if(isShakeAccelerationExceeded(lastSensorValues)) {
			if(GeneralUtils.getMillisecondsElapsed(lastHardShakeTime) > settings.userInfo.getResetPeriodShakeAlert()) {
				Logger.info("Accelerometer: Restart shake");
				shakeStartTime = System.currentTimeMillis();
				lastHardShakeTime = System.currentTimeMillis();
				shakeAlerted = false;
			} else {
				// shakeAlerted blocks repeat alerts until a gap longer than the reset period
				// starts a new sequence.
				if(shakeAlerted == false) {
					if ( GeneralUtils.getMillisecondsElapsed(shakeStartTime) >= period) {
						Logger.info("Accelerometer: ALERT");
						alertTriggered(4);
					} else {
						Logger.info("Accelerometer: New shake");
						lastHardShakeTime = System.currentTimeMillis();
					}
				}
			}
		}
	}
	/**
	 * The alert fires once every axis has stayed within the threshold for the mandown period since
	 * mandownStartTime; a single sample outside it restarts the timer. When mandown is disabled
	 * the timer is kept reset, so enabling it never fires at once.
	 */
	private void checkMandownAlert(SensorEvent event) {
		if(alertHelper.isMandownEnabled() == false) {
			resetMandownAlert();
			return;
		}
		long period = settings.userInfo.getAccelerationPeriodMandownAlert();
		if(isMandownAccelerationExceeded(lastSensorValues)) {
			if(mandownAlerted == false && GeneralUtils.getMillisecondsElapsed(mandownStartTime) >= period) {
				alertTriggered(5);
			}
		} else {
			resetMandownAlert();
		}
	}
	
	/**
	 * Restarts the quiet timer, re-arms the alert, and closes a mandown warning that is still
	 * showing.
	 */
	private void resetMandownAlert() {
		mandownStartTime = System.currentTimeMillis();
		mandownAlerted = false;
		if(mandownWarningStartTime!=-1) {
			mandownWarningStartTime=-1;
			trackaPhoneACPListener.closeUserSelection();
		}
	}
	
	/**
	 * Id 4 is used for shake and 5 for mandown. A warning period above zero shows the Send/Cancel
	 * warning first; zero sends at once; any other id is ignored.
	 */
	private void alertTriggered(int alertId) {
		switch (alertId){
		case 4:
			shakeAlerted = true;
			if(settings.userInfo.getShakeWarningPeriod()>0) {
				startShakeAlertWarning();
				return;
			}
			break;
		case 5:
			mandownAlerted = true;
			if(settings.userInfo.getMandownWarningPeriod()>0) {
				startMandownAlertWarning();
				return;
			}
			break;
		default:
			return;
		}
		initiateAlert(alertId);
	}

	/**
	 * Raises the app at once, then after 2 seconds on a worker thread asks for screen 2.
	 */
	private void appToFront() {
		trackaPhoneACPListener.toFront();
		new Thread(new Runnable() {
			public void run() {
				GeneralUtils.sleep(2000);
				trackaPhoneACPListener.setScreen(2);
			}				
		},"App To Front").start();
	}
	private void initiateAlert(int alertId) {
		System.out.println("Accelerometer: ALERT");
		// Resetting first keeps mandown from firing again until a new quiet period has passed.
		if(alertId == 5) {
			resetMandownAlert(); // Prevent alert until condition reset
		}
		alertHelper.reportAlert(alertId);
		trackaPhoneACPListener.notifyUser(settings.accountInfo.getRedButtonAlertNotif(), true, 2500);
		if (settings.accountInfo.getRedButtonDisplayClient()){
			appToFront();
		}
	}
	/**
	 * Linear acceleration values pass through unchanged. Raw accelerometer values go through a
	 * low-pass filter with alpha 0.8 to track gravity, which is then subtracted: from zero, a z
	 * reading of 9.8 gives gravity 1.96 and output 7.84, and gravity nears 9.8 over later samples.
	 */
	private float[] getSensorValues(float[] values) {
		if (sensorType == SENSOR_TYPE.LINEAR_ACCELERATION) {
			return values;
		} else if (sensorType == SENSOR_TYPE.ACCELEROMETER) {
			final float alpha = 0.8f;
		    // Isolate the force of gravity with the low-pass filter.

			gravity[0] = alpha * gravity[0] + (1 - alpha) * values[0];
			gravity[1] = alpha * gravity[1] + (1 - alpha) * values[1];
			gravity[2] = alpha * gravity[2] + (1 - alpha) * values[2];

			// Remove the gravity contribution with the high-pass filter
			return (new float[] { values[0] - gravity[0], values[1] - gravity[1], values[2] - gravity[2]});
			
		}
		return values;
	}
	private void initialiseSensorListeners() {
		//----------------------------------------------
		// Listener for hardware accelerometer events
		//----------------------------------------------

		accelerometerListener = new SensorEventListener() {
			public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {}
			public void onSensorChanged(SensorEvent event) {
				// A listener returning true, such as the start-up probe, claims the sample, and
				// the alert checks are skipped.
				if(updateSensorListeners(event.values)) return;
				checkShakeAlert(event);
				checkMandownAlert(event);
				
			}
		};
		
		// Code to monitor when the screen is turned off to restart the accelerometer
		final BroadcastReceiver receiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
				Logger.trace("Received broadcast", "action",intent!=null ? intent.getAction() : "null");
				screenOffAccelerometerToggle();
		    }
		};
		androidListener.getAndroidContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}
	private void screenOffAccelerometerToggle() {
		// On a separate thread pause for 5 seconds and then switch off accelerometer and turn it back on again if required 
		new Thread(new Runnable() {
			public void run() {
				GeneralUtils.sleep(5000);
				stopAccelerometer();
				if(alertHelper.isMotionSensorRequired())
					startAccelerometer();
		}	
		},"Screen Off Accelerometer Toggle").start();
	}
	/**
	 * A listener already present is not added twice.
	 */
	public void addSensorListener(ISensorListener sensorListener) {
		synchronized(sensorListeners) {
			if(sensorListeners.contains(sensorListener)==false) {
				sensorListeners.add(sensorListener);
			}
		}
	}
	public void removeSensorListener(ISensorListener sensorListener) {
		synchronized(sensorListeners) {
			if(sensorListeners.contains(sensorListener)) {
				sensorListeners.remove(sensorListener);
			}
		}
	}
	/** Sends accelerometer data to registered listeners */
	public boolean updateSensorListeners(float[] accelerometerValues) {
		boolean response = false;
		float[] newValues = getSensorValues(accelerometerValues);
		lastSensorValues = newValues;
		synchronized(sensorListeners) {
			for(ISensorListener sensorListener : sensorListeners) {
				if(sensorListener.accelerometerChanged(newValues)) {
					response = true;
				}
			}
		}
		return response;
	}
	public boolean isAccelerometerSupported() {
		// A check still pending (null) counts as supported, so the sensor can be started during
		// the check itself.
		return (sensorAccelerometer!=null && (sensorCheckPassed == null || sensorCheckPassed == true));		
	}
	public boolean stopAccelerometer() {
		if(isAccelerometerSupported()==false) return false;
		sensorManager.unregisterListener(accelerometerListener,sensorAccelerometer);
		return true;
	}
	public boolean startAccelerometer() {
		if(isAccelerometerSupported()==false) return false;
		sensorManager.registerListener(accelerometerListener,sensorAccelerometer,SensorManager.SENSOR_DELAY_NORMAL);
		return true;
	}
	public float getAccelerometerRange() {
		return sensorAccelerometer!=null ? sensorAccelerometer.getMaximumRange() : 0f;
	}
	public boolean isCalibrating() {
		return isCalibrating;
	}
	public void setCalibrating(boolean isCalibrating) {
		this.isCalibrating = isCalibrating;
	}
}
