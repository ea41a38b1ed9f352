/*
 * Reports alerts by type, optionally with a status and extra bytes, and handles incoming alert
 * status. It also supplies the last alert message and a timer's state, and says whether shake,
 * mandown and motion sensing are on.
 */
package org.zaldetia.alertclient.android.screen.alert;

import org.zaldetia.alertclient.android.message.AlertMessage;

public interface IAlertHelper
{
	public void setAlertScreenHelper(IAlertScreenHelper alertScreenHelper);
	public AlertMessage getLastAlertMessageReport();
	public void reportAlert(int iAlertType);
	public void reportAlert(int iAlertType, int iAlertStatus);
	public void reportAlert(int iAlertType, int iAlertStatus, byte[] additionalData);
    public void reportAlert(int iAlertType, byte[] additionalData);
	public boolean isAmberTimerActive();
	public long getAmberTimeRemaining();
	public boolean isShakeEnabled();
	public boolean isMandownEnabled();
	public boolean isMotionSensorRequired();
	public void handleAlertStatus(int alertStatus, int alertStatusData, boolean notify, boolean trackingMode);
}
