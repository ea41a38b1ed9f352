/*
 * Serializable record of one position fix: coordinates, accuracy, speed, bearing, source, mode,
 * satellite count, battery level and optional wifi and cell data. Setters round coordinates to 6
 * decimal places and altitude to 2 through GeneralUtils, and copyLocation or the copy constructor
 * duplicate a fix field by field. A fix counts as valid only when both accuracies differ from -1
 * and the coordinates pass the range and not-both-zero check; setInvalidLocation makes that check
 * fail. Accuracy is graded into four categories against three thresholds from Settings, and speed
 * in mph is derived lazily from metres per second.
 */
package org.zaldetia.alertclient.android.location;

import java.io.Serializable;

import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.LatLng;
import org.zaldetia.alertclient.android.misc.settings.Settings;

public class LocationInf implements Serializable
{
	public static final int LOCATION_SOURCE_GPS					=0;
	public static final int LOCATION_SOURCE_AGPS				=1;
	public static final int LOCATION_SOURCE_BB_GEOLOCATION		=2;
	public static final int LOCATION_SOURCE_BB_GEOLOCATION_CELL	=3;
	public static final int LOCATION_SOURCE_BB_GEOLOCATION_WLAN	=4;
	
	public static final int LOCATION_SOURCE_SSC					=5;
	
	public static final int LOCATION_SOURCE_RFID_BASE			=6;
	public static final int LOCATION_SOURCE_NETWORK				=7;
	public static final int LOCATION_SOURCE_UNKNOWN				=8;
	public static final int LOCATION_SOURCE_FUSION				=9;
	
	/**
	 * Indexed by the LOCATION_SOURCE_* constants, so the two must stay in the same order;
	 * getLocationSourceText relies on it.
	 */
	public static final String[] LOCATION_SOURCE = {"GPS", "aGPS", "Geo", "Cell", "WiFi", "SSC", "RF Base", "Network", "Unknown", "Fusion"};

	
	public static final int ACCURACY_VERY_GOOD = 0;
	public static final int ACCURACY_GOOD = 1;
	public static final int ACCURACY_POOR = 2;
	public static final int ACCURACY_VERY_POOR = 3;
	
	/**
	 * Indexed by the ACCURACY_* constants returned from getLocationAccuracyCategory.
	 */
	public static final String[] ACCURACY = {"Very Good", "Good", "Poor", "Very Poor"};
	
	/**
	 * -1 means not yet computed; getSpeedMPH fills it from m_fSpeed on the first call.
	 */
	double m_dbSpeedMPH=-1; // speed in mph
	
	/**
	 * Stays -1 unless setNoOfSats is called while the source is marked as GPS.
	 */
	private int m_iNoOfSats=-1;
	private boolean m_bIsSourceGPS;
	
	float m_fCourse, m_fSpeed;
	long m_lTimestamp;
	double m_dbLatitude, m_dbLongitude, m_dbAltitude;
	float m_fHorizontalAccuracy, m_fVerticalAccuracy;
	int m_iLocationSource, m_iLocationMode;
	
	public int m_iReportReason=-1;
	
	public int m_iBatteryLevel = -1;
	
	private boolean suppressConfirmationRequest;
	
	private String wifiData;
	
	private String cellData;

	/**
	 * The resulting fix passes isValidLocation, since both accuracies are 1 and the coordinates
	 * are in range and nonzero, while source and mode are -1.
	 */
	public LocationInf()
	{
		super();
		
		m_dbSpeedMPH = -1; // speed in mph, -1 as no valid value.
		m_fCourse = 45;
		m_fSpeed = 2;
		m_lTimestamp = System.currentTimeMillis();

		m_dbLatitude = 55.1234;
		m_dbLongitude = -1.5123;
		m_fHorizontalAccuracy = 1;
		m_fVerticalAccuracy = 1;
		
		m_iLocationSource = -1; // no valid value
		m_iLocationMode = -1; // start at not known
	}
	
	/**
	 * A null argument yields an invalid location rather than an exception.
	 */
	public LocationInf(LocationInf li)
	{
		super();
		if (null != li)
			copyLocation(li);			
		else
			setInvalidLocation();
	}
	
