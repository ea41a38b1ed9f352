/*
 * Schedules WatchdogService as a persisted JobScheduler job that needs any network connection. The
 * job waits at least the given delay and at most the 120000 ms override deadline. With the 60000
 * ms callers pass, it runs between 60 and 120 seconds after scheduling. The schedule result is
 * logged.
 */
package org.zaldetia.alertclient.android.watchdog;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import org.zaldetia.alertclient.android.logger.Logger;

public class WatchdogUtils
{
  public static void scheduleStateCheck(Context context, int delay)
  {
    Logger.trace("Scheduling State Check Job");

    ComponentName serviceName = new ComponentName(context, WatchdogService.class);

    // Scheduling again with the same job id replaces any pending job with that id, so repeated
    // calls keep a single watchdog job.
    JobInfo.Builder builder = new JobInfo.Builder(432895743, serviceName)      // fixed job id
      .setMinimumLatency(delay)
      .setOverrideDeadline(120000)
      .setBackoffCriteria(delay, 0)
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setPersisted(true);

    JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JobScheduler.class);
    int result = jobScheduler.schedule(builder.build());

    switch (result)
    {
      case JobScheduler.RESULT_SUCCESS:
        Logger.trace("Scheduled Periodic Job");
        break;
      case JobScheduler.RESULT_FAILURE:
        Logger.trace("Periodic Job Schedule FAILED");
        break;
      default:
        Logger.trace("Scheduled Periodic Job: Unknown result: " + result);
        break;
    }
  }
}
