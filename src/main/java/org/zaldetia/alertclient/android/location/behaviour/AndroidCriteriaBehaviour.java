package org.zaldetia.alertclient.android.location.behaviour;

import android.location.Criteria;

import java.util.Hashtable;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.location.LocationMode;
import org.zaldetia.alertclient.android.location.exception.CriteriaException;
import org.zaldetia.alertclient.android.location.exception.LocationPermissionException;
import org.zaldetia.alertclient.android.location.impl.DefaultBehaviour;
import org.zaldetia.alertclient.android.permission.Permission;

/**
 * Builds the Android provider criteria for a location mode: fine accuracy for the GPS modes and
 * coarse accuracy for geolocation. One instance is kept per mode, so the location behaviour can
 * tell by equals whether the criteria changed.
 */
public class AndroidCriteriaBehaviour extends DefaultBehaviour implements ICriteriaBehaviour
{
    /**
     * One Criteria per mode. Equal modes must give the same instance, because the location
     * behaviour detects a change by equals.
     */
    private final Hashtable<Integer, Criteria> m_hCriteria;

    public AndroidCriteriaBehaviour(IClientListener clientListener)
    {
        super(clientListener);

        // Init
        m_hCriteria = new Hashtable<Integer, Criteria>();
    }

    /**
     * The permission is checked on every call, before the cache, so a revoked permission is seen
     * at once.
     */
    @Override
    public Object getCriteria(int locationMode) throws CriteriaException, LocationPermissionException
    {
        if (!Permission.isPermitted(clientListener.context(), Permission.RequiredPermission.Location))
        {
            throw new LocationPermissionException("Location permission not granted");
        }

        // The block makes look-up and insert one step, so two threads cannot build two Criteria
        // for one mode.
        synchronized (m_hCriteria)
        {
            Criteria criteria = m_hCriteria.get(Integer.valueOf(locationMode));
            if (null == criteria)
            {
                criteria = new Criteria();
                // An unknown mode throws here before anything is cached, so each such call throws
                // again.
                criteria.setAccuracy(getAccuracy(locationMode));
                m_hCriteria.put(Integer.valueOf(locationMode), criteria);
            }
            return criteria;
        }
    }

    private int getAccuracy(int locationMode) throws CriteriaException
    {
        switch (locationMode)
        {
            case LocationMode.LOCATION_MODE_GPS:
            case LocationMode.LOCATION_MODE_ASSISTED_GPS:
                return Criteria.ACCURACY_FINE;

            // Geolocation accepts coarse accuracy; only the GPS modes ask for fine.
            case LocationMode.LOCATION_MODE_GEOLOCATION:
                return Criteria.ACCURACY_COARSE;

            default:
                throw new CriteriaException("No criteria for mode: " + LocationMode.getLocationModeText(locationMode)
                        + " (" + locationMode + ")");
        }
    }
}