	public boolean isValidLocation()
	{
		// Only an accuracy of exactly -1 marks a fix invalid; other negatives pass here, though
		// getLocationAccuracyCategory grades them very poor.
		if (m_fHorizontalAccuracy != -1
				&& m_fVerticalAccuracy != -1 && isCoordinateValid(m_dbLatitude, m_dbLongitude))
			return true;
		else
			return false;
	}
	
	/**
	 * Only position, motion, accuracy and source are reset, with the timestamp set to now; mode,
	 * satellite count, GPS flag, battery, report reason and the wifi and cell data are left
	 * untouched.
	 */
	public void setInvalidLocation()
	{
		m_dbSpeedMPH = -1; // speed in mph, -1 as no valid value.
		m_fCourse = 0;
		m_fSpeed = 0;
		m_lTimestamp = System.currentTimeMillis();

		m_dbLatitude = 0;
		m_dbLongitude = 0;
		m_dbAltitude = 0;
		m_fHorizontalAccuracy = -1; // clear horizontal accuracy
		m_fVerticalAccuracy = -1;	
		
		m_iLocationSource = -1;
	}

	/**
	 * Call setSourceIsGps(true) first; otherwise the count is dropped.
	 */
	public void setNoOfSats(int iNoOfSats)
	{
		//only count GPS fix fom no of sats in view
		if (m_bIsSourceGPS)
			m_iNoOfSats = iNoOfSats;
	}
		
	public void setBatteryLevel(int iBatLev)
	{
		m_iBatteryLevel = iBatLev;
	}
	
	public void setAltitude(double a)
	{
		m_dbAltitude = GeneralUtils.round(a,2);
	}

	public void setLatitude(double l)
	{
		m_dbLatitude = GeneralUtils.round(l,6);
	}
	
	public void setLongitude(double l)
	{
		m_dbLongitude = GeneralUtils.round(l,6);
	}
	
	public void copyLocation(LocationInf li)
	{		
		// The mph cache is cleared rather than copied, so getSpeedMPH recomputes it from the
		// copied m_fSpeed, and a value given through setSpeedMph on the source is not carried
		// over.
		this.m_dbSpeedMPH = -1;
		this.m_fCourse = li.m_fCourse;
		this.m_fSpeed = li.m_fSpeed;
		this.m_lTimestamp = li.getTimestamp();
		this.m_fHorizontalAccuracy = li.m_fHorizontalAccuracy;
		this.m_fVerticalAccuracy = li.m_fVerticalAccuracy;
		
		// Going through the setters re-rounds the source coordinates and altitude.
		this.setLatitude(li.getLatitude());
		this.setLongitude(li.getLongitude());
		this.setAltitude(li.getAltitude());
		
		this.m_iBatteryLevel = li.m_iBatteryLevel;
		this.m_iReportReason = li.m_iReportReason;
		this.m_iNoOfSats = li.m_iNoOfSats;
		this.m_bIsSourceGPS = li.m_bIsSourceGPS;
		this.m_iLocationSource = li.m_iLocationSource;
		this.m_iLocationMode = li.m_iLocationMode;

		this.suppressConfirmationRequest = li.isSuppressConfirmationRequest();
		this.wifiData = li.wifiData;
		this.cellData = li.cellData;
	}
	
	public void setSourceIsGps(boolean b)
	{
		m_bIsSourceGPS = b;
	}
	
	public boolean isSourceGps()
	{
		return m_bIsSourceGPS;
	}

	public void setTimestamp(long l)
	{
		m_lTimestamp = l;
	}

	public long getTimestamp()
	{
		return m_lTimestamp;
	}

	public double getLatitude()
	{
		return m_dbLatitude;
	}

	public double getLongitude()
	{
		return m_dbLongitude;
	}
	
	public double getAltitude()
	{
		return m_dbAltitude;
	}
	
	/*
	 *  latitude and longitude scaled by 100000 and truncated to int for the map
	 */
	public int getLatitudeForMap() throws NumberFormatException
	{	
		// Example: latitude 55.123456 becomes 5512345; the cast truncates toward zero, so
		// -1.512349 becomes -151234.
		return (int) (getLatitude() * 100000);
	}

