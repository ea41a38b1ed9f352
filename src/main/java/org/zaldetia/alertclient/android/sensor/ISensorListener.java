/*
 * Callback for each filtered accelerometer sample; returning true stops the provider's own alert
 * checks.
 */
package org.zaldetia.alertclient.android.sensor;

public interface ISensorListener {
	boolean accelerometerChanged(float[] accelerometerValues);
}
