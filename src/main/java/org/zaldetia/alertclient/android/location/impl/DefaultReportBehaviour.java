/*
 * Decides whether a new location fix should be reported and returns a numeric reason: -1 for none,
 * 3 for the first report, 9 for a better fix, 0 when enough time has passed and 1 when enough
 * distance has been covered. getReportReason checks the server-check flag and then isBetterFix.
 * Past those, it picks between two rule sets: an accurate path that uses the speed-banded
 * reporting table from settings, and an inaccurate path that uses elapsed minutes and distance
 * beyond the accuracy radius. The most accurate fix seen since the last report is cached in
 * m_locMostAccurate. Each locationReported call clears that cache and restarts a one-shot timer,
 * which later offers the cached fix with reason 9 to the listener set by
 * setLocationServiceListener.
 */
package org.zaldetia.alertclient.android.location.impl;

import java.util.Timer;
import java.util.TimerTask;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.location.ILocationReportListener;
import org.zaldetia.alertclient.android.location.ILocationServiceListener;
import org.zaldetia.alertclient.android.location.LocationCheckInf;
import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.location.behaviour.IReportBehaviour;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.misc.GeneralUtils;

public class DefaultReportBehaviour extends DefaultBehaviour implements IReportBehaviour, ILocationReportListener {
	
	/**
	 * Used by the better-fix timer task to read the last reported location and to report the
	 * cached fix; it must be set before that timer fires.
	 */
	ILocationServiceListener m_ILocationServiceListener;
	
	/**
	 * Copy of the fix with the lowest horizontal accuracy value seen since the last report; set by
	 * isBetterFix, cleared by locationReported or when older than the last location, and also read
	 * on the timer thread.
	 */
	private LocationInf m_locMostAccurate;
	private final int MINIMUM_REPORT_TIME = 10; 
	private Timer m_timerBetterFix;
	
	public DefaultReportBehaviour(IClientListener listener) {
		super(listener);
	}
	
	public void setLocationServiceListener(ILocationServiceListener listener) {
		this.m_ILocationServiceListener = listener;
	}

	//It is calculated here if the location should be reported and the reason
	@Override
	public int getReportReason(LocationInf newLocation, LocationInf lastLocation, LocationCheckInf locTimerInf) {
		
		// Codes set here are -1 (no report), 3 (first report) and 9 (better fix); 0 (time) and 1
		// (distance) come from determineReportReason.
		int iReportReason = -1;
		
		String msg = null;
		
		// Until the server check passes nothing is reported, whatever the locations are.
		if (!settings.appInfo.getServerCheckPassed())
			msg = "Server check not passed";
		else if (lastLocation == null) {
			iReportReason = 3;
			msg = "First report";
		}
		else if (isBetterFix(newLocation, lastLocation)) {
			iReportReason = 9;
			msg = "Better fix acquired";
		}
		else {
			iReportReason = determineReportReason(newLocation, lastLocation, locTimerInf);
		}
		
		// The accurate and inaccurate paths log their own outcome, so only these three cases log
		// here.
		if (msg != null)
			Logger.info((iReportReason != -1 ? "R" : "No r") + "eport. " + msg);
		
		return iReportReason;
	}
	
	
	//Checks whether the most accurate fix improves enough on the last location
	private boolean isSufficientBetterFixImprovement(LocationInf mostAccurate, LocationInf lastLocation) {
		
		if (lastLocation == null) return true;
		if (mostAccurate == null) return false;
		
		//We calculate the threshold in % to apply and if the improvement to the position is, or not enough
		
		int acceptedPercentage =  lastLocation.getHorizontalAccuracyValue() >= settings.accountInfo.getBetterFixThreshold() ? settings.accountInfo.getAccurateBetterFix() : settings.accountInfo.getInaccurateBetterFix();
		
		int accuracyPercentage = 0;
		try {
			// Improvement is the integer percentage drop in horizontal accuracy value: last 50 and
			// most accurate 20 give (50-20)*100/50 = 60; if the value did not drop it stays 0.
			if (lastLocation.getHorizontalAccuracyValue() > mostAccurate.getHorizontalAccuracyValue())
				accuracyPercentage = ((int) lastLocation.getHorizontalAccuracyValue() - (int) mostAccurate.getHorizontalAccuracyValue()) * 100 / (int) lastLocation.getHorizontalAccuracyValue();
		}
		catch (Exception ex) {
			Logger.error("Error determining fix accuracy improvement", "lastHorizontalAccuracy", lastLocation.getHorizontalAccuracyValue(), "newHorizontalAccuracy",  mostAccurate.getHorizontalAccuracyValue());
		}
		
		// Example: an accepted 25 with an improvement of 60 passes, and an accepted 0 passes even
		// with no improvement.
		if (accuracyPercentage < acceptedPercentage) {
			return false;
		}
		
		
		return true;
	}
	
