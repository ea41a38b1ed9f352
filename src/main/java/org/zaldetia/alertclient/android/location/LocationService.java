package org.zaldetia.alertclient.android.location;

import java.util.Vector;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.location.behaviour.IIntervalBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.ILocationBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.IModeBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.IReportBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.IResetBehaviour;
import org.zaldetia.alertclient.android.location.exception.LocationBehaviourException;
import org.zaldetia.alertclient.android.location.exception.LocationBehaviourNotFound;
import org.zaldetia.alertclient.android.location.exception.LocationException;
import org.zaldetia.alertclient.android.location.exception.LocationPermissionException;
import org.zaldetia.alertclient.android.location.exception.LocationProviderInitialisationException;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;
import org.zaldetia.alertclient.android.misc.GeneralUtils;

/**
 * Takes location fixes through the pluggable behaviours on its own worker thread: picks the mode,
 * gets a fix, keeps it, asks the report behaviour whether and why to report it, hands it to the
 * client listener, then waits for the interval behaviour's next fix time or an interrupt. It also
 * serves one-off fixes and the better-fix reports of the report behaviour.
 */
public class LocationService implements ILocationServiceListener
{
	/**
	 * Used only when no interval behaviour is set.
	 */
	private static final long DEFAULT_INTERVAL_MS = 3 * 60 * 1000;

	private final IClientListener	m_clientListener;
	private final LocationBehaviour	m_behaviours;
	private final Locations			m_locations;
	private final LocationMode		m_locationMode;		// used by the worker thread only
	private final Object			m_oLock;

	private Thread					m_thread;
	/**
	 * Volatile because the worker reads these two outside m_oLock. The three fields below are read
	 * and written only under m_oLock.
	 */
	private volatile boolean		m_bRun;
	private volatile boolean		m_bPeriodicUpdates;
	private boolean					m_bInterrupted;
	private boolean					m_bUpdateRequested;
	private int						m_iRequestedReportReason;

	/**
	 * The worker thread starts with the first startUpdates or updateLocation, so the behaviours can
	 * be attached first.
	 */
	public LocationService(IClientListener clientListener)
	{
		super();
		m_clientListener = clientListener;
		m_behaviours = new LocationBehaviour();
		m_locations = new Locations();
		m_locationMode = new LocationMode();
		m_oLock = new Object();
		m_bRun = true;
		// -1 means no report reason, i.e. display only.
		m_iRequestedReportReason = -1;
	}

	public LocationBehaviour getBehaviours()
	{
		return m_behaviours;
	}

	/*
	 * stored fixes
	 */
	public LocationInf getLastValidLocation()
	{
		// Stored fixes have their own lock, so readers never take m_oLock.
		synchronized (m_locations)
		{
			return m_locations.getLastValidLocation();
		}
	}

	public Vector getLastValidLocations()
	{
		synchronized (m_locations)
		{
			return m_locations.getLastValidLocations();
		}
	}

	public LocationInf getLastWifiLocation()
	{
		synchronized (m_locations)
		{
			return m_locations.getLastWifiLocation();
		}
	}

	@Override
	public LocationInf getLastReportedLocation()
	{
		synchronized (m_locations)
		{
			return m_locations.getLastReportedLocation();
		}
	}

	/**
	 * Reports a fix found outside the worker loop, such as the better fix from the report
	 * behaviour's timer, keeping the reason it carries.
	 */
	@Override
	public void reportLocation(LocationInf li)
	{
		if (null == li)
			return;

		Logger.info("Reporting location", "reason", li.m_iReportReason);
		// Stored before the listener is called, so a listener asking for the last reported fix
		// sees this one.
		setLastReportedLocation(li.getLocationMode(), li);

		LocationCheckInf locationCheck = new LocationCheckInf(LocationCheckInf.LOCATION_SERVICE_OK);
		locationCheck.m_iLocationMode = li.getLocationMode();
		m_clientListener.locationUpdated(li, locationCheck);
	}

	/*
	 * control
	 */

	/**
	 * Requests one fix now, reported with the given reason; -1 only displays it (or, with periodic
	 * updates on, leaves the reason to the report behaviour). A pending request keeps its reason
	 * when a display-only request follows it.
	 */
	public void updateLocation(int iReportReason)
	{
		Logger.info("Location update requested", "reason", iReportReason);
		synchronized (m_oLock)
		{
			// updateLocation(5) then updateLocation(-1) before the worker runs keeps 5;
			// updateLocation(5) then updateLocation(7) gives 7.
			if (!m_bUpdateRequested || iReportReason != -1)
				m_iRequestedReportReason = iReportReason;
			m_bUpdateRequested = true;
			startThread();
			m_oLock.notifyAll();
		}
	}

