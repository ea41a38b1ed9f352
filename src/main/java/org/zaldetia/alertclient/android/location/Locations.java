/*
 * Keeps the device's recent positions. Per criteria id it holds the last valid and the last
 * reported LocationInf in hashtables keyed by Integer, and beside them it keeps single slots for
 * the newest valid fix, the last accurate GPS fix, the most accurate fix since the last report and
 * the last WiFi fix. setLastLocation feeds both its table and the newest-fix slot, and
 * getLastValidLocations reads that table back newest first, keeping only fixes that improve on
 * accuracy. The tables are created on the first store, so until then getters return null or an
 * empty Vector. Nothing here is synchronized.
 */
package org.zaldetia.alertclient.android.location;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Locations
{
    
    /**
     * Keyed by new Integer(criteriaId), so a later store for the same id replaces the earlier one.
     * It stays null until setLastLocation first runs.
     */
    private Hashtable           m_hLastValidLocation;
    private Hashtable           m_hLastReportedValidLocation;
    private LocationInf            m_lastReportedLocation;
    private LocationInf            m_lastAccurateGpsLocation;
    private LocationInf            m_mostAccurateLocationSinceReport;
    private LocationInf            m_lastWifiLocation;
    
    private LocationInf            m_lastValidLocation;
    
    

    /**
     * Starts from the entries ordered oldest to newest and walks them backwards. It keeps the
     * newest, then each older one whose horizontal accuracy value is strictly lower than the last
     * one kept. Example: timestamps 1, 2, 3 with accuracy values 50, 20, 30 give [t3 (30), t2
     * (20)]; t1 is dropped because 50 is not below 20. The result is newest first, so its last
     * element is the most accurate.
     */
    public Vector getLastValidLocations()
    {
        Vector vClone = getLastValidLocationsByTimestamp();
        Vector vSorted = new Vector();
        LocationInf lastLocation = null;
        
        for (int nIndex = (vClone.size() - 1); nIndex >= 0; nIndex--)
        {
            LocationInf location = (LocationInf)vClone.elementAt(nIndex);
            boolean isMoreAccurate = false;
            
            if (null != lastLocation)
            {
                isMoreAccurate = (location.getHorizontalAccuracyValue() < lastLocation.getHorizontalAccuracyValue());
            }
            
            if ((null == lastLocation) || isMoreAccurate)
            {
                vSorted.addElement(location);
                lastLocation = location;
            }
            
        }
        return vSorted;
    }
    
    
    /**
     * Insertion sort by ascending timestamp over new LocationInf objects built from each table
     * entry. An item goes before the first element with a larger timestamp, otherwise at the end,
     * so entries with equal timestamps keep their enumeration order. Returns an empty Vector when
     * nothing has been stored.
     */
    private Vector getLastValidLocationsByTimestamp()
    {
        Vector vSorted = new Vector();
        
        if (null != m_hLastValidLocation)
        {
            Enumeration elements = m_hLastValidLocation.elements();
            while (elements.hasMoreElements())
            {
                LocationInf item = new LocationInf(((LocationInf)elements.nextElement()));
                if (0 == vSorted.size())
                {
                    vSorted.addElement(item);
                }
                else
                {
                    for (int nIndex = 0; nIndex < vSorted.size(); nIndex++)
                    {
                        LocationInf vItem = (LocationInf)vSorted.elementAt(nIndex);
                        
                        if (item.getTimestamp() < vItem.getTimestamp())
                        {
                            vSorted.insertElementAt(item, nIndex);
                            break;
                        }
                        else if (nIndex >= (vSorted.size() - 1))
                        {
                            vSorted.addElement(item);
                            break;
                        }
                    }
                }
            }
        }
       
        return vSorted;
    }


    public LocationInf getLastValidLocation()
    {
        return m_lastValidLocation;
    }
    
    public LocationInf getLastWifiLocation()
    {
        return m_lastWifiLocation;
    }

    public void setLastWifiLocation(LocationInf location)
    {
        this.m_lastWifiLocation = location;
    }

    /**
     * Returns the object held in the table itself, so a caller's changes show up in later reads
     * and, when it is the same instance, in getLastValidLocation.
     */
    public LocationInf getLastLocation(int criteriaId)
    {
        if ((null != m_hLastValidLocation) && m_hLastValidLocation.containsKey(new Integer(criteriaId)))
        {
            return (LocationInf)m_hLastValidLocation.get(new Integer(criteriaId));
        }
        return null;
    }


    public void setLastLocation(int criteriaId, LocationInf location)
    {
        if (null == location)
        {
            return;
        }
        if (null == m_hLastValidLocation)
        {
            m_hLastValidLocation = new Hashtable();
        }
        // clone the location
        LocationInf copy = new LocationInf(location);
        // The same object becomes m_lastValidLocation below, so the newest-fix slot and this table
        // entry can share one instance.
        m_hLastValidLocation.put(new Integer(criteriaId), copy);
        // store the latest location
        if (null == m_lastValidLocation)
        {
            m_lastValidLocation = copy;
        }
        else
        {
            // only store the copy if its timestamp is not older than the previous one
            if (location.getTimestamp() >= m_lastValidLocation.getTimestamp())
            {
                // Ties replace the slot, so of two stores with equal timestamps the later call
                // wins. An older timestamp still updates the table but not this slot.
                m_lastValidLocation = copy;
            }
        }
    }
    

    public LocationInf getLastReportedLocation()
    {
        return m_lastReportedLocation;
    }

    public LocationInf getLastReportedLocation(int criteriaId)
    {
        if ((null != m_hLastReportedValidLocation)
                && m_hLastReportedValidLocation.containsKey(new Integer(criteriaId)))
        {
            return (LocationInf)m_hLastReportedValidLocation.get(new Integer(criteriaId));
        }
        return null;
    }

    public void setLastReportedLocation(int criteriaId, LocationInf location)
    {
        if (null == location)
        {
            return;
        }
        // The slot keeps the caller's object, while the table below gets a new LocationInf built
        // from it. A null argument changes neither.
        m_lastReportedLocation = location;
        if (null == m_hLastReportedValidLocation)
        {
            m_hLastReportedValidLocation = new Hashtable();
        }
        m_hLastReportedValidLocation.put(new Integer(criteriaId), new LocationInf(location));
    }
    
    public void setLastAccurateGpsLocation(LocationInf location)
    {
        m_lastAccurateGpsLocation = new LocationInf(location);
    }
    
    public LocationInf getLastAccurateGpsLocation()
    {
        return m_lastAccurateGpsLocation;
    }
    
    public void setMostAccurateLocationSinceReport(LocationInf location)
    {
        if (null == location)
        {
            m_mostAccurateLocationSinceReport = null;
        }
        else if ((null == m_mostAccurateLocationSinceReport) || 
                (location.getHorizontalAccuracyValue() <= m_mostAccurateLocationSinceReport.getHorizontalAccuracyValue()))
        {
            // Uses <= so a fix as accurate as the current one replaces it: with a stored value of
            // 30, a new 30 replaces it and a new 40 is ignored. Passing null clears the slot, so
            // the next fix after a report starts afresh.
            m_mostAccurateLocationSinceReport = new LocationInf(location);
        }
    }

    public LocationInf getMostAccurateLocationSinceReport()
    {
        return m_mostAccurateLocationSinceReport;
    }

}