	//Returns a copy of the cached most accurate location if it should be reported as a better fix
	public LocationInf getCacheLocationToReport(LocationInf locLast) {
		
		String msg = null;
		LocationInf locReport = null;
		
		// The last report must be at least the minimum better-fix time old in seconds, and the
		// cached fix must be newer than it.
		boolean isLatest  = locLast == null ? false : GeneralUtils.getSecondsElapsed(locLast.getTimestamp()) >= settings.accountInfo.getMinimumBetterFixTime();	
		boolean isMoreAccurate = m_locMostAccurate == null ?  false : m_locMostAccurate.getTimestamp() > locLast.getTimestamp();

		if (isLatest && isMoreAccurate && isSufficientBetterFixImprovement(m_locMostAccurate, locLast)) {
			// A copy is returned, so setting its reason leaves the cache untouched.
			locReport = new LocationInf(m_locMostAccurate);
			locReport.m_iReportReason = 9;
			msg = "Better fix acquired";
		}
		
		if (msg != null)
			Logger.info((locReport != null ? "R" : "No r") + "eport. " + msg);
		
		return locReport;
	}
	
	private boolean isAccurateOnlyLocations(LocationInf newLocation, LocationInf lastLocation) {
		
		if (!newLocation.isAccurateLocationSource()) return false;
		if (!lastLocation.isAccurateLocationSource()) return false;
		
		if (!isLocationAccuracyOKForReport(newLocation)) return false;
		if (!isLocationAccuracyOKForReport(lastLocation)) return false;
		
		// A satellite count of -1 skips this check, as does a minimum of 0.
		if (settings.accountInfo.getMinSatsForReport() > 0 && newLocation.getNoOfSats() != -1 && newLocation.getNoOfSats() < settings.accountInfo.getMinSatsForReport()) {
			return false;
		}	
		
		return true;
	}
	
	//Here is determinated if the report should be send or not and the reason
	private int determineReportReason(LocationInf location, LocationInf lastLocation, LocationCheckInf locTimerInf) {
		
		// Both fixes must pass the accurate checks to use the speed-table rules; otherwise the
		// coarser time-and-radius rules apply.
		return isAccurateOnlyLocations(location, lastLocation) ? determineAccurateFixReportReason(location, lastLocation, locTimerInf) : determineInaccurateFixReportReason(location, lastLocation);
		
	}
	
	//Report decision based on elapsed time and distance beyond the accuracy radius
	private int determineInaccurateFixReportReason(LocationInf location, LocationInf lastLocation) {
		
		int reportReason = -1;
		String msg = null;
		
		// The setting is in minutes and is compared with seconds elapsed; 0 turns the time rule
		// off.
		if (settings.accountInfo.getMaxNonGpsReportTime() > 0 && GeneralUtils.getSecondsElapsed(lastLocation.getTimestamp()) >= settings.accountInfo.getMaxNonGpsReportTime()*60) { 
			reportReason = 0;
			msg = "Time elasped";
		}
		else {
			double distance = lastLocation.getLatLng().distance(location.getLatLng()); //Get km
			distance = distance * 1000; //Get metres
			
			// This is the larger of the two accuracy values, not their sum: last 30, new 50 and
			// offset 20 need at least 70 m of movement.
			double accuracySum = lastLocation.getHorizontalAccuracyValue() >= location.getHorizontalAccuracyValue() ? lastLocation.getHorizontalAccuracyValue() : location.getHorizontalAccuracyValue();
			if (distance >= (accuracySum + settings.accountInfo.getMovementOffset())) {
				reportReason = 1;
				msg = "Distance travelled";
			}
		}
		
		if (msg != null)
			Logger.info((reportReason != -1 ? "R" : "No r") + "eport. " + msg);
		
		return reportReason;
	}
	
