/*
 * Gets one location fix at a time from Android's LocationManager and wraps it as a LocationInf
 * carrying WiFi and cell identifiers. getLocation picks a provider from the criteria for the id
 * and registers this object for updates on the listener's main looper. It then blocks on
 * m_oAsyncLock while repeatedly starting WiFi scans. onLocationChanged filters each delivered fix;
 * when it accepts one, it stores it in m_locationAsync and wakes the waiting thread. A broadcast
 * receiver fills wifiResults under the wifiManager monitor, and getWifiString reads the list
 * afterwards under the same monitor.
 */
package org.zaldetia.alertclient.android.location.behaviour;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import java.util.List;
import java.util.Vector;

import org.zaldetia.alertclient.IAndroidListener;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.location.LocationMode;
import org.zaldetia.alertclient.android.location.exception.CriteriaException;
import org.zaldetia.alertclient.android.location.exception.LocationBehaviourException;
import org.zaldetia.alertclient.android.location.exception.LocationException;
import org.zaldetia.alertclient.android.location.exception.LocationProviderInitialisationException;
import org.zaldetia.alertclient.android.location.impl.DefaultLocationBehaviour;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.permission.Permission;

public class AndroidLocationBehaviour extends DefaultLocationBehaviour implements ILocationBehaviour, LocationListener
{
    IAndroidListener   androidListener;
    LocationManager locationManager;
    
    String provider;
    
    private WifiManager        wifiManager;
    /**
     * Cleared before each scan; set by the receiver once results arrive, whether or not any were
     * returned.
     */
    boolean wifiScanComplete;
    /**
     * Ordered strongest signal first, and touched only while holding the wifiManager monitor.
     */
    Vector<AndroidWifiResult> wifiResults;
    /**
     * Time of the last non-empty scan result, checked by getWifiString.
     */
    long wifiResultTime;

    
    /**
     * When true, the wait loop in getLocation exits without waiting for a fix.
     */
    boolean            locationUpdateStopped;
    
    /**
     * Written by onLocationChanged and returned by getLocation. It is reset to null at the start
     * of each request.
     */
    private Location    m_locationAsync;
    /**
     * Snapshot of the last accepted fix, kept across requests, used to drop deliveries that repeat
     * it exactly.
     */
    private LocationDetail    m_locationAsyncPrevious;
    
    private static final String    POSITION_EXTRA_SATELLITES = "satellites";
    
    private static final String POSITION_EXTRA_MEANCN0 = "meanCn0";
    private static final String POSITION_EXTRA_MAXCN0 = "maxCn0";
    
    /**
     * Time of the last accepted GPS fix or provider reset. getLocation resets the provider once
     * this is 1200 seconds old for criteria id 0.
     */
    private long m_iLastValidGps;
    
    /**
     * Monitor on which getLocation waits and onLocationChanged notifies.
     */
    private final Object    m_oAsyncLock;