	public boolean isPeriodicUpdatesEnabled()
	{
		return m_bPeriodicUpdates;
	}

	public void startUpdates()
	{
		Logger.info("Starting periodic location updates");
		synchronized (m_oLock)
		{
			m_bPeriodicUpdates = true;
			startThread();
			m_oLock.notifyAll();
		}
	}

	/**
	 * A fix already in progress is finished and handled; no further periodic fixes are taken.
	 */
	public void stopUpdates()
	{
		Logger.info("Stopping periodic location updates");
		synchronized (m_oLock)
		{
			// With periodic updates off, the woken worker waits with no timeout until a request or
			// interrupt.
			m_bPeriodicUpdates = false;
			m_oLock.notifyAll();
		}
	}

	/**
	 * Wakes the worker while it waits for the next fix so it works out the wait again, e.g. after
	 * the application became active or the options changed. A fix in progress is not cut short.
	 */
	public void interrupt()
	{
		synchronized (m_oLock)
		{
			m_bInterrupted = true;
			m_oLock.notifyAll();
		}
	}

	/**
	 * Stops the worker for good. A fix in progress is cut short and not handled.
	 */
	public void finalise()
	{
		Logger.info("Finalising location service");
		Thread thread;
		synchronized (m_oLock)
		{
			m_bRun = false;
			m_bPeriodicUpdates = false;
			m_oLock.notifyAll();
			// The thread is read under the lock and interrupted outside it. The interrupt cuts a
			// blocking getLocation, and the m_bRun check after the fix then skips handling.
			thread = m_thread;
		}
		if (null != thread)
			thread.interrupt();
	}

	/**
	 * Call with m_oLock held. Does nothing once finalised or when already started.
	 */
	private void startThread()
	{
		// A finalised service never starts a worker again.
		if (!m_bRun || (null != m_thread))
			return;

		m_thread = new Thread(new Runnable()
		{
			public void run()
			{
				runService();
			}
		}, "Location Service");
		m_thread.start();
	}

	/*
	 * worker thread
	 */
	private void runService()
	{
		Logger.info("Location service started");

		while (m_bRun)
		{
			try
			{
				boolean bRequested;
				int iRequestedReportReason;
				synchronized (m_oLock)
				{
					// An interrupt that arrives during the following fix stays set, so the next
					// wait returns at once and the wait time is worked out again.
					m_bInterrupted = false;
					bRequested = m_bUpdateRequested;
					iRequestedReportReason = m_iRequestedReportReason;
					// The request is taken and cleared in one locked step, so a request made
					// during the fix is kept for the next pass.
					m_bUpdateRequested = false;
					m_iRequestedReportReason = -1;
				}

				if (bRequested || (m_bPeriodicUpdates && (getTimeTilNextFix() <= 0)))
				{
					updateLocationNow(bRequested, iRequestedReportReason);

					IResetBehaviour resetBehaviour = m_behaviours.getResetGPSBehaviour();
					// No reset check once finalised.
					if (m_bRun && (null != resetBehaviour))
						resetBehaviour.checkResetOrRestartRequired(0);
				}

				waitForNextFix();
			}
			catch (Throwable t)
			{
				// Throwable is caught so one failure does not end the worker; the loop still stops
				// when m_bRun goes false.
				Logger.error("Exception in location service", t);
				// avoid a tight loop when the failure repeats
				GeneralUtils.sleep(10000);
			}
		}

		Logger.info("Location service stopped");
	}

