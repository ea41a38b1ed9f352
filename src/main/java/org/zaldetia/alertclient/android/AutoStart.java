package org.zaldetia.alertclient.android;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.zaldetia.alertclient.android.logger.Logger;

/**
 * Receiver that starts the app upon receipt of a broadcast.
 */
public class AutoStart extends BroadcastReceiver
{
	
	// SMS received action.
	final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";


	/**
	 * START_ACTIVITY always launches. Any other broadcast launches unless the service is already
	 * running and the broadcast is an SMS receipt.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A null intent is logged with the action "null".
		Logger.trace("Received broadcast", "action", intent != null ? intent.getAction() : "null");
		
		// Get action associated with intent.
		String action = intent != null ? intent.getAction() : null;
		
		// Launch unless the service is already running and this is an SMS received broadcast.
		if (ClientIntent.START_ACTIVITY.equals(action))
		{
			// Launch service.
			launchService(context, action);
		}
		else if (!AutoStart.isMyServiceRunning(context))
		{
			// Launch service.
			launchService(context, action);
		}
		else if (!isSmsIntent(intent))
		{
			// Launch service.
			launchService(context, action);
		}
		else
		{
			// We are running, so no need for auto-start.
			Logger.trace("Service already running");
		}
	}

	/**
	 * Check if service is running and return true if not (so we can log issue), and start the app.
	 * @param context Context to be used in starting the app.
	 * @return true if the service was not running.
	 */
	public static boolean checkService(Context context)
	{
		// Returns true only when a launch was triggered here.
		if (!AutoStart.isMyServiceRunning(context))
		{
			Logger.trace("Starting app");
			// Send app start intent.
			launchService(context, ClientIntent.START_APP);

			// Return an indicator that the service wasn't running before now.
			return true;
		}
		else
		{
			// Return an indicator that the service was running.
			return false;
		}
	}


	/**
	 * Start the application service, or the activity on older Android.
	 * @param context Context to be used in launching the service or activity.
	 */
	public static void launchService(Context context, String action)
	{
		// See if we are on new Android.
		if (Build.VERSION.SDK_INT >= 26)
		{
			// On Android O and later, start the service directly.
			startService(context, action);
		}
		else
		{
			// Below API 26 the activity is started instead of the service.
			startActivity(context, action);
		}
	}

	/**
	 * Check whether this is an SMS received intent.
	 * @param intent The intent being checked.
	 * @return true if it is.
	 */
	private boolean isSmsIntent(Intent intent)
	{
		// Returns false for a null intent.
		return intent != null && ACTION_SMS_RECEIVED.equals(intent.getAction());
	}

	/**
	 * Start the activity.
	 * @param context Context used to start the activity.
	 */
	private static void startActivity(Context context, String action)
	{
		Logger.trace("Starting activity");

		// Start activity.
		try
		{
			// The action is not passed on to the activity.
			Intent intent = new Intent(context, AlertClientActivity.class);

			// From a broadcast receiver you have to pass a flag causing the activity to be created in a separate stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (Exception e)
		{
			Logger.error("Error starting activity", e);
		}
	}

	/**
	 * Start the service as a foreground service.
	 * @param context Context to use in starting the service.
	 */
	private static void startService(Context context, String action)
	{
		Logger.trace("Starting service");
		
		// Start background service.
		try
		{
			// The broadcast action is forwarded so the service can see why it was started.
			Intent intent = new Intent(context, AlertClientService.class);

			// Pass on the action.
			intent.setAction(action);

			// Start service.
			context.startForegroundService(intent);
		}
		catch (Exception e)
		{
			Logger.error("Error starting service", e);
		}
	}

	
	/**
	 * Return true if AlertClientService is running.
	 * @param context Context to be used in checking if the service is running.
	 */
	public static boolean isMyServiceRunning(Context context)
	{
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service entry.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
	    {
	        // Matches by fully qualified class name only.
	        if (AlertClientService.class.getName().equals(service.service.getClassName()))
	        {
	            return true;
	        }
	    }
	    return false;
	}
}
