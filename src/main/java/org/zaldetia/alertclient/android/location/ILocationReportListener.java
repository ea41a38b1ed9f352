/*
 * Callback interface receiving a reported location as a LocationInf.
 */
package org.zaldetia.alertclient.android.location;

public interface ILocationReportListener
{
	public void locationReported(LocationInf li);
}
