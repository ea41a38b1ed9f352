/*
 * A list hands a tapped status type back through this callback; `ReportStatusScreen` implements it
 * and answers with a confirmation dialog.
 */
package org.zaldetia.alertclient.android.screen.reportstatus;

import org.zaldetia.alertclient.android.misc.settings.StatusInfo;
import org.zaldetia.alertclient.android.status.StatusInf;

public interface IStatusTypeSelection
{
	public void				statusTypeSelected(StatusInf statusTypeSelected);
	public StatusInfo 		getStatusInfo();
}