    public AndroidLocationBehaviour(IClientListener listener, IAndroidListener androidListener,  ICriteriaBehaviour criteria)
    {
        super(listener, criteria);
        
        this.androidListener = androidListener;
        m_oAsyncLock = new Object();
        // resetProvider and initialiseListeners both call into locationManager, so it is fetched
        // before them.
        locationManager = (LocationManager) this.androidListener.getAndroidContext().getSystemService(Context.LOCATION_SERVICE);
        resetProvider();
        initialiseListeners();
        initialiseWifi();
    }

    
    private void initialiseWifi()
    {
        // Runs once: a set wifiManager means the list exists and the receiver is already
        // registered.
        if (null != wifiManager)
        {
            return;
        }
        
        wifiResults = new Vector<AndroidWifiResult>();
        
        wifiManager = (WifiManager)clientListener.context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        
        androidListener.getAndroidContext().registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Logger.debug("Received broadcast", "action", intent != null ? intent.getAction() : "null");
                
                // Holds the same monitor as scanWifi and getWifiString, so the list is not read
                // while it is being rebuilt.
                synchronized (wifiManager)
                {
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    
                // A null or empty scan keeps the previous list and time, but the scan is still
                // marked complete below.
                if (null != scanResults && scanResults.size() > 0)
                {
                    // store results sorted by signal level
                    wifiResults.clear(); 
                    wifiResultTime = System.currentTimeMillis();
                    
                    for(ScanResult result : scanResults)
                    {
                        Logger.trace(" > WiFi", "BSSID", result.BSSID, "SSID", result.SSID, "level", result.level);

                        AndroidWifiResult item = new AndroidWifiResult();
                        item.BSSID = result.BSSID;
                        item.SSID = result.SSID;
                        item.level = result.level;
                        
                        // store highest (best) at top - so insert at this position
                        for (int nIndex = 0; nIndex < wifiResults.size(); nIndex++)
                        {
                            // Inserts before the first entry with an equal or weaker level,
                            // keeping descending order. Example: levels -70, -50, -60 arriving in
                            // that order end as -50, -60, -70, and an equal level lands before the
                            // existing entry.
                            AndroidWifiResult container = wifiResults.get(nIndex);
                            if (item.level >= container.level)
                            {
                                wifiResults.add(nIndex, item);
                                item = null;
                                break;
                            }
                        }
                        if (null != item)
                        {
                            wifiResults.add(item);
                        }
                    }
                }
                    wifiScanComplete = true;
                }
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private String getCellString()
    {
        StringBuffer buffer = new StringBuffer();
        
        int MCC = GeneralDeviceInfo.getMCC();
        int MNC = GeneralDeviceInfo.getMNC();
        int cid = GeneralDeviceInfo.getCellId();
        int lac = GeneralDeviceInfo.getLac();
        // All four values must be positive, otherwise the string is empty. The result reads
        // MCC,MNC,cid,lac in that order.
        if ((MCC > 0) && (MNC > 0) && (cid > 0) && (lac > 0))
        {
            buffer.append(MCC);
            buffer.append(',');
            buffer.append(MNC);
            buffer.append(',');
            buffer.append(cid);
            buffer.append(',');
            buffer.append(lac);
        }
        return buffer.toString();
    }
    
    private String getWifiString()
    {
        StringBuffer buffer = new StringBuffer();
        
        synchronized (wifiManager)
        {
        // Results older than 12 seconds give an empty string. Otherwise entries are BSSID,level
        // joined by ';', strongest first; two access points at -50 and -60 give "a,-50;b,-60".
        if (GeneralUtils.getSecondsElapsed(wifiResultTime) <= 12)
        {
            for (AndroidWifiResult result : wifiResults)
            {
                if (buffer.length() > 0)
                {
                    buffer.append(';');
                }
                buffer.append(result.BSSID);
                buffer.append(',');
                buffer.append(result.level);
            }
        }
        }
        
        return buffer.toString();
        
    }


    private void initialiseListeners()
    {
        // Without location permission no GPS status listener is added. The listener only logs, so
        // fixes are unaffected either way.
        if (!Permission.isPermitted(androidListener.getAndroidContext(), Permission.RequiredPermission.Location))
        {
            return;
        }
        
        // GPS Status events
        locationManager.addGpsStatusListener(new GpsStatus.Listener(){

            @Override
            public void onGpsStatusChanged(int event)
            {
                
                switch(event){
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        Logger.trace(String.format("GPS Status: %s", "First Fix"));
                    break;
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    break;
                    case GpsStatus.GPS_EVENT_STARTED:
                        Logger.trace(String.format("GPS Status: %s", "Started"));
                    break;
                    case GpsStatus.GPS_EVENT_STOPPED:
                        Logger.trace(String.format("GPS Status: %s", "Stopped"));
                    break;
                    default:
                        Logger.trace(String.format("GPS Status: %d", event)); 
                    break;
                }
            }
            
        });

    }
    
    private void scanWifi()
    {
        // Clearing under the receiver's monitor means getWifiString returns nothing until a later
        // scan delivers results.
        synchronized (wifiManager)
        {
            wifiScanComplete = false;
            
            wifiResults.clear();
            boolean scanStarted = wifiManager.startScan();
            boolean wifiEnabled = wifiManager.isWifiEnabled();
            
            Logger.trace("WiFi Scan", "scanStarted", scanStarted, "wifiEnabled", wifiEnabled);
        }
    }


    @Override
    public LocationInf getLocation(int criteriaId, boolean checkCharging) throws LocationBehaviourException,
            LocationException, InterruptedException
    {
        try
        {
            // A CriteriaException from this lookup is rethrown below as a
            // LocationProviderInitialisationException.
            Criteria criteria = (Criteria)this.m_ICriteriaBehaviour.getCriteria(criteriaId);
            // Initialise Location Manager / Listener
            if (isProviderInitialisationRequired(criteria))
            {
                // A new provider is chosen only when none is set or the criteria differ from the
                // last ones used, so repeated calls with the same id keep their provider.
                initialiseProvider(criteria);
            }
        
            if ((criteriaId == 0) && (GeneralUtils.getSecondsElapsed(m_iLastValidGps) >= 1200))
            {
                // reset the provider if 20 minutes have passed since the last valid GPS fix or reset
                resetProvider();                
            }
            
            int timeOutSeconds = getLocationTimeout(criteriaId, checkCharging);
        
            Location location = getLocation(criteriaId, timeOutSeconds);
            LocationInf locationInf = getLocationInf(location);
            
            // Must follow getLocationInf, because it overwrites the source set there.
            setMetaData(locationInf, location, criteriaId);
            
            return locationInf;
        }
        catch (CriteriaException e)
        {
            throw new LocationProviderInitialisationException("LocationProvider Initialisation: Criteria failure. "
                    + e.getMessage());
        }
    }
    
    private LocationInf getLocationInf(Location location)
    {
        // The timestamp is when this object is built, not the Android fix time. A null location
        // yields an invalid entry that can still carry WiFi and cell data.
        LocationInf locationData = new LocationInf();
        locationData.setTimestamp(System.currentTimeMillis());
        if (null == location)
        {
            locationData.setInvalidLocation();
        }
        else
        {
            
            locationData.setSpeedMph(-1.0);
            locationData.setBearing(location.getBearing());
            locationData.setSpeed(location.getSpeed());
            locationData.setHorizontalAccuracy(location.getAccuracy());

            locationData.setLatitude(location.getLatitude());
            locationData.setLongitude(location.getLongitude());
            locationData.setAltitude(location.getAltitude());
            locationData.setBatteryLevel(-1);
            locationData.m_iReportReason = (byte)-1;
            
            // Only GPS sets the source here; other providers get theirs from setMetaData.
            locationData.setSourceIsGps(getLocationSource(location) == 0);
            
            if (locationData.isSourceGps())
            {
                locationData.setLocationSource(0);
            }
            
            locationData.setNoOfSats(getSatelliteInfo(location, POSITION_EXTRA_SATELLITES));
        }
        
        String cellData = getCellString();
        String wifiData = getWifiString();
        // Cell data is attached only alongside non-empty WiFi data, and it may itself be empty
        // when any cell value is missing.
        if (wifiData.length() > 0)
        {
            locationData.setWifiData(wifiData);
            locationData.setCellData(cellData);
        }
        
        return locationData;
    }

    private Location getLocation(int criteriaId, int timeOutSeconds) throws LocationException,
            InterruptedException
    {
        // Throws before any listener is registered when location permission is missing.
        if (!Permission.isPermitted(androidListener.getAndroidContext(), Permission.RequiredPermission.Location))
        {
            throw new LocationException("Location Not Permitted");
        }
        
        // Cleared so that a fix from an earlier request is not returned by this one.
        m_locationAsync = null;
        
        long dateStart = System.currentTimeMillis();

        try
        {
            // Updates come at most every 1000 ms with no minimum distance. They are delivered on
            // the main looper, so onLocationChanged runs on that thread while this one waits.
            locationManager.requestLocationUpdates(provider, 1000, 0, this, androidListener.getMainLooper());
            
            synchronized (m_oAsyncLock)
            {
                try
                {
                    while (!locationUpdateStopped)
                    {
                        // Checked before each wait, so a fix that arrived before the lock was
                        // taken, when notify had no waiter, is still seen.
                        if (m_locationAsync != null)
                        {
                            break;
                        }

                        long iMsElapsed = GeneralUtils.getMillisecondsElapsed(dateStart);

                        if (iMsElapsed >= (timeOutSeconds * 1000))
                        {
                            break;
                        }
                        
                        // A fresh WiFi scan starts on each pass, so the WiFi string built
                        // afterwards comes from the latest scan.
                        scanWifi();

                        long iWaitMs = (timeOutSeconds * 1000) - iMsElapsed;
                        
                        // wait the remainder to allow for WiFi to complete scan
                        if (iWaitMs >= 10000)
                        {
                            // Caps each wait at 10 seconds so the loop rescans WiFi periodically.
                            // Example: a 60 second timeout with no fix scans at about 0, 10, 20,
                            // 30, 40 and 50 seconds.
                            iWaitMs = 10000;
                        }
                            
                        if (iWaitMs > 0)
                        {
                            m_oAsyncLock.wait(iWaitMs);
                        }
                    }
                    
                    if (!locationUpdateStopped && (m_locationAsync == null))
                    {
                        Logger.info("Location update expired", "Timeout", timeOutSeconds);
                    }
                }
                catch (InterruptedException e)
                {
                }
            }
            
        }
        finally
        {
            // An interrupt is swallowed inside and ends the wait early. On every exit this removes
            // the listener before returning.
            locationManager.removeUpdates(this);
        }
        // Null when the timeout passed, the wait was interrupted, or locationUpdateStopped was set
        // with no fix.
        return m_locationAsync;
    }

    private void setMetaData(LocationInf location, Location androidLocation, int criteriaId)
    {
        int source = getLocationSource(androidLocation);
        // -1 means there was no location, or its provider was not gps, network or passive; the
        // criteria's mode then supplies the source.
        location.setLocationSource((source == -1) ? LocationMode.getLocationSource(criteriaId) : source);
        location.setNoOfSats(getSatelliteInfo(androidLocation, POSITION_EXTRA_SATELLITES));
    }
    
    
    protected int getSatelliteInfo(Location location, String sExtra)
    {
        int index = -1;
        
        if ((null != location) && (null != location.getExtras()))
        {
            // Bundle.getInt returns 0 for a missing key, so a fix with extras but no such entry
            // yields 0 rather than -1.
            index = location.getExtras().getInt(sExtra);
        }
        
        return index;
    }
    
    @Override
    public void resetProvider()
    {
        try
        {
            Logger.info("GPS Reset - Clearing GPS data");
            
            // Sent to the GPS provider whatever provider is in use. Any failure is logged and
            // swallowed, so construction and getLocation carry on.
            this.locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
    
            Bundle params = new Bundle();
            this.locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", params);
            this.locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", params);
            // Restarting this timer keeps the 20 minute check in getLocation from firing again
            // right after a reset.
            m_iLastValidGps = System.currentTimeMillis();
        }
        catch (Throwable t)
        {
            Logger.info("Exception thrown resetting location listener: " + t.getMessage());
        }
    }
    
    private boolean isProviderInitialisationRequired(Criteria criteria)
    {
        // True when no provider is chosen yet, when no criteria are stored, or when the new
        // criteria are null or differ by equals from the stored ones.
        if (provider == null)
        {
            return true;
        }

        if (m_criteria == null)
        {
            return true;
        }

        if ((criteria != null) && (m_criteria == null))
        {
            return true;
        }

        if ((criteria == null) && (m_criteria != null))
        {
            return true;
        }

        if ((criteria != null) && !criteria.equals(m_criteria))
            return true;

        return false;
    }


    private void initialiseProvider(Criteria criteria) throws LocationProviderInitialisationException,
            LocationException
    {
        try
        {
            // Stored before the lookup, so after a failure the new criteria are already recorded.
            // provider is null if no enabled provider matched.
            m_criteria = criteria;
            provider = locationManager.getBestProvider((Criteria)m_criteria, true);
            
            if (null == provider)
            {
                throw new LocationProviderInitialisationException("LocationProvider Initialisation: Provider is null");
            }
        }
        catch (SecurityException s)
        {
            throw new LocationProviderInitialisationException("LocationProvider Initialisation: Security Exception. "
                    + s.getMessage());
        }
        catch (Throwable t)
        {
            // The null-provider exception thrown above also lands here and is rethrown with this
            // handler's message prefix.
            throw new LocationProviderInitialisationException("LocationProvider Initialisation: Exception. "
                    + t.getMessage());
        }
    }
    
    
    private int getLocationSource(Location location)
    {
        // Maps gps to 0 and both network and passive to 2; anything else, or a missing location or
        // provider, gives -1.
        int source = -1;
        
        if ((null != location) && (null != location.getProvider()))
        {
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
            {
                source = 0;
            }
            else if (location.getProvider().equals("passive"))
            {
                source = 2;
            }
            else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
            {
                source = 2;
            }
        }
        return source;
        
    }
    
    
    private boolean isSatelliteQualityOK(Location location)
    {
        boolean isOK = true;
        
        // if we have specified a number of sats, check the number of sats is above the minimum specified
        if ((settings.accountInfo.getMinGpsSatellites() > 0) 
                && (settings.accountInfo.getMinGpsSatellites() > getSatelliteInfo(location, POSITION_EXTRA_SATELLITES)))
        {
            isOK = false;
        }
        // if we have specified a signal strength, check the strongest sat signal strength is above the minimum specified
        if (isOK && (settings.accountInfo.getMinMaxSatCn0() > 0) 
                && (settings.accountInfo.getMinMaxSatCn0() > getSatelliteInfo(location, POSITION_EXTRA_MAXCN0)))
        {
            isOK = false;
        }
        // if we have specified an averge signal strength, check the average signal strength is above the minimum specified
        if (isOK && (settings.accountInfo.getMinMeanSatCn0() > 0) 
                && (settings.accountInfo.getMinMeanSatCn0() > getSatelliteInfo(location, POSITION_EXTRA_MEANCN0)))
        {
            isOK = false;
        }
        
        return isOK; 
    }
    
    
    @Override
    public void onLocationChanged(Location location)
    {
        // Fixes are filtered in order: null or invalid coordinates, then an exact repeat of the
        // last accepted fix, then GPS signal quality. A rejected fix leaves the waiter sleeping.
        if ((null == location) || !LocationInf.isCoordinateValid(location.getLatitude(), location.getLongitude()))
        {
            return;
        }
        // The previous fix survives across requests, so a provider repeating an identical position
        // can leave the next request waiting until its timeout.
        if ((null != m_locationAsyncPrevious) && m_locationAsyncPrevious.isSameLocation(location))
        {
            return;
        }
        int locationSource = getLocationSource(location);
        
        // for a GPS position, check the satellite signal quality
        if (locationSource == 0)
        {
            if (!isSatelliteQualityOK(location))
            {
                Logger.trace("Poor GPS signal", 
                        "sats", getSatelliteInfo(location, POSITION_EXTRA_SATELLITES),
                        "max", getSatelliteInfo(location, POSITION_EXTRA_MAXCN0),
                        "mean", getSatelliteInfo(location, POSITION_EXTRA_MEANCN0));
                
                return;
            }
        }
        
        // Written before taking the lock to notify; the waiter reads it after reacquiring the
        // lock.
        m_locationAsync = location;
        m_locationAsyncPrevious = new LocationDetail(location);
        
        if (locationSource == 0)
        {
            Logger.trace("Good GPS signal", 
                    "sats", getSatelliteInfo(location, POSITION_EXTRA_SATELLITES),
                    "max", getSatelliteInfo(location, POSITION_EXTRA_MAXCN0),
                    "mean", getSatelliteInfo(location, POSITION_EXTRA_MEANCN0));
            
            // Only accepted GPS fixes push back the 20 minute provider reset.
            m_iLastValidGps = System.currentTimeMillis();
        }
        
        synchronized (m_oAsyncLock)
        {
            m_oAsyncLock.notify();
        }
    }
    
    
    @Override
    public void onProviderDisabled(String provider)
    {
    }
    
    @Override
    public void onProviderEnabled(String provider)
    {
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }


    private int getLocationTimeout(int criteriaId, boolean checkCharging)
    {
        // A charging check with a non-zero criteria id gets 30 seconds; every other case gets 60.
        if (checkCharging)
        {
            if (criteriaId == 0)
            {
                return 60;
            }
            else
            {
                return 30;
            }
        }
        return 60;
    }
 

    /**
     * isSameLocation compares latitude, longitude, altitude and accuracy exactly, so a change in
     * bearing or speed alone still counts as the same location.
     */
    class LocationDetail
    {
        double    m_dbLatitude;
        double    m_dbLongitude;
        double    m_dbAltitude;
        float     m_fCourse;
        float     m_fSpeed;
        float     m_fHorizontalAccuracy;
        
        LocationDetail(Location location)
        {
            m_dbLatitude = location.getLatitude();
            m_dbLongitude = location.getLongitude();
            m_dbAltitude = location.getAltitude();
            m_fCourse =location.getBearing();
            m_fSpeed = location.getSpeed();
            m_fHorizontalAccuracy = location.getAccuracy();
    
        }
        
        public boolean isSameLocation(Location location)
        {
            if (m_dbLatitude != location.getLatitude())
                return false;
            
            if (m_dbLongitude != location.getLongitude())
                return false;
            
            if (m_dbAltitude != location.getAltitude())
                return false;
            
            if (m_fHorizontalAccuracy != location.getAccuracy())
                return false;
            
            return true;
        }
        

    }

}
