/*
 * Callback for alerts raised from the lock screen, optionally with an iPanicID.
 */
package org.zaldetia.alertclient.android.lockscreen;

public interface ILockScreenListener {	
	
	public void lockScreenAlert(int iAlert);
	public void lockScreenAlert(int iAlert, int iPanicID);

}
