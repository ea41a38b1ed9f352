/*
 * Interface for reading the last reported location and reporting a new one.
 */
package org.zaldetia.alertclient.android.location;

public interface ILocationServiceListener
{
	public LocationInf getLastReportedLocation();
	public void reportLocation(LocationInf li);
}
