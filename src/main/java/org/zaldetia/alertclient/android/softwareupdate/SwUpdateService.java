/*
 * Job run by the scheduled update check: each run schedules the next one and broadcasts the notify
 * action that SwUpdateHelper's receiver turns into a snooze-checked notification.
 */
package org.zaldetia.alertclient.android.softwareupdate;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import org.zaldetia.alertclient.android.ClientIntent;
import org.zaldetia.alertclient.android.logger.Logger;

public class SwUpdateService extends JobService {
	
  @Override
  public boolean onStartJob(JobParameters jobParameters) {
    Logger.trace("Starting Job", "jobId", jobParameters.getJobId());
    
    //schedule next run
    SwUpdateUtils.scheduleSwUpdateCheck(getApplicationContext());

    //tell the sw update helper to check
    getApplicationContext().sendBroadcast(new Intent(ClientIntent.NOTIFY_SOFTWARE_UPDATE));
  
    return true;
  }

  /**
   * Returning true asks the scheduler to reschedule the job if it is stopped early.
   */
  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    return true;
  }
}
