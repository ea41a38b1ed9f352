/*
 * Wraps a StatusInf as a location-bearing report. The parameters come unchanged from
 * LocationMessage, while the detail text puts the status id, customer id and name in front of the
 * parent's detail. The status is captured once at construction and returned as is.
 */
package org.zaldetia.alertclient.android.message;

import java.util.Hashtable;

import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.status.StatusInf;

public class StatusMessage extends LocationMessage {
	
	StatusInf m_statusInf;
	

	public StatusMessage(StatusInf currStatus, LocationInf locInf, int iReportReason)
	{
		super(locInf, iReportReason, 0, 5, 180L, false, false);

		setFriendlyName("Status Report");
		
		m_statusInf = currStatus;
		
		// m_statusInf is dereferenced here, so a null currStatus fails in the constructor.
		showProgress(true, "Reporting Status '" + m_statusInf.getStatusName() + "'");
	}

	public StatusInf getStatusReport()
	{
		return m_statusInf;
	}
	
	public int getReportReason()
	{
		return m_iReportReason;
	}
	
	public String getMessageDetail()
	{
		// Example: id 4, customer 7 and name "On Site" give "[4:7:On Site]", followed by the
		// LocationMessage detail.
		StringBuffer sb = new StringBuffer();
		
		sb.append('[');
		sb.append(m_statusInf.getStatusId());
		sb.append(':');
		sb.append(m_statusInf.getCustomerId());
		sb.append(':');
		sb.append(m_statusInf.getStatusName());
		sb.append(']');
		sb.append(super.getMessageDetail());
		
		return sb.toString();
	}
		
	public Hashtable getMessageParameters()
	{
		// No status-specific keys are added; the parent's map is returned as built.
		Hashtable data = super.getMessageParameters();
		
		return data;
	}
		
	protected int getMessageAction()
	{
		return 0;
	}

	public int getMessageType()
	{
		return 5;
	}
}
