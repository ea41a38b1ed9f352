/*
 * Wraps an optional sensor provider so the client can start and stop the accelerometer and ask
 * whether it is calibrating. The constructor builds the listener first, and setSensorProvider
 * later registers that same listener with whatever provider it is given. Start, stop and the
 * calibration query report false while no provider has been set; shake and man-down support both
 * reduce to accelerometer support.
 */
package org.zaldetia.alertclient.android.alert;

import java.util.Vector;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.sensor.ISensorListener;
import org.zaldetia.alertclient.android.sensor.ISensorProvider;

public class SensorAlertHelper {
	private ISensorProvider sensorProvider;
	private ISensorListener sensorListener;
	private Settings settings;
	private IClientListener m_ITrackaPhoneACPListener;
	private boolean m_bInRedCallMode;
	private boolean m_bAlertReported;
	private int m_iLastRedCall;
	private boolean m_bCallInitiated;
	private boolean m_bCallEndedByUser;
	private String m_sCallEndedPhoneNo;
	private String m_sCallEndedFailReason;
	private boolean m_bTimerEndModeDialogOpen;
	private Thread m_tTimerInitialCall;
	private Thread m_tTimerEndModeDialog;
	private Thread m_tTimerCallInitiation;
	private Vector m_vRedCalls;
	private long m_lRedCallModeStartTime;
	private IRedCallListener m_IRedCallListener;
	
	/**
	 * Constructor
	 */
	public SensorAlertHelper(IClientListener p_ITrackaPhoneACPListener) {
		m_ITrackaPhoneACPListener = p_ITrackaPhoneACPListener;
		settings = m_ITrackaPhoneACPListener.getSettings();
		// Must run here, before setSensorProvider can be called, so that a non-null listener is
		// what gets registered.
		initialiseSensorListener();
	}

	public void setSensorProvider(ISensorProvider p_ISensorProvider) {
		sensorProvider = p_ISensorProvider;
		// A null provider just replaces the field without registering anything; later start and
		// stop calls then return false.
		if (sensorProvider != null) {
			sensorProvider.addSensorListener(sensorListener);
		}
	}
	
	public boolean isShakeAlertSupported() {
		return sensorProvider.isAccelerometerSupported();
	}
	
	public boolean isMandownAlertSupported() {
		return sensorProvider.isAccelerometerSupported();
	}
	
	public boolean startMotionSensor() {
		return startAccelerometer();
	}
	
	public boolean isCalibrating() {
		if (sensorProvider == null) {
			return false;
		}
		return sensorProvider.isCalibrating();
	}
	
	public boolean stopMotionSensor() {
		return stopAccelerometer();
	}
	
	/**
	 * True means the start request was passed to the provider, not that readings are already
	 * arriving.
	 */
	private boolean startAccelerometer() {
		if (sensorProvider == null) {
			return false;
		}
		sensorProvider.startAccelerometer();
		return true;
	}
	
	private boolean stopAccelerometer() {
		if (sensorProvider == null) {
			return false;
		}
		sensorProvider.stopAccelerometer();
		return true;
	}

	/**
	 * Create the sensor listener; accelerometer changes are not handled.
	 */
	private void initialiseSensorListener() {
		sensorListener = new ISensorListener() {
			public boolean accelerometerChanged(float[] p_fValues) {
				return false;
			}
		};
	}
}
