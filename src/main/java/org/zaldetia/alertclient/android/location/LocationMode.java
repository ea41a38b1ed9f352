/*
 * Tracks which location mode is active and, in parallel arrays indexed by mode constant, per-mode
 * timestamps: start, last valid fix, last init failure, fix attempt start and finish, and last
 * reported fix, plus a three-state last-fix result. Every per-mode accessor first checks the index
 * with isValidMode, so setters ignore bad indices and getters read them as 0 or false.
 * setLocationMode records a start time and clears stale per-mode data only when the mode actually
 * changes, and moving to any non-GPS mode clears the GPS-since-failover flag.
 */
package org.zaldetia.alertclient.android.location;

public class LocationMode
{
	public static final int LOCATION_MODE_GPS 			= 0;
	public static final int LOCATION_MODE_ASSISTED_GPS	= 1;
	public static final int LOCATION_MODE_PDE_SERVER	= 2;
	public static final int LOCATION_MODE_CELLSITE		= 3;
	public static final int LOCATION_MODE_GEOLOCATION	= 4;
	public static final int LOCATION_MODE_SIRF_STUDIO	= 5;
	
	public static final int LOCATION_MODE_SIRF_FUSION	= 6;
	
	/**
	 * The array length fixes the mode count: every per-mode array is sized from it and isValidMode
	 * bounds against it, so a new mode needs a constant and a name here in matching order.
	 */
	public static final String[] LOCATION_MODES = {"GPS", "aGPS", "PDE", "Cell", "Geo", "SSC", "sFUS"};
		
	private int 	m_iLocationMode, m_iPreviousLocationMode;

	private long	m_lLastFixAttemptStartTime;
	
	private long[] 	m_lModeLastValidFix;
	private long[] 	m_lModeLastInitFailure;
	private long[]  m_lModeLastFixAttemptStart;
	private long[] 	m_lModeLastFixAttemptFinish;
	private long[]	m_lModeLastReportedFix;
	
	private long[] 	m_lModeStartTime;
	
	/**
	 * Boolean rather than boolean, so null can mean no result yet since the last mode change.
	 */
	private Boolean[] 	m_bModeLastFixSuccess;
	
	// whether there has been a valid GPS fix since switching away from GPS mode
	private boolean		m_bValidGpsFixSinceFailover;

	public LocationMode()
	{
		super();
		m_iLocationMode = -1;
		m_iPreviousLocationMode = -1;
		m_lModeStartTime = new long[LOCATION_MODES.length];
		m_lModeLastValidFix = new long[LOCATION_MODES.length];
		m_lModeLastInitFailure = new long[LOCATION_MODES.length];
		m_lModeLastFixAttemptStart = new long[LOCATION_MODES.length];
		m_lModeLastFixAttemptFinish = new long[LOCATION_MODES.length];
		m_lModeLastReportedFix = new long[LOCATION_MODES.length];
		m_bModeLastFixSuccess = new Boolean[LOCATION_MODES.length];
		// Starts true, so no failover is assumed before the first switch.
		m_bValidGpsFixSinceFailover = true;
	}
	
	public void setValidGpsFixSinceFailover(boolean b)
	{
		m_bValidGpsFixSinceFailover = b;
	}
	
	public boolean getValidGpsFixSinceFailover()
	{
		return m_bValidGpsFixSinceFailover;
	}
	
	public void setModeLastInitFailure(int iType, long l)
	{
		if (!isValidMode(iType)) return;
		m_lModeLastInitFailure[iType] = l;
	}
	
	public long getModeLastInitFailure(int iType)
	{
		if (!isValidMode(iType)) return 0;
		return m_lModeLastInitFailure[iType];
	}

	public void setModeLastFixSuccess(int iType, boolean b)
	{
		if (!isValidMode(iType)) return;
		// A successful GPS fix also restores the GPS-since-failover flag; failures and fixes in
		// other modes leave it alone.
		m_bModeLastFixSuccess[iType] = new Boolean(b);
		
		// if GPS mode reports a fix after a failover then set to true
		if (b && iType==LocationMode.LOCATION_MODE_GPS && !m_bValidGpsFixSinceFailover)
			m_bValidGpsFixSinceFailover = true;
	}
	
	public boolean isModeLastFixFailed(int iType)
	{
		if (!isValidMode(iType)) return false;
		// No recorded result counts as not failed.
		if (m_bModeLastFixSuccess[iType] == null)
			return false;
		return !m_bModeLastFixSuccess[iType].booleanValue();
	}
	
	/*
	 * location mode getter / setter
	 */
	
	public int getPreviousLocationMode()
	{
		return m_iPreviousLocationMode;
	}

	public void setPreviousLocationMode(int i)
	{
		m_iPreviousLocationMode = i;
	}

	public int getLocationMode()
	{
		return m_iLocationMode;
	}
	
	public String getLocationModeText()
	{
		return getLocationModeText(m_iLocationMode);
	}
	
	/*
	 * get location mode text
	 */	
	public static String getLocationModeText(int iCode)
	{
		if (!isValidMode(iCode))
			return "Unknown";
		else
			return LOCATION_MODES[iCode];
	}
	
