/*
 * Contract for an accelerometer source: listeners subscribe to filtered samples, the hardware is
 * started and stopped on demand, and a calibrating flag is held for callers.
 */
package org.zaldetia.alertclient.android.sensor;

public interface ISensorProvider {

	public void addSensorListener(ISensorListener sensorListener);
	public void removeSensorListener(ISensorListener sensorListener);
	public boolean isAccelerometerSupported();
	public boolean stopAccelerometer();
	public boolean startAccelerometer();
	public float getAccelerometerRange();
	public boolean isCalibrating();
	public void setCalibrating(boolean isCalibrating);
	
}