	public int getLongitudeForMap() throws NumberFormatException
	{			
		return (int) (getLongitude() * 100000);
	}

	/**
	 * Example: 55.25 gives the string "55.25", which becomes "5525" without the point and is
	 * parsed to 5525.
	 */
	private int removePointFromValue(double d) throws NumberFormatException
	{
		// convert to string
		String sTemp = Double.toString(d);
		
		// remove point.
		sTemp = sTemp.substring(0,sTemp.indexOf(".")) 
							+ sTemp.substring(sTemp.indexOf(".") + 1);
		// return as an int	
		return Integer.parseInt(sTemp);
	}
	
	/*
	 * lat lng getter
	 */
	public LatLng getLatLng()
	{
		return new LatLng(m_dbLatitude, m_dbLongitude);
	}

	/*
	 * speed / bearing getters / setters
	 */
	public void setBearing(float f)
	{
		m_fCourse = f;
	}
	
	public int getBearing()
	{
		return (int) m_fCourse;
	}
	
	public String getBearingText()
	{		
		// Sixteen compass points, each 22.5 degrees wide and centred on its heading; example: 40
		// falls in [33.75, 56.25) and gives NE. Courses below 0 or from 360 upward match no range
		// and return an empty string.
		if (m_fCourse >= 0 && m_fCourse < 11.25)
			return "N";
		if (m_fCourse >= 11.25 && m_fCourse < 33.75)
			return "NNE";
		if (m_fCourse >= 33.75 && m_fCourse < 56.25)
			return "NE";
		if (m_fCourse >= 56.25 && m_fCourse < 78.75)
			return "ENE";
		if (m_fCourse >= 78.75 && m_fCourse < 101.25)
			return "E";
		if (m_fCourse >= 101.25 && m_fCourse < 123.75)
			return "ESE";
		if (m_fCourse >= 123.75 && m_fCourse < 146.25)
			return "SE";
		if (m_fCourse >= 146.25 && m_fCourse < 168.75)
			return "SSE";
		if (m_fCourse >= 168.75 && m_fCourse < 191.25)
			return "S";
		if (m_fCourse >= 191.25 && m_fCourse < 213.75)
			return "SSW";
		if (m_fCourse >= 213.75 && m_fCourse < 236.25)
			return "SW";
		if (m_fCourse >= 236.25 && m_fCourse < 258.75)
			return "WSW";
		if (m_fCourse >= 258.75 && m_fCourse < 281.25)
			return "W";
		if (m_fCourse >= 281.25 && m_fCourse < 303.75)
			return "WNW";
		if (m_fCourse >= 303.75 && m_fCourse < 326.25)
			return "NW";
		if (m_fCourse >= 326.25 && m_fCourse < 348.75)
			return "NNW";
		if (m_fCourse >= 348.75 && m_fCourse < 360)
			return "N";
		
		return "";
	}
	
	public void setSpeed(float f)
	{
		m_fSpeed = f;
	}
	
	public double getSpeedMetresPerSecond()
	{
		return (double) m_fSpeed;
	}
	
	public void setSpeedMph(double d)
	{
		m_dbSpeedMPH = d;
	}
	
	public double getSpeedMPH()
	{
		// if value not set
		if (m_dbSpeedMPH == -1)
		{
			// convert and set if not negative also
			if (m_fSpeed >= 0.0)
				m_dbSpeedMPH = GeneralUtils.round(GeneralUtils.getSpeedMilesPerHourFromKnots(GeneralUtils.getSpeedKnotsFromMetresPerSecond(m_fSpeed)) ,1);
			else
				m_dbSpeedMPH = 0; // report 0 speed as invalid
		}
		return m_dbSpeedMPH;
	}
	
	/*
	 * accuracy setters / getters
	 */
	public void setHorizontalAccuracy(double h)
	{
		// Stored as a float, so a double accuracy loses precision; the getter then rounds to 2
		// decimals.
		m_fHorizontalAccuracy = (float) h;
	}
	
	public double getHorizontalAccuracyValue()
	{
		// round to 2 dp
		return GeneralUtils.round(m_fHorizontalAccuracy,2);
	}
	
	public void setVerticalAccuracy(double v)
	{
		m_fVerticalAccuracy = (float) v;
	}
	
