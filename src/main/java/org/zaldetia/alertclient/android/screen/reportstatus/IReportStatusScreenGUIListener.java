/*
 * Declares no methods; `ReportStatusScreen` implements it alongside its other listener interfaces.
 */
package org.zaldetia.alertclient.android.screen.reportstatus;

public interface IReportStatusScreenGUIListener
{
}
