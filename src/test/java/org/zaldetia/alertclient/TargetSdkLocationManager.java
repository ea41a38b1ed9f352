package org.zaldetia.alertclient;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's location manager as a device gives it to an app that targets SDK 29: the GpsStatus
 * listener is still accepted (Robolectric refuses it on every SDK above 30, whatever the target).
 */
@Implements(LocationManager.class)
public class TargetSdkLocationManager extends ShadowLocationManager
{
	/**
	 * Returns true without calling the shadow's own method, so the listener is accepted but never
	 * registered or called back.
	 */
	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener)
	{
		return true;
	}
}