	//Report decision based on speed, elapsed time and distance travelled
	private int determineAccurateFixReportReason(LocationInf location, LocationInf lastLocation, LocationCheckInf locTimerInf) {
		
		int iReportReason = -1;
		
		// These fields are outputs written into the caller's LocationCheckInf; times are in
		// milliseconds and distances in km as returned by distance().
		locTimerInf.m_lTimeSinceReport = location.getTimestamp() - lastLocation.getTimestamp();
		locTimerInf.m_lMaxTimeBeforeReport = getTimeBeforeReport(location);
		locTimerInf.m_dbDistanceSinceLastReport = lastLocation.getLatLng().distance(location.getLatLng());
		locTimerInf.m_dbMaxDistanceBeforeReport = getDistanceBeforeReport(location);
				
		String msg = null;
		
		
		//We calculate speed
		double timePeriodInHours = (location.getTimestamp() - lastLocation.getTimestamp())/3600000.0;
		// Speed in km per hour: 1.5 km over 60000 ms gives 1.5 / (1/60) = 90.
		locTimerInf.m_dbSpeedBetweenPositions = lastLocation.getLatLng().distance(location.getLatLng())/timePeriodInHours;

		// The negated comparison also rejects NaN and infinity, so equal timestamps (x/0 or 0/0)
		// count as an improbable speed.
		if (!(locTimerInf.m_dbSpeedBetweenPositions <= 340.0)) {	
			msg = "Improbable speed";
		}
		else {
			// Fixes less than 10 s apart are never reported here; time is checked before distance,
			// so a fix meeting both gets reason 0.
			if (location.getTimestamp() - lastLocation.getTimestamp() >= 10000L) {
				if (locTimerInf.m_lTimeSinceReport >= locTimerInf.m_lMaxTimeBeforeReport) {
					iReportReason = 0;
					msg = "Time elasped";
				}
				else if (locTimerInf.m_dbDistanceSinceLastReport >= locTimerInf.m_dbMaxDistanceBeforeReport) {
					iReportReason = 1;
					msg = "Distance travelled";
				}
			}
		}
		
		if (msg != null)
			Logger.info((iReportReason != -1 ? "R" : "No r") + "eport. " + msg);
		
		return iReportReason;
	}
	
	private boolean isLocationAccuracyOKForReport(LocationInf location) {
		
		// Sources 1 to 5 always pass; source 0 passes only for accuracy categories 0, 1 or 2, and
		// every other case falls through to false.
		switch (location.getLocationSource()) {
		
		 case 1: return true;
		 case 2: return true;
		 case 3: return true;
		 case 4: return true;
		 case 5: return true;			
		 case 0: {
			 int accuracy = location.getLocationAccuracyCategory(settings);
			 if (accuracy == 0 || accuracy == 1 || accuracy == 2)
				 return true;
		 }	 
		}
		
		return false;
	}
	
	//Check if the location is a better fix
	private boolean isBetterFix(LocationInf newLoc, LocationInf lastLoc) {
		
		if (lastLoc == null) return false;
		
		// A cached fix older than the last location belongs to an earlier report period and is
		// dropped.
		if (m_locMostAccurate != null && m_locMostAccurate.getTimestamp() < lastLoc.getTimestamp())
			m_locMostAccurate = null;
		
		if (newLoc.getHorizontalAccuracyValue() < lastLoc.getHorizontalAccuracyValue()) {
			
			// The check uses the cached fix, not newLoc: with no cache it fails, so the first
			// improving fix is only cached, and a later call returns true once the cache improves
			// enough and the minimum better-fix time has passed.
			if (isSufficientBetterFixImprovement(m_locMostAccurate, lastLoc)) {
				
				if (GeneralUtils.getSecondsElapsed(lastLoc.getTimestamp()) >= settings.accountInfo.getMinimumBetterFixTime())
					return true;
			}
			
			// Equal accuracy replaces the cache, so the newest of equally good fixes is kept; a
			// true return skips this update.
			if (m_locMostAccurate == null || newLoc.getHorizontalAccuracyValue() <= m_locMostAccurate.getHorizontalAccuracyValue())
				m_locMostAccurate = new LocationInf(newLoc);
		}
		
		return false;
	}
	
