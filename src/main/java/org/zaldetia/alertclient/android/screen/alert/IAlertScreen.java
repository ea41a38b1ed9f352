/*
 * Alert screen operations: its Android screen object, width and height, menu refresh and repaint.
 */
package org.zaldetia.alertclient.android.screen.alert;

import org.zaldetia.alertclient.android.screen.IAndroidScreen;

public interface IAlertScreen 
{
	public IAndroidScreen getScreenObject();
	public int  getWidth(); 
	public int  getHeight(); 
	public void refreshMenu();
	public void repaint();
}