	/**
	 * Waits until the next periodic fix is due, a fix is requested, or an interrupt; without
	 * periodic updates only a request or an interrupt ends the wait.
	 */
	private void waitForNextFix()
	{
		synchronized (m_oLock)
		{
			try
			{
				while (m_bRun && !m_bInterrupted && !m_bUpdateRequested)
				{
					long lWait = 0; // 0 waits until notified
					if (m_bPeriodicUpdates)
					{
						lWait = getTimeTilNextFix();
						// Already due: leave the wait and take the fix on the next pass.
						if (lWait <= 0)
							break;
					}
					// Woken or timed out, the loop re-checks every condition and recomputes the
					// wait.
					m_oLock.wait(lWait);
				}
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	private long getTimeTilNextFix()
	{
		IIntervalBehaviour intervalBehaviour = m_behaviours.getIntervalBehaviour();
		if (null == intervalBehaviour)
			return m_locationMode.getLastFixAttemptStartTime() + DEFAULT_INTERVAL_MS - System.currentTimeMillis();

		return intervalBehaviour.getTimeTilNextFix(m_locationMode, isCharging());
	}

	private boolean isCharging()
	{
		return GeneralDeviceInfo.isBatteryCharging() || GeneralDeviceInfo.isExternalPower();
	}

	/**
	 * One fix attempt in the current mode, then storing, report decision and listener update.
	 * With no fix the listener gets a null location and the status that explains it.
	 */
	private void updateLocationNow(boolean bRequested, int iRequestedReportReason)
	{
		checkLocationMode();

		ILocationBehaviour locationBehaviour = getCurrentLocationBehaviour();
		int iMode = m_locationMode.getLocationMode();

		long lStart = System.currentTimeMillis();
		// Recorded before the behaviour check. Even with no behaviour, the interval counts from
		// now, so the worker does not retry in a tight loop.
		m_locationMode.setLastFixAttemptStartTime(lStart);
		m_locationMode.setModeLastFixAttemptStart(iMode, lStart);

		if (null == locationBehaviour)
		{
			Logger.info("No location behaviour available", "mode", LocationMode.getLocationModeText(iMode));
			return;
		}

		LocationCheckInf locationCheck = new LocationCheckInf(LocationCheckInf.LOCATION_SERVICE_OK);
		locationCheck.m_iLocationMode = iMode;
		LocationInf location = null;
		boolean bProviderFailed = false;

		Logger.debug("Getting location", "mode", LocationMode.getLocationModeText(iMode));
		// Paired with the call in finally, so the listener always sees the attempt end, even on an
		// exception.
		m_clientListener.setLocationMode(iMode, true);
		try
		{
			location = locationBehaviour.getLocation(iMode, isCharging());
		}
		catch (LocationPermissionException e)
		{
			Logger.info("Location not permitted: " + e.getMessage());
			locationCheck.m_iLocationServiceStatus = LocationCheckInf.LOCATION_SERVICE_DENIED;
		}
		catch (LocationProviderInitialisationException e)
		{
			Logger.info(e.getMessage(), "mode", LocationMode.getLocationModeText(iMode));
			m_locationMode.setModeLastInitFailure(iMode, System.currentTimeMillis());
			locationCheck.m_iLocationServiceStatus = LocationCheckInf.LOCATION_SERVICE_NA;
			bProviderFailed = true;
		}
		catch (LocationBehaviourException e)
		{
			Logger.error("Location behaviour failure: " + e.getMessage());
			locationCheck.m_iLocationServiceStatus = LocationCheckInf.LOCATION_SERVICE_NA;
		}
		catch (LocationException e)
		{
			Logger.info("Location denied: " + e.getMessage());
			locationCheck.m_iLocationServiceStatus = LocationCheckInf.LOCATION_SERVICE_DENIED;
		}
		catch (InterruptedException e)
		{
		}
		finally
		{
			m_locationMode.setModeLastFixAttemptFinish(iMode, System.currentTimeMillis());
			m_clientListener.setLocationMode(iMode, false);
		}

		// finalised while the fix was taken
		if (!m_bRun)
			return;

		if (bProviderFailed)
			m_clientListener.locationProviderInitialisationFailed(iMode);

		if (null == location)
		{
			// The listener still gets the status, OK when the behaviour returned null without an
			// exception.
			m_locationMode.setModeLastFixSuccess(iMode, false);
			m_clientListener.locationUpdated(null, locationCheck);
			return;
		}

		boolean bValid = location.isValidLocation();
		// Set before storing, so the stored, Wi-Fi and reported fixes all carry the mode and
		// battery level.
		location.setLocationMode(iMode);
		location.setBatteryLevel(GeneralDeviceInfo.getBatteryLevel());

		m_locationMode.setModeLastFixSuccess(iMode, bValid);
		if (bValid)
			m_locationMode.setCurrentModeLastValidFix(iMode, location.getTimestamp());

		synchronized (m_locations)
		{
			if (bValid)
				m_locations.setLastLocation(iMode, location);
			// kept valid or not, since the Wi-Fi data alone can locate the handset
			if (location.hasWifiData())
				m_locations.setLastWifiLocation(new LocationInf(location));
		}

		// A requested reason wins; otherwise only periodic updates may report, and only valid fixes
		int iReportReason = -1;
		IReportBehaviour reportBehaviour = m_behaviours.getReportBehaviour();
		if (bRequested && (iRequestedReportReason != -1))
			iReportReason = iRequestedReportReason;
		else if (m_bPeriodicUpdates && bValid && (null != reportBehaviour))
			iReportReason = reportBehaviour.getReportReason(location, getLastReportedLocation(), locationCheck);
		location.m_iReportReason = iReportReason;

		// An invalid fix keeps a requested reason for the listener but is never stored as last
		// reported.
		if ((iReportReason != -1) && bValid)
		{
			setLastReportedLocation(iMode, location);
			m_locationMode.setModeLastReportedFix(iMode, location.getTimestamp());
		}

		Logger.info("Location updated", "mode", LocationMode.getLocationModeText(iMode), "valid", bValid, "reason", iReportReason);
		m_clientListener.locationUpdated(location, locationCheck);
	}

	private void setLastReportedLocation(int iMode, LocationInf li)
	{
		synchronized (m_locations)
		{
			m_locations.setLastReportedLocation(iMode, li);
		}
	}

	/**
	 * Starts in GPS mode; away from GPS, goes back to it once the GPS retry time has passed,
	 * otherwise lets the mode behaviour fail over when the mode timed out.
	 */
	private void checkLocationMode()
	{
		int iPreviousMode = m_locationMode.getLocationMode();

		// An unset or unknown mode becomes GPS.
		if (!LocationMode.isValidMode(iPreviousMode))
			m_locationMode.setLocationMode(LocationMode.LOCATION_MODE_GPS);

		IModeBehaviour modeBehaviour = m_behaviours.getLocationModeBehaviour();
		if (null != modeBehaviour)
		{
			int iMode = m_locationMode.getLocationMode();
			// Assisted GPS counts as GPS here, so no retry starts from it.
			if ((iMode != LocationMode.LOCATION_MODE_GPS) && (iMode != LocationMode.LOCATION_MODE_ASSISTED_GPS)
					&& modeBehaviour.isModeSupported(LocationMode.LOCATION_MODE_GPS)
					&& (System.currentTimeMillis() >= modeBehaviour.getGpsRetryTime(m_locationMode)))
			{
				Logger.info("Retrying GPS");
				m_locationMode.setLocationMode(LocationMode.LOCATION_MODE_GPS);
			}
			else
			{
				modeBehaviour.checkLocationMode(m_locationMode);
			}
		}

		// Compared with the mode on entry, so one change is recorded and logged once.
		locationModeChanged(iPreviousMode);
	}

	/**
	 * Returns the behaviour for the current mode, moving on to the next mode while the current one
	 * has none; null when no mode has one or there is no mode behaviour to move on with.
	 */
	private ILocationBehaviour getCurrentLocationBehaviour()
	{
		// At most one try per mode, so a mode behaviour that keeps cycling cannot loop forever.
		for (int i = 0; i < LocationMode.LOCATION_MODES.length; i++)
		{
			try
			{
				return m_behaviours.getLocationBehaviour(m_locationMode.getLocationMode());
			}
			catch (LocationBehaviourNotFound e)
			{
				Logger.debug(e.getMessage());

				IModeBehaviour modeBehaviour = m_behaviours.getLocationModeBehaviour();
				if (null == modeBehaviour)
					break;

				int iPreviousMode = m_locationMode.getLocationMode();
				modeBehaviour.nextLocationMode(m_locationMode);
				locationModeChanged(iPreviousMode);
			}
		}
		return null;
	}

	private void locationModeChanged(int iPreviousMode)
	{
		int iMode = m_locationMode.getLocationMode();
		if (iMode != iPreviousMode)
		{
			// The previous mode is recorded only on a real change.
			m_locationMode.setPreviousLocationMode(iPreviousMode);
			Logger.info("Location mode changed", "from", LocationMode.getLocationModeText(iPreviousMode), "to", LocationMode.getLocationModeText(iMode));
		}
	}
}
