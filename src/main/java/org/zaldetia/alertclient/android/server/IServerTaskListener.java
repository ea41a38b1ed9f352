/*
 * Declares the single callback a server task uses to hand back a ReportMessage when it completes.
 */
package org.zaldetia.alertclient.android.server;

import org.zaldetia.alertclient.android.message.ReportMessage;

public interface IServerTaskListener 
{
	public void serverTaskComplete(ReportMessage message);
}
