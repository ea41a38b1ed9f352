/*
 * Reschedules the software update check job whenever a broadcast it is registered for arrives,
 * logging the action first.
 */
package org.zaldetia.alertclient.android.softwareupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.zaldetia.alertclient.android.logger.Logger;

public class SwUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
				
		Logger.trace("Watchdog Receiver", "action", intent.getAction());
		
		SwUpdateUtils.scheduleSwUpdateCheck(context);
	}

}
