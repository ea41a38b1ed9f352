/*
 * Builds the status list from the status collections in settings and pushes the rows to an
 * `IReportStatusScreenListener`. When there is more than one collection, each non-empty collection
 * is preceded by a header row. The row matching the last reported status id, read from settings at
 * construction, is selected. `serverTaskComplete` relabels and selects the reported status through
 * the same listener. The reporting flag is only stored and returned.
 */
package org.zaldetia.alertclient.android.screen.reportstatus;

import java.util.Vector;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.message.ReportMessage;
import org.zaldetia.alertclient.android.message.StatusMessage;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.server.IServerTaskListener;
import org.zaldetia.alertclient.android.status.StatusCollections;
import org.zaldetia.alertclient.android.status.StatusInf;

public class ReportStatusScreenHelper implements IServerTaskListener
{
	private IClientListener								m_ITrackaPhoneACPListener;
	private IReportStatusScreenListener					m_IReportStatusScreenListener;
	private int											m_iLastSelectedStatus;

	private Settings settings;

	private boolean					m_bIsReporting;

	/**
	 * Constructor
	 * @param p_ITrackaPhoneACPListener
	 */
	public ReportStatusScreenHelper(IClientListener p_ITrackaPhoneACPListener, IReportStatusScreenListener p_IReportStatusScreenListener)
	{
		this.m_ITrackaPhoneACPListener		= p_ITrackaPhoneACPListener;
		this.m_IReportStatusScreenListener	= p_IReportStatusScreenListener;
		settings	= m_ITrackaPhoneACPListener.getSettings();

		// Read once here; nothing in this class changes it afterwards.
		m_iLastSelectedStatus			= settings.appInfo.getLastStatusReport();

	}

	/**
	 * Add any status types that have been configured
	 */
	public int addStatusTypes()
	{
		m_IReportStatusScreenListener.clearStatusTypes();

		// Counts status rows only, not headers, so a header is passed the same index as the status
		// row that follows it.
		int iReportCount = 0;

		StatusCollections statusCollections = settings.statusInfo.getStatusCollections();

		if ( statusCollections != null )
		{
			Vector<String> collectionNames = settings.statusInfo.getStatusCollections().getCollectionNames();

			int iIndexOfSelected = 0;

			for ( int iCollection = 0; iCollection < collectionNames.size(); iCollection++ )
			{
				String collectionName = collectionNames.elementAt(iCollection);
				Vector<StatusInf> collectionStatusTypes = settings.statusInfo.getStatusCollections().getCollectionStatusTypes(collectionName);
				//	If there is more than 1 collection add a category row as long as there are status types in the category
				if ( collectionNames.size() > 1 && collectionStatusTypes.size() > 0 )
				{
					StatusInf statusInf = new StatusInf();
					statusInf.setCollectionName(collectionName.toUpperCase());
					// The first collection's header gets id 0 and the others get negative ids, so
					// every header is 0 or below. The adapter styles such rows as categories and
					// the fragment ignores taps on them.
					statusInf.setStatusId(-1 * iCollection);
					m_IReportStatusScreenListener.addStatusType(iReportCount, statusInf, statusInf.getStatusName());
				}
				for ( int iStatus = 0; iStatus < collectionStatusTypes.size(); iStatus++ )
				{
					StatusInf 		statusInf = collectionStatusTypes.elementAt(iStatus);
					// Sets the customer id and the label on the `StatusInf` objects taken from
					// settings.
					statusInf.setCustomerId(settings.statusInfo.getStatusCollections().getCustomerId());
					statusInf.setStatusLabel(statusInf.getStatusName());
					m_IReportStatusScreenListener.addStatusType(iReportCount, statusInf, statusInf.getStatusName());
					iReportCount++;
					// If several rows match the last reported id, the last one wins; if none
					// match, the index stays 0.
					if ( statusInf.getStatusId() == m_iLastSelectedStatus )
						iIndexOfSelected = iReportCount - 1;
				}
			}

			// With no status rows, `iReportCount` is 0 and nothing is selected.
			if ( iIndexOfSelected >= 0 && iIndexOfSelected < iReportCount )
				m_IReportStatusScreenListener.setSelectedIndex(iIndexOfSelected);
		}

		// Returns the number of status rows, excluding headers.
		return iReportCount;
	}

	/**
	 * Get whether we are reporting status
	 * @return
	 */
	public boolean isReporting()
	{
		return m_bIsReporting;
	}

	/**
	 * Set if we are reporting status
	 * @param bIsReporting
	 */
	public void setReporting(boolean bIsReporting)
	{
		this.m_bIsReporting = bIsReporting;
	}


	@Override
	public void serverTaskComplete(ReportMessage message)
	{
		// Ignores null messages, messages that are not `StatusMessage`, and messages without a
		// status report.
		if ( message != null )
		{
			if ( message instanceof StatusMessage )
			{
				StatusMessage statusMessage = (StatusMessage) message;
				if ( statusMessage.getStatusReport() != null )
					setLastReportedStatus(statusMessage.getStatusReport().getStatusId());
			}
		}
	}

	/**
	 * Mark the last reported status in the list and select it
	 * @param iStatusId
	 */
	private void setLastReportedStatus(int iStatusId)
	{
		// Every item gets its plain name, and items whose id matches get a `"* "` prefix. The last
		// match is selected, or index 0 if there is none. The loop length comes from the
		// listener's `getStatusCount`.
		int iSelectedIndex = 0;
		for ( int iItem = 0; iItem < m_IReportStatusScreenListener.getStatusCount(); iItem++ )
		{
			StatusInf statusInf = m_IReportStatusScreenListener.getStatusInf(iItem);
			String sItemLabel = statusInf.getStatusName();
			if ( statusInf.getStatusId() == iStatusId )
				sItemLabel = "* " + sItemLabel;
			m_IReportStatusScreenListener.setItemLabel(iItem, sItemLabel);
			if ( statusInf.getStatusId() == iStatusId )
				iSelectedIndex = iItem;
		}
		m_IReportStatusScreenListener.setSelectedIndex(iSelectedIndex);
	}


	public String getTitle()
	{
		return "Report Status";
	}

}
