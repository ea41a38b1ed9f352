/*
 * Callbacks a screen takes from the app: GPS and location check status, location mode changes,
 * menu refresh, a busy query and visibility changes.
 */
package org.zaldetia.alertclient.android.screen;

import org.zaldetia.alertclient.android.location.LocationCheckInf;
import org.zaldetia.alertclient.android.location.LocationInf;

public interface IScreenListener
{
	public Object getScreenObject();
	public void updateGPSStatus(LocationInf p_hLocationInfo, LocationCheckInf p_hLocationCheckInfo);
	public void refreshMenu();
	public void setLocationMode(int p_iGPSMode, boolean p_bSetSoftwareMode);
	public boolean isBusy();
    public void screenStateChanged(boolean gone);

}
