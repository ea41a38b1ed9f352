package org.zaldetia.alertclient.android.screen.reportstatus;

import org.zaldetia.alertclient.android.screen.IScreenListener;
import org.zaldetia.alertclient.android.status.StatusInf;

/**
 * Interface for the report status screen
 * 
 *
 */
public interface IReportStatusScreenListener extends IScreenListener
{
	/**
	 * The status Inf has been selected
	 */
	public abstract void		reportStatusSelected();

	/**
	 * Start the progress indicator
	 * @param sMessage
	 */
	public abstract void		startProgress(String sMessage);
	/**
	 * Stop the progress indicator
	 */
	public abstract void		stopProgress();
	/**
	 * Clear the status types
	 */
	public abstract void		clearStatusTypes();
	/**
	 * Add any status types that have been configured
	 */
	public abstract void		addStatusTypes();
	/**
	 * Add a single status type
	 */
	public abstract void		addStatusType(int iIndex, StatusInf statusInf, String sStatus);
	/**
	 * Return the number of status items
	 * @return number of status items
	 */
	public abstract int		getStatusCount();
	/**
	 * Return the status Inf
	 * @param iIndex
	 * @return
	 */
	public abstract  StatusInf				getStatusInf(int iIndex);
	/**
	 * Set the label for items after reporting has taken place
	 * @param iIndex
	 * @param sItemLabel
	 */
	public abstract void		setItemLabel(int iIndex, String sItemLabel);
	/**
	 * Set the selected index for the list
	 * @param iSelectedIndex
	 */
	public abstract void		setSelectedIndex(int iSelectedIndex);
	
}
