package org.zaldetia.alertclient.android.screen.appstatus;

import java.util.Vector;

import org.zaldetia.alertclient.android.screen.IScreenListener;

/**
 * Listener interface for app status screens
 */
public interface IAppStatusScreenListener extends IScreenListener
{
	/** Refresh layout **/
	public void refreshLayout();
	
	/**
	 * Update status screen assistant detail 
	 * @param sDetail detail
	 * @param enabled true if assistant service is enabled
	 */
	public void updateAssistantDetail(String sDetail, boolean enabled);

	/**
	 * Update status screen battery status
	 * @param level battery level in percent
	 * @param charging indicates if the battery is charging
	 */
	public void updateBatteryLevel(int level, boolean charging);

	/**
	 * Update status screen connection parameters
	 * @param params parameters
	 */
	public void updateConnParams(String params);

	/**
	 * Update status screen device ID
	 * @param deviceId device ID
	 */
	public void updateDeviceId(String deviceId);

	/**
	 * Update status screen enabled services
	 * @param services services
	 */
	public void updateEnabledServices(Vector services);

	/**
	 * Update status screen GPRS state
	 * @param state state
	 */
	public void updateGPRSState(String state);

	/**
	 * Update status screen HTTP last failure state
	 * @param failure failure
	 */
	public void updateHTTPLastFailure(String failure);

	/**
	 * Update status screen HTTP route
	 * @param route route
	 */
	public void updateHTTPRoute(String route);

	/**
	 * Update status screen initialisation status
	 * @param status status
	 */
	public void updateInitialisationStatus(String status);

	/**
	 * Update status screen mobile network detail
	 * @param nwkType network type
	 */
	public void updateMobileNetwork(String nwkType);

	/**
	 * Update status screen port (IP/Serial)
	 * @param port port detail
	 */
	public void updatePort(String port);

	/**
	 * Update status screen sensor status
	 * @param sSensor sensor status
	 */
	public void updateSensor(String sSensor);
}