	public double getVerticalAccuracyValue()
	{
		// round to 2 dp
		return GeneralUtils.round(m_fVerticalAccuracy,2);
	}
	
	public int getLocationAccuracyCategory(Settings settings)
	{	
		// -1 is returned if no valid accuracy is returned with the fix
		if (m_fHorizontalAccuracy < 0)
			return ACCURACY_VERY_POOR;
		else if (m_fHorizontalAccuracy <= settings.accountInfo.getAccuracyLevel(0))
			return ACCURACY_VERY_GOOD;
		else if (m_fHorizontalAccuracy <= settings.accountInfo.getAccuracyLevel(1))
			return ACCURACY_GOOD;
		else if (m_fHorizontalAccuracy <= settings.accountInfo.getAccuracyLevel(2))
			return ACCURACY_POOR;
		// anything outwith is set to very poor
		return ACCURACY_VERY_POOR;
	}
	
	public String getLocationAccuracyCategoryName(Settings settings)
	{
		int iCategory = getLocationAccuracyCategory(settings);
		// getLocationAccuracyCategory returns only 0 to 3, so the empty-string branch is a guard.
		if (iCategory >= 0 && iCategory < LocationInf.ACCURACY.length)
			return LocationInf.ACCURACY[iCategory];
		else
			return "";
	}
	
	/*
	 * is lat long valid
	 */
	public static boolean isCoordinateValid(double dbLatitude, double dbLongitude)
	{
		//WGS 84, earths reference coordinate system. We will reject if not within this range
		return isValidLatitude(dbLatitude) && isValidLongitude(dbLongitude) && (dbLatitude != 0 || dbLongitude != 0);
	}
	
	public static boolean isValidLatitude(double dbLatitude)
	{
		return dbLatitude >= -90 && dbLatitude <= 90;
	}

	public static boolean isValidLongitude(double dbLongitude)
	{
		return dbLongitude >= -180 && dbLongitude <= 180;
	}
		
	/*
	 * is it from an accurate source?
	 */	
	public boolean isAccurateLocationSource()
	{
		// Only the GPS, assisted GPS and fusion sources count as accurate; network, cell, wifi and
		// unknown sources do not.
		if (getLocationSource() == LocationInf.LOCATION_SOURCE_GPS) 
			return true;
		else if (getLocationSource() == LocationInf.LOCATION_SOURCE_AGPS) 
			return true;
		else if (getLocationSource() == LocationInf.LOCATION_SOURCE_FUSION) 
			return true;

		return false;
	}
	
	/*
	 * location source getters/setters
	 */
	public int getLocationSource()
	{
		return m_iLocationSource;
	}
	
	public int getLocationMode()
	{
		return m_iLocationMode;
	}
	
	public String getLocationSourceText()
	{
		// Returns "?" for -1, the unset value, or any other out-of-range code.
		if (m_iLocationSource >= 0 && m_iLocationSource < LOCATION_SOURCE.length)
			return LOCATION_SOURCE[m_iLocationSource];
		else
			return "?";
	}
	
	public void setLocationSource(int source)
	{
		m_iLocationSource = source;
	}
	
	public void setLocationMode(int mode)
	{
		m_iLocationMode = mode;
	}	
	
	public int getNoOfSats()
	{
		return m_iNoOfSats;
	}
	
	public boolean isSuppressConfirmationRequest() {
		return suppressConfirmationRequest;
	}

	public void setSuppressConfirmationRequest(boolean suppressConfirmationRequest) {
		this.suppressConfirmationRequest = suppressConfirmationRequest;
	}
	
	public boolean hasGeolocationData()
	{
		return hasCellData() || hasWifiData();
	}
	
	/**
	 * An empty string counts as no data.
	 */
	public boolean hasCellData()
	{
		return cellData != null && cellData.length() > 0;
	}
	
	public boolean hasWifiData()
	{
		return wifiData != null && wifiData.length() > 0;
	}

	public String getWifiData()
	{
		return wifiData;
	}

	public void setWifiData(String wifiData)
	{
		this.wifiData = wifiData;
	}
	
	public String getCellData()
	{
		return cellData;
	}

	public void setCellData(String cellData)
	{
		this.cellData = cellData;
	}
}
