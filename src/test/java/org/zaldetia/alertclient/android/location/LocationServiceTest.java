package org.zaldetia.alertclient.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldetia.alertclient.AlertClientHost;
import org.zaldetia.alertclient.IAndroidListener;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.location.behaviour.AndroidCriteriaBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.AndroidIntervalBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.AndroidLocationBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.AndroidModeBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.AndroidReportBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.AndroidResetBehaviour;
import org.zaldetia.alertclient.android.location.exception.CriteriaException;
import org.zaldetia.alertclient.android.location.exception.LocationPermissionException;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.persistence.AndroidPersistence;

/**
 * Drives the location service with the behaviours wired as AndroidClientHelper wires them, and
 * Robolectric's location manager standing in for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest
{
	private Application context;
	private LocationManager locationManager;
	private Settings settings;
	private IClientListener listener;
	private LocationService service;
	private AndroidCriteriaBehaviour criteriaBehaviour;
	/**
	 * Filled from the listener proxy, which the service may call off the test thread, while the
	 * test polls.
	 */
	private final List<Object[]> updates = Collections.synchronizedList(new ArrayList<Object[]>());
	private final List<Integer> failedModes = Collections.synchronizedList(new ArrayList<Integer>());

	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		settings = new Settings(new AndroidPersistence(context));
		settings.appInfo.setServerCheckPassed(true);

		// stands in for AndroidClientHelper, which is both listeners
		listener = (IClientListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { IClientListener.class, IAndroidListener.class }, (proxy, method, args) ->
				{
					switch (method.getName())
					{
						case "context":
						case "getAndroidContext":
							return context;
						case "getSettings":
							return settings;
						case "getMainLooper":
							return Looper.getMainLooper();
						case "locationUpdated":
							updates.add(args);
							return null;
						case "locationProviderInitialisationFailed":
							failedModes.add((Integer) args[0]);
							return null;
						// Object methods reach the handler as well; identity answers suit a proxy,
						// and a null for hashCode's int would fail on unboxing.
						case "equals":
							return proxy == args[0];
						case "hashCode":
							return System.identityHashCode(proxy);
					}
					// Unlisted methods answer with the zero of their return type, since a null for
					// a primitive return throws.
					Class<?> type = method.getReturnType();
					if (type == boolean.class)
						return false;
					if (type == long.class)
						return 0L;
					if (type == int.class)
						return 0;
					return (type == double.class) ? 0.0 : null;
				});
		// Built only for the static state it sets up; the instance is not kept.
		new GeneralDeviceInfo(listener, context);

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Location and the GPS provider start on; the last test turns location off to get the NA
		// status.
		shadowOf(locationManager).setLocationEnabled(true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// as AndroidClientHelper.setLocationServiceBehaviours
		service = new LocationService(listener);
		AndroidReportBehaviour reportBehaviour = new AndroidReportBehaviour(listener);
		// The report behaviour hands its results back to the service.
		reportBehaviour.setLocationServiceListener(service);
		service.getBehaviours().setReportBehaviour(reportBehaviour);
		AndroidIntervalBehaviour intervalBehaviour = new AndroidIntervalBehaviour(listener);
		service.getBehaviours().setIntervalBehaviour(intervalBehaviour);
		AndroidModeBehaviour modeBehaviour = new AndroidModeBehaviour(listener);
		modeBehaviour.setIntervalBehaviour(intervalBehaviour);
		service.getBehaviours().setLocationModeBehaviour(modeBehaviour);
		criteriaBehaviour = new AndroidCriteriaBehaviour(listener);
		AndroidLocationBehaviour locationBehaviour = new AndroidLocationBehaviour(listener, (IAndroidListener) listener, criteriaBehaviour);
		// One behaviour serves modes 0 and 4; the criteria it gets differ by mode, fine for 0 and
		// coarse for 4.
		service.getBehaviours().addLocationBehaviour(0, locationBehaviour);
		service.getBehaviours().addLocationBehaviour(4, locationBehaviour);
		AndroidResetBehaviour resetBehaviour = new AndroidResetBehaviour(listener);
		// The reset behaviour acts on this same GPS behaviour instance.
		resetBehaviour.addGpsLocationBehaviour(locationBehaviour);
		service.getBehaviours().setResetGPSBehaviour(resetBehaviour);

		// granted only now: with it granted the behaviour's constructor adds a GpsStatus listener,
		// which Robolectric refuses above SDK 30
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void tearDown() throws Exception
	{
		// Stops the worker, then waits up to 10 s for the thread named "Location Service" to end
		// so it does not run into the next test.
		service.finalise();
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if ("Location Service".equals(thread.getName()))
				thread.join(10000);
		}
	}

	/**
	 * Waits for the worker to listen for GPS, then hands it a fix with the satellite extras a
	 * device adds (the account's default satellite thresholds apply).
	 */
	private void deliverGpsFix(double latitude, double longitude) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		// The worker registers for GPS on its own thread; a fix sent before that reaches no
		// listener.
		while (shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
		{
			if (System.currentTimeMillis() > end)
				fail("the service never asked for GPS updates");
			Thread.sleep(10);
		}
		AlertClientHost.gpsFix(latitude, longitude, 8);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Returns the first locationUpdated call as {location, check}. */
	private Object[] awaitUpdate() throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (updates.isEmpty())
		{
			if (System.currentTimeMillis() > end)
				fail("locationUpdated never called");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Only the first call is returned; later calls stay in the list unchecked.
		return updates.get(0);
	}

	@Test
	public void periodicUpdatesReportTheFirstGpsFixAsFirstReport() throws Exception
	{
		service.startUpdates();
		deliverGpsFix(51.5007, -0.1246);

		Object[] update = awaitUpdate();
		LocationInf location = (LocationInf) update[0];
		LocationCheckInf check = (LocationCheckInf) update[1];
		// Reason 3 is the first report the test name refers to; the push request below carries its
		// own reason instead.
		assertEquals(3, location.m_iReportReason);
		assertEquals(51.5007, location.getLatitude(), 1e-6);
		assertEquals(-0.1246, location.getLongitude(), 1e-6);
		assertTrue(location.isValidLocation());
		assertEquals(LocationMode.LOCATION_MODE_GPS, location.getLocationMode());
		assertEquals(LocationCheckInf.LOCATION_SERVICE_OK, check.m_iLocationServiceStatus);
		// kept for later pushes and status messages, and as the base of the next report decision
		assertEquals(51.5007, service.getLastValidLocation().getLatitude(), 1e-6);
		assertEquals(51.5007, service.getLastReportedLocation().getLatitude(), 1e-6);
	}

	@Test
	public void aPushRequestReportsItsOwnReasonWithPeriodicUpdatesOff() throws Exception
	{
		// The argument is the report reason, which comes back unchanged as m_iReportReason.
		service.updateLocation(2);
		deliverGpsFix(53.4794, -2.2453);

		LocationInf location = (LocationInf) awaitUpdate()[0];
		assertEquals(2, location.m_iReportReason);
		assertEquals(53.4794, location.getLatitude(), 1e-6);
		// A single update request does not turn periodic updates on.
		assertTrue(!service.isPeriodicUpdatesEnabled());
	}

	@Test
	public void criteriaFollowTheModeAndNeedTheLocationPermission() throws Exception
	{
		assertEquals(Criteria.ACCURACY_FINE, ((Criteria) criteriaBehaviour.getCriteria(0)).getAccuracy());
		// Mode 1 has criteria even though no location behaviour is added for it here.
		assertEquals(Criteria.ACCURACY_FINE, ((Criteria) criteriaBehaviour.getCriteria(1)).getAccuracy());
		assertEquals(Criteria.ACCURACY_COARSE, ((Criteria) criteriaBehaviour.getCriteria(4)).getAccuracy());
		// kept per mode, so the location behaviour does not set its provider up again each fix
		assertSame(criteriaBehaviour.getCriteria(0), criteriaBehaviour.getCriteria(0));
		assertNotSame(criteriaBehaviour.getCriteria(0), criteriaBehaviour.getCriteria(1));
		// Every other mode, a negative one included, has no criteria and must throw.
		for (int mode : new int[] { 2, 3, 5, 6, -1 })
		{
			try
			{
				criteriaBehaviour.getCriteria(mode);
				fail("criteria for mode " + mode);
			}
			catch (CriteriaException e)
			{
			}
		}

		// Denied after construction; getCriteria checks the permission on each call.
		shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		try
		{
			criteriaBehaviour.getCriteria(0);
			fail("criteria without the location permission");
		}
		catch (LocationPermissionException e)
		{
		}

		// through the service: no fix, and the status says why
		service.updateLocation(2);
		Object[] update = awaitUpdate();
		assertNull(update[0]);
		assertEquals(LocationCheckInf.LOCATION_SERVICE_DENIED, ((LocationCheckInf) update[1]).m_iLocationServiceStatus);
		// A denied permission gives DENIED and is not counted as a provider initialisation
		// failure.
		assertTrue(failedModes.isEmpty());
	}

	@Test
	public void noEnabledProviderIsReportedAsAnInitialisationFailure() throws Exception
	{
		// With location off no provider is enabled, so the GPS mode fails to initialise and the
		// status is NA.
		shadowOf(locationManager).setLocationEnabled(false);
		service.updateLocation(2);

		Object[] update = awaitUpdate();
		assertNull(update[0]);
		assertEquals(LocationCheckInf.LOCATION_SERVICE_NA, ((LocationCheckInf) update[1]).m_iLocationServiceStatus);
		assertEquals(Collections.singletonList(LocationMode.LOCATION_MODE_GPS), failedModes);
	}
}
