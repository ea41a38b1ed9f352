package org.zaldetia.alertclient.android.screen.appstatus;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.location.LocationCheckInf;
import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.location.LocationMode;
import org.zaldetia.alertclient.android.misc.GeneralAppInfo;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.Settings;

/**
 * Alert Client application Status Screen Helper
 */
public class AppStatusScreenHelper
{
	/** Field group ID for GPS status */
	public static final int			FIELD_GROUP_GPS_STATUS					= 0;
	/** Field group ID for device specification */
	public static final int			FIELD_GROUP_DEVICE_SPEC					= 1;
	/** Field group ID for device status */
	public static final int			FIELD_GROUP_DEVICE_STATUS				= 2;
	/** Field group ID for connection status */
	public static final int			FIELD_GROUP_CONN_STATUS					= 3;

	// colours
	/** Black colour index **/
	public static final int			COLOR_BLACK								= 0;
	/** Green colour index **/ 
	public static final int			COLOR_GREEN								= 1;
	/** Orange colour index **/
	public static final int			COLOR_ORANGE							= 2;
	/** Red colour index **/
	public static final int			COLOR_RED								= 3;
	/** Blue colour index **/
	public static final int			COLOR_BLUE								= 4;
	/** White colour index **/
	public static final int			COLOR_WHITE								= 5;

	/** Base colour index (default colour) **/
	public static final int			COLOUR_INDEX_BASE						= 0;
	/** Colour index of the GPS status field **/
	public static final int			COLOUR_INDEX_GPS_STATUS					= 1;

	// Location Status
	public static final int			GPS_STATUS_FIELD_STATUS					= 0;
	public static final int			GPS_STATUS_FIELD_COORD					= 1;
	public static final int			GPS_STATUS_FIELD_FIX_INFO				= 2;
	public static final String[]	GPS_STATUS_FIELDS						= { "Location Status", "Coordinates", "GPS Fix Info" };
	public static boolean[]			GPS_STATUS_FIELD_DEBUG_ONLY				= { false, false, false };
	public static final boolean[]	GPS_STATUS_FIELD_DETAIL					= { false, false, false };
	public static final boolean[]	GPS_STATUS_FIELD_AVAILABLE				= { false, false, false };
	/**
	 * Each entry picks a slot in m_colorFields, not a colour: the status field maps to slot 1, the
	 * other fields to the base slot 0.
	 */
	public static final int[]		GPS_STATUS_FIELD_COLOUR_INDEX			= { COLOUR_INDEX_GPS_STATUS, COLOUR_INDEX_BASE, COLOUR_INDEX_BASE };

	// Device Spec
	public static final int			DEVICE_SPEC_FIELD_MANUFACTURER			= 0;
	public static final int			DEVICE_SPEC_FIELD_DEVICE				= 1;
	public static final int			DEVICE_SPEC_FIELD_SW_VER				= 2;
	public static final int			DEVICE_SPEC_FIELD_SENSOR				= 3;
	public static final String[]	DEVICE_SPEC_FIELDS						= { "Manufacturer", "Device", "Device Firmware", "Sensor" };
	public static boolean[]			DEVICE_SPEC_FIELD_DEBUG_ONLY			= { true, true, false, false };
	public static final boolean[]	DEVICE_SPEC_FIELD_DETAIL				= { true, true, true, true };

	public static final int[]		DEVICE_SPEC_FIELD_COLOUR_INDEX			= null;

	// Device Status
	public static final int			DEVICE_STATUS_FIELD_INIT_STATUS			= 0;
	public static final int			DEVICE_STATUS_FIELD_BATTERY				= 1;
	public static final int			DEVICE_STATUS_FIELD_DEVICE_ID			= 2;
	public static final int			DEVICE_STATUS_FIELD_AC_VERSION			= 3;
	public static final int			DEVICE_STATUS_FIELD_BUILD_TIME			= 4;
	public static final int			DEVICE_STATUS_FIELD_SERVICES			= 5;
	public static final int			DEVICE_STATUS_FIELD_ASSISTANT			= 6;
	public static final String[]	DEVICE_STATUS_FIELDS					= { "Initialisation Status", "Battery", "Device ID", "Alert Client Version", "Build Time", "Services", "Assistant" };
	public static boolean[]			DEVICE_STATUS_FIELD_DEBUG_ONLY			= { false, false, false, false, true, false, true };
	public static final boolean[]	DEVICE_STATUS_FIELD_DETAIL				= { false, false, false, true, false, true, true };