	private long getTimeBeforeReport(LocationInf location) {
		
		long timeBeforeReport = -1;
		int speedRange = getSpeedTimeIndexForReport(location);
		// Column 1 of the row is a time in seconds; categories 2 and 3 double it, so 60 becomes
		// 120 and the result is 120000 ms.
		timeBeforeReport = getReportingValues()[speedRange][1];
		
		int accuracy = location.getLocationAccuracyCategory(settings);
		if (accuracy == 2 || accuracy == 3)
			timeBeforeReport *= 2;
		
		return timeBeforeReport * 1000;
	}
	
	private double getDistanceBeforeReport(LocationInf location) {
		
		double distanceBeforeReport = -1;
		
		int speedRange = getSpeedTimeIndexForReport(location);
		
    	// A nonzero column 2 is divided by 1000 to match the km used in
    	// determineAccurateFixReportReason; 0 means the distance is derived from speed.
    	if (getReportingValues()[speedRange][2] != 0)
    	{
    		// We have a preset distance
    		distanceBeforeReport = (double)(getReportingValues()[speedRange][2]) / 1000;
    	}
    	else
    	{
    		// We have to calculate
    		int reportTime = getReportingValues()[speedRange][1];
    		double speed = GeneralUtils.getSpeedKMPHFromMilesPerHour(getSpeedAdjustedForAccuracy(location));
    		// Converted speed times the column-1 seconds over 3600: a speed of 36 for 100 s gives
    		// 36*100/3600 = 1.0.
    		distanceBeforeReport = (speed * (double)(reportTime)) / 3600;
    	}
		
		return distanceBeforeReport;
	}
	
	private int getSpeedTimeIndexForReport(LocationInf location)
	{
	    // Rows are 5 mph bands clamped to the last row: 12 mph gives index 2, and 80 mph in a
	    // 10-row table gives 9.
	    int speedIndex = getSpeedAdjustedForAccuracy(location) / 5;
	    if (speedIndex >= getReportingValues().length)
	        speedIndex = getReportingValues().length-1;
	    
	    // Determine range to use
	    int range = -1;
	    int accuracy = location.getLocationAccuracyCategory(settings);
		// For categories 2 and 3, bands 1 and 2 fold into row 0, so 12 mph uses row 0 there.
		if (accuracy == 2 || accuracy == 3)
			range = (speedIndex == 1 || speedIndex == 2) ? 0 : speedIndex;
		else
			range = speedIndex;
	    
	    return range;
	}
	
	private int getSpeedAdjustedForAccuracy(LocationInf location)
	{
	    double speed = location.getSpeedMPH();
	    
	    // Category-0 speeds from 3 up to 5 are raised to 5, which moves them into band 1; other
	    // speeds are truncated, so 7.8 becomes 7.
	    if (location.getLocationAccuracyCategory(settings) == 0
	    		&& speed >= 3 && speed < 5)
	        speed = 5;
	    
	    return (int)speed;
	}
	
	/**
	 * Rows are speed bands; only column 1 (seconds) and column 2 (distance, 0 for derived) are
	 * read in this class.
	 */
	private int[][] getReportingValues() {
		return settings.accountInfo.getReportingGPRS();
	}
	
	@Override
	public void locationReported(LocationInf locationReported) {
		// A new report period starts, so the old best fix no longer applies.
		m_locMostAccurate = null;
		
		// Only one better-fix timer is kept; cancelling the previous one stops its thread so a
		// stale check cannot fire.
		if (m_timerBetterFix != null) {
			m_timerBetterFix .cancel();
			m_timerBetterFix = null;
		}
		
		m_timerBetterFix = new Timer("Better Fix");
		// One-shot delay of the minimum better-fix time, seconds times 1000.
		m_timerBetterFix.schedule(getBetterFixTimerTask(), settings.accountInfo.getMinimumBetterFixTime() * 1000);
	}
	
	private TimerTask getBetterFixTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's thread and reports only when getCacheLocationToReport
				// returns a qualifying copy with reason 9.
				LocationInf location = getCacheLocationToReport(m_ILocationServiceListener.getLastReportedLocation());
				if (location != null)
					m_ILocationServiceListener.reportLocation(location);
			}
		};
	}
}
