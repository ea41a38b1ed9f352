/*
 * Callback interface for syslog reporting: whether a report is required or running, and how to
 * receive report messages.
 */
package org.zaldetia.alertclient.android.syslog;

import org.zaldetia.alertclient.android.message.ReportMessage;

public interface ISysLoggerListener {
	
	public boolean checkSysLogRequired ();
	public boolean isSysLogReportRunning ();
	public void addMessage(ReportMessage message);

}