	public static final int[]		DEVICE_STATUS_FIELD_COLOUR_INDEX		= null;

	// Connection status
	public static final int			CONN_STATUS_HTTP_ROUTE					= 0;
	public static final int			CONN_STATUS_HTTP_LAST_FAILURE			= 1;
	public static final int			CONN_STATUS_NETWORK						= 2;
	public static final int			CONN_STATUS_GPRS_STATE					= 3;
	public static final int			CONN_STATUS_CONNECTION_PARAMS			= 4;
	public static final int			CONN_STATUS_PORT						= 5;
	public static final String[]	CONN_STATUS_FIELDS						= { "Current HTTP Route", "Last HTTP Failure", "Mobile Network", "GPRS State", "Connection Parameters", "Port" };
	public static boolean[]			CONN_STATUS_FIELD_DEBUG_ONLY			= { false, false, true, true, false, true };
	public static final boolean[]	CONN_STATUS_FIELD_DETAIL				= { true, true, true, true, true, true };

	public static final int[]		CONN_STATUS_FIELD_COLOUR_INDEX			= null;

	// Re-created on each instantiation:
	/** GUI Values color */
	private int[]					m_colorFields							= { COLOR_BLACK, COLOR_BLACK };

	/** Indicates whether the location detail fields are being shown */
	boolean							m_bShowLocationDetail					= false;

	// integration report category prefix for user info override for testing of
	// reports and issues alerts
	public static final String		REPORT_CATEGORY_PREFIX					= "report.";

	// integration log category prefix for log override for send/clear logs
	public static final String		LOG_CATEGORY_PREFIX						= "log.";

	// integration send log category prefix for sending log files
	public static final String		SENDLOG_CATEGORY_PREFIX					= "sendlog.";

	// integration permission override prefix
	public static final String		PERMISSION_OVERRIDE_PREFIX				= "perm.";

	/** Indicates the screen is visible */
	private boolean					m_bRun									= true;

	/** Handle screen callbacks to app interface **/
	IAppStatusScreenListener		m_IAppStatusScreenListener;

	/** Handle updates to status screen GUI **/
	IStatusScreenGUIListener		m_IStatusScreenGUIListener;

	/** Client listener **/
	IClientListener					clientListener;

	private Settings				settings;

	/** Current location mode **/
	private int						m_iLocationMode							= -1;

	/** Indicates the location is being updated **/
	private boolean					m_bUpdatingLocation						= false;

	/** Toggles the update indicator shown beside the location mode **/
	private boolean					m_bUpdatingLocationIndicator			= false;

	private Timer					timerModeUpdate;

	boolean							updateMode;

	/** Indicates if the screen is on */
	private boolean					screenOn;

