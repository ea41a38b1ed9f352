package org.zaldetia.alertclient.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.misc.GeneralUtils;

/**
 * Class to handle restarting the app.
 */
public class Restart
{
    /**
     * Name of the file used to store restart information.
     */
    public static final String FILENAME_RESTART_CAUSE = "restartCause.txt";

    /**
     * Kill the current instance and restart after a short interval.
     * @param ctx         Context to be used in restarting the app.
     * @param restartCause Textual description of the restart cause, i.e. possibly an exception. Can be null.
     */
    public static void restart(Context ctx, String restartCause)
    {
        // Start after 10 seconds (allowing 5 seconds for Android to kill the application).
        restart(ctx, restartCause, 5, 10);
    }
    /**
     * Kill the current instance and restart after a short interval.
     * @param ctx         Context to be used in restarting the app.
     * @param restartCause Textual description of the restart cause, i.e. possibly an exception. Can be null.
     * @param killDelay   The time in seconds until the app will be halted.
     * @param restartDelay The time in seconds until the app will be restarted.
     */
    public static void restart(Context ctx, String restartCause, int killDelay, int restartDelay)
    {
        // Start after given interval.
        start(ctx, restartDelay, restartCause);

        // Then halt after given interval.
        kill(ctx, killDelay);
    }

    /**
     * Kill the current app instance.
     * @param ctx         Context to be used.
     * @param delay       Number of seconds until the halt is initiated.
     */
    public static void kill(final Context ctx, final int delay)
    {
        // Runs on its own thread so the caller is not blocked during the delay.
        Logger.info("Scheduling application halt...");
        // Do this on a separate thread, so the caller is not blocked during the delay.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Wait before halting.
                GeneralUtils.sleep(delay * 1000);

                // The service is stopped before the process is killed.
                Logger.info("Halting application now");

                // Attempt to kill the application.
                try
                {
                    // Stop service.
                    Intent serviceIntent = new Intent(ctx, AlertClientService.class);
                    // Stopping the service explicitly lets it run onDestroy before killProcess.
                    ctx.stopService(serviceIntent);

                    // Kill the process.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                catch (Exception e)
                {
                    // Toast any error.
                    Toast.makeText(ctx, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, "Suicide thread").start();

    }


    /**
     * Set up a restart, i.e. this will set a new pending intent.
     * @param ctx         Context to be used in restarting the app
     * @param interval    Number of seconds until the restart occurs.
     * @param restartCause Description of the restart cause.
     */
    private static void start(final Context ctx, final int interval, final String restartCause)
    {
        // The cause is saved synchronously, before the alarm thread starts.
        Logger.info("Scheduling application restart...");

        // Record the reason for the exception.
        if (restartCause != null)
            saveRestartCause(ctx, restartCause);

        // Schedule the restart on a separate thread.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Create intent.
                PendingIntent intent = PendingIntent.getBroadcast(ctx, 0, new Intent(ClientIntent.START_APP), PendingIntent.FLAG_UPDATE_CURRENT);

                // Create new alarm that will be triggered after the given interval.
                AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

                // Seconds are converted to milliseconds, e.g. 10 becomes now + 10000. Request code
                // 0 with FLAG_UPDATE_CURRENT replaces any earlier pending START_APP broadcast.
                mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval * 1000, intent);
            }
        }, "Restart thread").start();
    }

    /**
     * Set up an activity start via an alarm, i.e. this will set a new pending intent.
     * @param ctx      Context to be used in starting the activity
     * @param activity The intent to use in starting the activity
     * @param interval Number of seconds until the activity starts.
     */
    public static void startActivity(Context ctx, Intent activity, int interval)
    {
        // Unlike start(), this runs on the caller's thread.
        Logger.info("Scheduling activity start...");
        // Create an intent.
        PendingIntent intent = PendingIntent.getBroadcast(ctx, 0, activity, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create new alarm that will be triggered after the given interval.
        AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

        // The interval is in seconds, e.g. 5 becomes now + 5000 ms. RTC_WAKEUP fires even while
        // the device sleeps.
        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval * 1000, intent);

    }

	/**
	 * Save the restart cause.
	 * @param ctx Context to be used in restarting the app.
	 * @param restartCause Description of the restart cause.
	 */
	private static void saveRestartCause(Context ctx, String restartCause)
	{
		// Open the file for writing.
		FileOutputStream out = null;
		// The file is written under "alertClient" in the external files directory. Any failure,
		// including a null directory, is logged and not rethrown.
		try
		{
			// Open the file for writing.
			out = new FileOutputStream(new File(ctx.getExternalFilesDir(null).getPath() + "/alertClient/", FILENAME_RESTART_CAUSE));

			// Write to the file.
			out.write(restartCause.getBytes());
		}
		catch (Exception ex) 
		{
			// Log the error.
			Logger.error("Error saving restart cause", ex, "restartCause", restartCause);
		}
		// Clean up in all cases.
		finally 
		{
			// Close file.
			if (out != null) 
				try { out.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Load the restart cause.
	 * @param ctx Context to be used in restarting the app.
	 * @return Description of the restart cause, or null if not found.
	 */
	public static String loadRestartCause(Context ctx)
	{
		// Open the file for reading.
		FileInputStream in = null;
		// Returns null if the file is missing or unreadable. Bytes are decoded with the default
		// charset, matching getBytes() in saveRestartCause.
		try
		{
			// Holder for the file contents.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			
			// Allocate a buffer.
			byte[] buf = new byte[1024];
			
			// Open the file for reading.
			in = new FileInputStream(new File(ctx.getExternalFilesDir(null).getPath() + "/alertClient/", FILENAME_RESTART_CAUSE));
			
			// Read file in chunks.
		    while (true)
		    {
		    	// Read data from file.
		        int bytesRead = in.read(buf, 0, buf.length);

		        // If we reached end of file, break out of loop.
		        if (-1 == bytesRead) 
		            break;

		        // Append that data we read to the streaming buffer.
		        data.write(buf, 0, bytesRead);
		    }
		    
		    // Return the string.
		    return new String(data.toByteArray());

		}
		catch (Exception ex)
		{
			// Log the error.
			Logger.error("Error reading restart cause", ex);
		}
		
		// Clean up in all cases.
		finally
		{
			// Close file.
			if (in != null) 
				try { in.close(); } catch (IOException e) {}
		}
		
		// Return null.
		return null;
	}
}
