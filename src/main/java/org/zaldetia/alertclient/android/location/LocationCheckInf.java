/*
 * Plain data holder for one location check: a service status from the four LOCATION_SERVICE
 * constants, alongside distance, speed and elapsed-time figures with their report limits.
 */
package org.zaldetia.alertclient.android.location;

public class LocationCheckInf
{
	public static final int LOCATION_SERVICE_OK = 0;
	public static final int LOCATION_SERVICE_DISABLED = 1;
	public static final int LOCATION_SERVICE_DENIED = 2;
	public static final int LOCATION_SERVICE_NA = 3;
	
    /**
     * -1 means not yet set; the constructor overwrites it.
     */
    public int m_iLocationServiceStatus = -1;
    public int m_iLocationMode = -1;
	public double m_dbDistanceSinceLastReport = 0.0; 
	public double m_dbMaxDistanceBeforeReport = 0.0;
	public double m_dbSpeedBetweenPositions=0.0;
	public long m_lTimeSinceReport = 0;
	public long m_lMaxTimeBeforeReport = 0;
	
	public LocationCheckInf(int iLocationServiceStatus)
	{
		super();
		m_iLocationServiceStatus = iLocationServiceStatus;
	}
}
