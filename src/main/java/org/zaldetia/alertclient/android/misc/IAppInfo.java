/*
 * Contract for application metadata consumed by GeneralAppInfo and implemented by AndroidAppInfo.
 */
package org.zaldetia.alertclient.android.misc;

public interface IAppInfo 
{
	String getSoftwareName();
	
	String getSoftwareVersion();
	
	String getApplicationType();
	
	int getDeviceType();
	
	long getBuildTime();
	
	int getClientBinaryId();
}
