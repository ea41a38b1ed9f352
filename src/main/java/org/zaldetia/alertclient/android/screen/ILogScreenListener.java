/*
 * Screen listener that also accepts log event text to show.
 */
package org.zaldetia.alertclient.android.screen;

public interface ILogScreenListener extends IScreenListener
{
	public void addLogEvent(String p_sEventDetails);
}
