/*
 * Screen helper operations for repaints, progress for an alert type, and the selected alert type.
 */
package org.zaldetia.alertclient.android.screen.alert;

public interface IAlertScreenHelper
{
	public void repaint();
	public void repaintAmberButton();
	public void startProgress(int alertType);
	public void stopProgress();
	public int getSelectedAlertType();
}
