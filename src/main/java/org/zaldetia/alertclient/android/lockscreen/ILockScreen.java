/*
 * Receiver of lock screen changes: amber timer values and alert reports with a cancel flag.
 */
package org.zaldetia.alertclient.android.lockscreen;

public interface ILockScreen {
	
	public void updateAmberTimer(int timer);
	public void alertReport(int iAlert, boolean bCancel);

}