	/**
	 * Create helper
	 * @param listener app screen listener
	 * @param guiListener status screen GUI listener
	 * @param clientListener Alert Client listener
	 */
	public AppStatusScreenHelper(IAppStatusScreenListener listener, IStatusScreenGUIListener guiListener, IClientListener clientListener)
	{
		this.m_IAppStatusScreenListener = listener;
		this.m_IStatusScreenGUIListener = guiListener;
		this.clientListener = clientListener;
		// Settings must be fetched before initStaticValues and the GPS updates, which read them.
		settings = clientListener.getSettings();
		initStaticValues();

		// Initialise the GUI
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_GPS_STATUS, GPS_STATUS_FIELD_STATUS, "Waiting for status...", -1);
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_GPS_STATUS, GPS_STATUS_FIELD_COORD, "-", -1);
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_GPS_STATUS, GPS_STATUS_FIELD_FIX_INFO, "-", -1);

		// The screen is initially on
		screenOn = true;
	}

	/*********************************************************
	 * Methods to set text.
	 */
	/* Field value values: */

	public int getFieldColorIndex(int g_iFieldNumb)
	{
		// Out-of-range indices fall back to 0 (COLOR_BLACK) instead of throwing; m_colorFields has
		// two slots, base and GPS status.
		if ((g_iFieldNumb < 0) || (g_iFieldNumb >= m_colorFields.length)) return 0;
		return m_colorFields[g_iFieldNumb];
	}

	/**
	 * Set field colour
	 * @param fieldNum field number
	 * @param colour colour number
	 */
	public void setFieldColor(int fieldNum, int colour)
	{
		// Out-of-range field numbers are ignored silently, so the array is never resized here.
		if ((fieldNum < 0) || (fieldNum >= m_colorFields.length)) return;

		m_colorFields[fieldNum] = colour;
	}

	/**
	 * Update GPS location status
	 * @param location current location
	 * @param locationCheck location service status
	 */
	public void updateGPSStatus(LocationInf location, LocationCheckInf locationCheck)
	{
		String status = "";
		String coord = "";
		String gpsFixInfo = "";
		boolean detailReqd = false;
		// The checks run in this order: service status 1, 2 and 3 win over any location passed in,
		// and a location is used only when none of them apply.
		if ((locationCheck == null) || (locationCheck.m_iLocationServiceStatus == 1))
		{
			status = "Reporting disabled";
			locationCheck = new LocationCheckInf(1);
			// Indexes m_colorFields through the status field's slot, so it writes slot 1; a null
			// locationCheck is treated the same as status 1.
			m_colorFields[GPS_STATUS_FIELD_COLOUR_INDEX[GPS_STATUS_FIELD_STATUS]] = COLOR_ORANGE;
		}
		else if (locationCheck.m_iLocationServiceStatus == 2)
		{
			status = "Permission denied";
			locationCheck = new LocationCheckInf(2);
			m_colorFields[GPS_STATUS_FIELD_COLOUR_INDEX[GPS_STATUS_FIELD_STATUS]] = COLOR_RED;
		}
		else if (locationCheck.m_iLocationServiceStatus == 3)
		{
			status = "Not available";
			locationCheck = new LocationCheckInf(3);
			m_colorFields[GPS_STATUS_FIELD_COLOUR_INDEX[GPS_STATUS_FIELD_STATUS]] = COLOR_ORANGE;
		}
		else if (location != null)
		{
			// An invalid location leaves the display unchanged
			if (!location.isValidLocation()) return;

			status = "Valid Fix (" + location.getLocationSourceText() + "): " + GeneralUtils.getTime(location.getTimestamp());

			coord = location.getLatitude() + "," + location.getLongitude();

			// Add altitude if present:
			if (location.getAltitude() != 0d)
			{
				coord += "\n[alt " + GeneralUtils.round(location.getAltitude(), 1) + "m";
				// Add vertical accuracy if present:
				if (location.getVerticalAccuracyValue() > 1d)
				{
					coord += " +/-" + GeneralUtils.round(location.getVerticalAccuracyValue(), 1);
				}
				coord += "]";
			}

			gpsFixInfo = "[" + location.getLocationAccuracyCategoryName(settings) + ":" + getAccuracy(location) + "]";

			int bearing = location.getBearing();
			double m_dSpeed = location.getSpeedMPH();
			if (m_dSpeed > 0)
			{
				gpsFixInfo += " " + m_dSpeed + "mph";
				// Speed is shown when above 0, but the bearing is added only from 1 mph upward and
				// when bearing is not -1; for example, 0.5 mph shows the speed with no bearing.
				if (m_dSpeed >= 1 && bearing != -1) gpsFixInfo += ", " + location.getBearingText();
			}

			detailReqd = true;
			m_colorFields[GPS_STATUS_FIELD_COLOUR_INDEX[GPS_STATUS_FIELD_STATUS]] = COLOR_GREEN;
		}
		else
		{
			// No location & no status - acquiring GPS fix
			status = "Acquiring Fix";
			m_colorFields[GPS_STATUS_FIELD_COLOUR_INDEX[GPS_STATUS_FIELD_STATUS]] = COLOR_BLUE;
		}

		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_GPS_STATUS, GPS_STATUS_FIELD_STATUS, status, m_colorFields[GPS_STATUS_FIELD_COLOUR_INDEX[GPS_STATUS_FIELD_STATUS]]);
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_GPS_STATUS, GPS_STATUS_FIELD_COORD, coord, -1);
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_GPS_STATUS, GPS_STATUS_FIELD_FIX_INFO, gpsFixInfo, -1);

		// The layout is refreshed only when the detail flag flips, not on every update; a valid
		// fix sets it to true and every other path sets it to false.
		if (detailReqd != m_bShowLocationDetail)
		{
			m_IAppStatusScreenListener.refreshLayout();
		}

		// This is stored after the comparison above so the next call can detect the next flip.
		m_bShowLocationDetail = detailReqd;
	}

	private String getAccuracy(LocationInf location)
	{
		// Accuracy in metres, or in kilometres (one decimal place) from 1000m
		int accuracy = (int) location.getHorizontalAccuracyValue();
		if (accuracy >= 1000d)
		{
			return GeneralUtils.round(accuracy / 1000d, 1) + "km";
		}
		return accuracy + "m";
	}

	/**
	 * Update pre-session/initialisation status
	 * @param status status description
	 */
	public void updateInitialisationStatus(String status)
	{
		String statusTxt = status;
		// The test-mode suffix is appended for display only; the caller's string is not changed.
		if (settings.appInfo.isTestMode()) statusTxt += " [testmode]";
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_DEVICE_STATUS, DEVICE_STATUS_FIELD_INIT_STATUS, statusTxt, -1);
		// The layout is refreshed on every call, because the length of the text can change the
		// field height.
		m_IAppStatusScreenListener.refreshLayout();
	}

	/**
	 * Update enabled services
	 * @param services list of services
	 */
	public void updateEnabledServices(Vector services)
	{
		String serviceStr = "";

		if (services != null)
		{
			// Entries are joined with newlines and no trailing separator; a null or empty vector
			// gives an empty field.
			for (int vals = 0; vals < services.size(); vals++)
			{
				if (vals > 0)
					serviceStr += "\n";
				serviceStr += services.elementAt(vals);
			}
		}

		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_DEVICE_STATUS, DEVICE_STATUS_FIELD_SERVICES, serviceStr, -1);
	}

	/**
	 * Update assistant detail
	 * @param detail detail text
	 * @param enabled indicates if the assistant service is enabled
	 */
	public void updateAssistantDetail(String detail, boolean enabled)
	{
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_DEVICE_STATUS, DEVICE_STATUS_FIELD_ASSISTANT, detail, enabled ? COLOR_GREEN : COLOR_RED);
	}

	/**
	 * Update mobile network
	 * @param networkType mobile network type (GPRS/UMTS/WiFi etc.)
	 */
	public void updateMobileNetwork(String networkType)
	{
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_CONN_STATUS, CONN_STATUS_NETWORK, networkType, -1);
	}

	/**
	 * Update port (IP/Serial)
	 * @param sPort port
	 */
	public void updatePort(String sPort)
	{
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_CONN_STATUS, CONN_STATUS_PORT, sPort, -1);
	}

	/**
	 * Update connection parameters
	 * @param sConnParams connection parameters
	 */
	public void updateConnParams(String sConnParams)
	{
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_CONN_STATUS, CONN_STATUS_CONNECTION_PARAMS, sConnParams, -1);
	}

	/**
	 * Update HTTP route
	 * @param route route
	 */
	public void updateHTTPRoute(String route)
	{
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_CONN_STATUS, CONN_STATUS_HTTP_ROUTE, route, -1);
	}

	/**
	 * Update HTTP last failure status
	 * @param status failure status
	 */
	public void updateHTTPLastFailure(String status)
	{
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_CONN_STATUS, CONN_STATUS_HTTP_LAST_FAILURE, status, -1);
	}

	/**
	 * Update battery level/charge state
	 * @param level battery level in percent
	 * @param charging indicates if the battery is charging
	 */
	public void updateBatteryLevel(int level, boolean charging)
	{
		String batLevel = "Unknown"; // in case of invalid value
		// Anything outside 0..100 (for example -1) is shown as "Unknown" and the charging flag is
		// ignored.
		if ((level >= 0) && (level <= 100)) batLevel = level + "%" + (charging ? ", Charging" : "");
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_DEVICE_STATUS, DEVICE_STATUS_FIELD_BATTERY, batLevel, -1);
	}

	/**
	 * Update device ID
	 * @param deviceId device ID
	 */
	public void updateDeviceId(String deviceId)
	{
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_DEVICE_STATUS, DEVICE_STATUS_FIELD_DEVICE_ID, deviceId, -1);
	}

	/**
	 * Update GPRS state value
	 * @param state state (open/closed)
	 */
	public void updateGPRSState(String state)
	{
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_CONN_STATUS, CONN_STATUS_GPRS_STATE, state, -1);
	}

	/**
	 * Update sensor status
	 * @param sensorStatus sensor status
	 */
	public void updateSensor(String sensorStatus)
	{
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_DEVICE_SPEC, DEVICE_SPEC_FIELD_SENSOR, sensorStatus, -1);
	}

	/*********************************************************
	 * Methods to initialise and set text:
	 */

	/**
	 * Initialise fields that don't change within a session
	 */
	public void initStaticValues()
	{
		// Version
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_DEVICE_STATUS, DEVICE_STATUS_FIELD_AC_VERSION, GeneralAppInfo.getSoftwareVersion(), -1);
		// Manufacturer
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_DEVICE_SPEC, DEVICE_SPEC_FIELD_MANUFACTURER, GeneralDeviceInfo.getManufacturerName(), -1);
		// Device name
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_DEVICE_SPEC, DEVICE_SPEC_FIELD_DEVICE, GeneralDeviceInfo.getDeviceName(), -1);
		// Device software version
		m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_DEVICE_SPEC, DEVICE_SPEC_FIELD_SW_VER, GeneralDeviceInfo.getSoftwareVersion(), -1);
		// Build Time
		long buildTime = GeneralAppInfo.getBuildTime();
		// A build time of 0 or less leaves the Build Time field untouched.
		if (buildTime > 0) m_IStatusScreenGUIListener.updateFieldValue(FIELD_GROUP_DEVICE_STATUS, DEVICE_STATUS_FIELD_BUILD_TIME, GeneralUtils.getDateTime(buildTime, false), -1);
	}

	/*********************************************************/

	/** Process console commands
	 * @param command command to process
	 * @return true if successfully processed
	 */
	public boolean processConsoleCommand(String command)
	{
		if (command == null)
			return false;
		if (command.equalsIgnoreCase("testmodeon"))
		{
			setTestMode(true);
		}
		else if (command.equalsIgnoreCase("testmodeoff"))
		{
			setTestMode(false);
		}
		else if (command.equalsIgnoreCase("diagcust"))
		{
			clientListener.sendDiagnostics(1, 1);

		}
		else if (command.equalsIgnoreCase("diagtech"))
		{
			clientListener.sendDiagnostics(0, 1);
		}
		else if (command.equalsIgnoreCase("shutdown"))
		{
			shutdown();
		}
		// *** INTEGRATION START: reporting category overrides ***
		else if (command.toUpperCase().indexOf(REPORT_CATEGORY_PREFIX.toUpperCase()) == 0) return handleReportCategory(command.substring(REPORT_CATEGORY_PREFIX.length()));
		// *** INTEGRATION END: reporting category overrides ***
		else
			return false;

		return true;
	}

	// *** INTEGRATION START: reporting category overrides ***
	/** Handle report category
	 * @param category report category
	 * @return true if successfully handled
	 */
	private boolean handleReportCategory(String category)
	{
		// If prefix matches, it may be a test
		if (category.length() == 1)
		{
			boolean reportAlwaysDue = "1".equals(category);
			settings.userInfo.setReportAlwaysDue(reportAlwaysDue);
			// The message shows the value read back from settings, not the value just set.
			clientListener.showMessage("Report Always Due = '" + (settings.userInfo.isReportAlwaysDue() ? "Yes" : "No") + "'");
			return true;
		}

		return false;
	}

	// *** INTEGRATION END: reporting category overrides ***

	/**
	 * Shut down Alert Client
	 */
	private void shutdown()
	{
		clientListener.showMessage("Shutting down...");
		// The 2 s delay runs on a separate thread so the "Shutting down..." message can appear
		// before the application is finalised and closed; finalize must come before close.
		new Thread(new Runnable()
		{
			public void run()
			{
				GeneralUtils.sleep(2 * 1000);
				clientListener.finalizeApplication();
				clientListener.closeApplication();
			}
		}, "Shutdown").start();
	}

	/** Set test mode state
	 * @param bEnabled true if test mode is enabled
	 */
	private void setTestMode(final boolean bEnabled)
	{
		clientListener.showMessage("Test mode " + (bEnabled ? "ON" : "OFF"));
		// Settings are saved before shutdown() so that the new test mode is still in place after
		// the restart; the detailed-status switch is reset along with it.
		new Thread(new Runnable()
		{
			public void run()
			{
				GeneralUtils.sleep(2 * 1000);
				settings.appInfo.setTestMode(bEnabled);
				settings.appInfo.save();
				// Clear update status switch:
				settings.userInfo.setShowDetailedStatus(false);
				settings.userInfo.save();
				clientListener.updateInitialisationStatus();
				// This starts a second delayed thread, so the application closes roughly 4 s after
				// the command.
				shutdown();
			}
		}, "Test Mode").start();
	}

	/**
	 * Handle screen state change (on/off)
	 * @param screenOn indicates if the screen is on
	 */
	public void screenStateChanged(boolean screenOn)
	{
		this.screenOn = screenOn;
		updateLocationModeUpdate();
	}

	/** Update location mode on screen */
	@SuppressWarnings("boxing")
	private void updateLocationMode()
	{
		int iLocationMode = m_iLocationMode;
		boolean updatingLocation = m_bUpdatingLocation;
		StringBuffer label = new StringBuffer("Location Status");
		// The mode text is shown only while the location is updating and the mode is valid;
		// otherwise the label goes back to plain "Location Status".
		if (updatingLocation && LocationMode.isValidMode(iLocationMode))
		{
			label.append(" - ");
			label.append(LocationMode.getLocationModeText(iLocationMode));
			// The "*" is appended on every other call, which makes it blink when driven by the
			// timer.
			if (!m_bUpdatingLocationIndicator) label.append("*");
			// The indicator is toggled even when called from outside the timer, which can shift
			// the blink phase.
			m_bUpdatingLocationIndicator = !m_bUpdatingLocationIndicator;
		}
		m_IStatusScreenGUIListener.updateFieldLabel(FIELD_GROUP_GPS_STATUS, GPS_STATUS_FIELD_STATUS, label.toString(), COLOR_WHITE);
	}

	/**
	 * Set location mode
	 * @param iLocationMode location mode
	 * @param updatingLocation indicates if the location is being updated
	 */
	public void setLocationMode(int iLocationMode, boolean updatingLocation)
	{
		m_iLocationMode = iLocationMode;
		m_bUpdatingLocation = updatingLocation;

		updateLocationModeUpdate();
	}

	/** Update location mode update on screen */
	protected void updateLocationModeUpdate()
	{
		// The timer runs only while the location is updating and the screen is on, so it is
		// stopped while the screen is off.
		boolean update = (m_bUpdatingLocation && screenOn);
		// The call returns early when the state has not changed, so repeated calls never start a
		// second timer; updateMode starts as false.
		if (update == updateMode) return;
		updateMode = update;
		if (updateMode)
			startModeUpdate();
		else
			stopModeUpdate();

		updateLocationMode();
	}

	/** Stop timer for updating mode text on screen */
	private void stopModeUpdate()
	{
		if (timerModeUpdate != null)
		{
			timerModeUpdate.cancel();
			timerModeUpdate = null;
		}

		// The label is redrawn after stopping so that no stale "*" stays on screen.
		updateLocationMode();
	}

	/** Start updating mode text on screen */
	private void startModeUpdate()
	{
		// Any existing timer is cancelled first, so at most one timer is ever active.
		stopModeUpdate();

		timerModeUpdate = new Timer("Location Mode Update");
		// The first run happens immediately, then every 750 ms on the Timer's own thread rather
		// than the UI thread.
		timerModeUpdate.scheduleAtFixedRate(getModeUpdateTimerTask(), 0, 750);
	}

	/**
	 * @return Task that updates the mode text of the GPS status label
	 */
	private TimerTask getModeUpdateTimerTask()
	{
		// timer task to alternate the location mode flag between "*" and nothing
		TimerTask tmrTask = new TimerTask()
		{
			public void run()
			{
				updateLocationMode();
			}
		};

		return tmrTask;
	}

	public String getTitle()
	{
		return "Status";
	}
}
