/*
 * Holds the strategy objects that drive location handling: single slots for report, interval, GPS
 * reset, mode and failure behaviours, plus a table of location behaviours keyed by integer mode.
 * Setters install strategies and getters hand them back as stored. Only the mode-keyed lookup can
 * fail; it throws LocationBehaviourNotFound when nothing was registered for the requested mode.
 * Callers must register a behaviour with addLocationBehaviour before asking for that mode.
 */
package org.zaldetia.alertclient.android.location;

import java.util.Hashtable;

import org.zaldetia.alertclient.android.location.behaviour.IFailureBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.IIntervalBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.ILocationBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.IModeBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.IReportBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.IResetBehaviour;
import org.zaldetia.alertclient.android.location.exception.LocationBehaviourNotFound;

public class LocationBehaviour
{
	private IReportBehaviour 	m_IReport;
	private IIntervalBehaviour 	m_IInterval;
	private IResetBehaviour 	m_IResetGPS;
	
	private IFailureBehaviour 	m_ILocationFailure; // for location failure behaviour	
	private IModeBehaviour 		m_ILocationMode; // for location mode behaviour
	
	/**
	 * Created lazily on the first add, so it stays null until then; maps an Integer mode to an
	 * ILocationBehaviour.
	 */
	private Hashtable 			m_ILocation; // holding switching behaviours


	public void setReportBehaviour(IReportBehaviour r)
	{
		m_IReport = r;
	}
	
	public void setIntervalBehaviour(IIntervalBehaviour i)
	{
		m_IInterval = i;
	}
	
	public void addLocationBehaviour(int iLocationMode, ILocationBehaviour ibLocationMode)
	{
		// A null behaviour is ignored silently rather than stored, because Hashtable rejects null
		// values.
		if (null == ibLocationMode)
			return;
		
		// ensure the object passed in is indeed a ILocationBehaviour
		if (ibLocationMode instanceof ILocationBehaviour)
		{
			if (null == m_ILocation )
				m_ILocation = new Hashtable();
			// Adding twice for the same mode replaces the earlier behaviour.
			m_ILocation.put(new Integer(iLocationMode), ibLocationMode);
		}
	}
	
	public void setResetGPSBehaviour(IResetBehaviour irGPS)
	{
		m_IResetGPS = irGPS;
	}
	
	public void setLocationModeBehaviour(IModeBehaviour imb)
	{
		m_ILocationMode = imb;
	}
	
	public void setLocationFailureBehaviour(IFailureBehaviour ifb)
	{
		m_ILocationFailure = ifb;
	}
	
	/* 
	 * getters
	 */
	public IReportBehaviour getReportBehaviour()
	{
		return m_IReport;
	}
	
	public IIntervalBehaviour getIntervalBehaviour()
	{
		return m_IInterval;
	}
	
	public ILocationBehaviour getLocationBehaviour(int iLocationMode) throws LocationBehaviourNotFound
	{
		// A null table, a missing key or a value of another type all end in the exception, never
		// in a null return.
		if (null != m_ILocation 
				&& m_ILocation.containsKey(new Integer(iLocationMode))
					&& m_ILocation.get(new Integer(iLocationMode)) instanceof ILocationBehaviour)
			return (ILocationBehaviour) m_ILocation.get(new Integer(iLocationMode));
		else
		//else throw exception
			throw new LocationBehaviourNotFound("No location behaviour for mode: " + Integer.toString(iLocationMode));
	}
	
	public IResetBehaviour getResetGPSBehaviour()
	{
		return m_IResetGPS;
	}
	
	public IModeBehaviour getLocationModeBehaviour()
	{
		return m_ILocationMode;
	}
	
	public IFailureBehaviour getLocationFailureBehaviour()
	{
		return m_ILocationFailure;
	}
}