	public void setLocationMode(int iMode)
	{
		// An out-of-range mode is ignored and the current mode stays as it was.
		if (!isValidMode(iMode)) return;
		
		// if the mode has changed
		if (iMode != m_iLocationMode)
		{
			// set start time
			m_lModeStartTime[iMode] = System.currentTimeMillis();
			
			// clear last valid fix time
			m_lModeLastValidFix[iMode] = 0;
			// Only the valid-fix time and last result are cleared; attempt, init-failure and
			// reported-fix times survive the switch.
			m_bModeLastFixSuccess[iMode] = null; // clear other set values as we have changed mode
			// if we have switched to a mode other than GPS, set validGpsFixSinceFailover to false
			if (iMode != LocationMode.LOCATION_MODE_GPS)
				setValidGpsFixSinceFailover(false);
		}
			
		// Setting the same mode again skips the block above, keeping its start time and fix
		// history; the previous mode is not recorded here, so callers use setPreviousLocationMode.
		m_iLocationMode = iMode;				
	}
	
	public void setLastFixAttemptStartTime(long l)
	{
		m_lLastFixAttemptStartTime = l;	
	}
	
	public long getLastFixAttemptStartTime()
	{
		return m_lLastFixAttemptStartTime;
	}
	
	public long getCurrentModeLastValidFix()
	{
		return getModeLastValidFix(m_iLocationMode);
	}
	
	public long getModeLastValidFix(int iMode)
	{
		if (!isValidMode(iMode)) return 0;
			return m_lModeLastValidFix[iMode];	
	}
	
	/**
	 * Despite the name, this writes the slot of the given mode, which need not be the current one.
	 */
	public void setCurrentModeLastValidFix(int iMode, long l)
	{
		if (!isValidMode(iMode)) return;
		m_lModeLastValidFix[iMode] = l;
	}
	
	public long getModeLastFixAttemptStart(int iMode)
	{
		if (!isValidMode(iMode)) return 0;
			return m_lModeLastFixAttemptStart[iMode];	
	}
	
	public void setModeLastFixAttemptStart(int iMode, long l)
	{
		if (!isValidMode(iMode)) return;
		m_lModeLastFixAttemptStart[iMode] = l;
	}
	
	public long getModeLastFixAttemptFinish(int iMode)
	{
		if (!isValidMode(iMode)) return 0;
			return m_lModeLastFixAttemptFinish[iMode];	
	}
	
	public void setModeLastFixAttemptFinish(int iMode, long l)
	{
		if (!isValidMode(iMode)) return;
		m_lModeLastFixAttemptFinish[iMode] = l;
	}
	
	public long getCurrentModeLastReportedFix()
	{
		return getModeLastReportedFix(m_iLocationMode);
	}
	
	public long getModeLastReportedFix(int iMode)
	{
		if (!isValidMode(iMode)) return 0;
			return m_lModeLastReportedFix[iMode];	
	}
	
	public void setModeLastReportedFix(int iMode, long l)
	{
		if (!isValidMode(iMode)) return;
		m_lModeLastReportedFix[iMode] = l;
	}
	
	/*
	 * get start time of mode
	 */
	public long getModeStartTime(int iMode)
	{
		if (!isValidMode(iMode)) return 0;
		return m_lModeStartTime[iMode];
	}
	
	public long getCurrentModeStartTime()
	{
		if (!isValidMode(m_iLocationMode)) return 0;
		return m_lModeStartTime[m_iLocationMode];
	}
	
	/* 
	 * helpers for array index check
	 */
	public static boolean isValidMode(int i)
	{
		// Example: with seven names, 0 to 6 pass while 7 or -1 fail.
		if (i < 0 || i >= LOCATION_MODES.length)
			return false;
		else
			return true;
	}
	
	public static int getLocationSource(int iLocationMode)
	{
		// Modes with no case, including SIRF fusion and any invalid code, fall back to the GPS
		// source.
		int iSource = LocationInf.LOCATION_SOURCE_GPS;

		switch (iLocationMode)
		{				
		case LOCATION_MODE_GPS: 		
			iSource = LocationInf.LOCATION_SOURCE_GPS; 
			break;
		
		case LOCATION_MODE_ASSISTED_GPS:
			iSource = LocationInf.LOCATION_SOURCE_AGPS;
			break;
			
		case LOCATION_MODE_CELLSITE: 		
			iSource = LocationInf.LOCATION_SOURCE_BB_GEOLOCATION_CELL; 
			break;
		// PDE server and geolocation both map to the generic geolocation source.
		case LOCATION_MODE_PDE_SERVER:
		case LOCATION_MODE_GEOLOCATION: 	
			iSource = LocationInf.LOCATION_SOURCE_BB_GEOLOCATION; 
			break;
		case LOCATION_MODE_SIRF_STUDIO: 	
			iSource = LocationInf.LOCATION_SOURCE_SSC; 
			break;	
		}	
		return iSource; 
	}
}
