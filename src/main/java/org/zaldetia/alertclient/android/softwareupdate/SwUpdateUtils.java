/*
 * Schedules and cancels one persisted JobScheduler job that runs SwUpdateService no sooner than
 * one minute after scheduling, with any network required, and no later than the two-minute
 * override deadline. Because both methods use JOB_ID, scheduling again replaces the pending job
 * and cancelling stops it.
 */
package org.zaldetia.alertclient.android.softwareupdate;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import org.zaldetia.alertclient.android.logger.Logger;

public class SwUpdateUtils {

	 /**
	  * Shared by schedule and cancel, so both address the same job.
	  */
	 private static final int JOB_ID = 543905839;
	
	 public static void cancelSwUpdateCheck(Context context) {
		    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		    scheduler.cancel(JOB_ID);
	  }
	 
	public static void scheduleSwUpdateCheck(Context context) {
		Logger.trace("Scheduling Software Update Check Job");

		ComponentName serviceComponent = new ComponentName(context, SwUpdateService.class);
		JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceComponent);
		builder.setMinimumLatency(60 * 1000); // wait at least 60 seconds
		builder.setOverrideDeadline(120 * 1000); // maximum delay in millisecond
		builder.setBackoffCriteria(60 * 1000, JobInfo.BACKOFF_POLICY_LINEAR); // retry with linear
																			// backoff
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY); // require some sort of network
																	// connection
		builder.setPersisted(true); // persist through boot

		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		// The result is only logged; a failure is not retried here.
		int result = scheduler.schedule(builder.build());
		switch (result) {
			case JobScheduler.RESULT_FAILURE:
				Logger.trace("Software Update Job Schedule FAILED");
				break;
			case JobScheduler.RESULT_SUCCESS:
				Logger.trace("Scheduled Software Update Job");
				break;
			default:
				Logger.trace("Scheduled Software Update Job: Unknown result: " + result);
		}

	}
}
