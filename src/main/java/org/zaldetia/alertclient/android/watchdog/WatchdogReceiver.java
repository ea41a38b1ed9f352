/*
 * On any broadcast, whatever its action, logs the action and asks WatchdogUtils to schedule the
 * watchdog job with a minimum delay of 60000 ms, that is 60 seconds.
 */
package org.zaldetia.alertclient.android.watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.zaldetia.alertclient.android.logger.Logger;

public class WatchdogReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    Logger.trace("Watchdog Receiver", "action", intent.getAction());

    {
      // schedule another iteration
      final int checkInterval = 60 * 1000;

      WatchdogUtils.scheduleStateCheck(context, checkInterval);
    }
  }
}
