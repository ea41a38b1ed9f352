package org.zaldetia.alertclient.android.watchdog;

import android.app.job.JobParameters;
import android.app.job.JobService;

import org.zaldetia.alertclient.android.AutoStart;
import org.zaldetia.alertclient.android.ClientIntent;
import org.zaldetia.alertclient.android.logger.Logger;

public class WatchdogService extends JobService
{
  @Override
  public boolean onStartJob(JobParameters params)
  {
    Logger.trace("Starting Job", "jobId", params.getJobId());

    // Check that the service is running, start it if not
    if (!AutoStart.isMyServiceRunning(getApplicationContext()))
    {
      Logger.trace("Starting app");
      // Starts the app only when its service is not running, so a healthy app is left alone.
      AutoStart.launchService(getApplicationContext(), ClientIntent.START_APP);
    }

    // schedule another iteration
    final int checkInterval = 60 * 1000;

    // Each run schedules the next, so the check repeats about every minute with no periodic job
    // needed.
    WatchdogUtils.scheduleStateCheck(getApplicationContext(), checkInterval);

    // Returns true although no work is left, so the job stays marked running until stopped.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params)
  {
    // we don't currently stop this job
    return true;
  }
}
