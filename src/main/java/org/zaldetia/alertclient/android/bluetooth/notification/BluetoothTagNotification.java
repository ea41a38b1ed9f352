package org.zaldetia.alertclient.android.bluetooth.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.zaldetia.alertclient.R;
import org.zaldetia.alertclient.android.ClientIntent;
import org.zaldetia.alertclient.android.logger.Logger;

/**
 * <p>Publishes/manages notifications about the state of the BluetoothTag
 */
public class BluetoothTagNotification implements Serializable  {
	private static final long serialVersionUID = 1L;

	/** The id used in the android notification for low battery notifications. */
	public static final int TYPE_LOW_BATTERY = 1;
	/** The id used in the android notification for disconnected notifications. */
	public static final int TYPE_DISCONNECTED = 2;
	/** The id used in the android notification for schedule notifications. */
	public static final int TYPE_SCHEDULE = 3;

	/**
	 * Interval in milliseconds between repeated vibrations while a disconnect notification is
	 * outstanding: 1000 * 60 = 60000 ms, one minute.
	 */
	private final int NOTIFICATION_REMINDER_INTERVAL = 1000 * 60; // 1 min
	private Timer timerNotify;

	/**
	 * Set under taskLock; a timer task that fires after a stop sees true and skips vibrating.
	 */
	private boolean notificationCleared;
	private final Object taskLock;

	/** The parent context */
	Context context;
	/** Used to keep track of which notifications have been sent */
	private Hashtable<BluetoothTagNotificationType, Notification> notifications;

	/** Used to set the audio attributes of notifications */
	AudioAttributes attributes;

	/**
	 * Constructor
	 *
	 * @param parentContext
	 *            The parent context
	 */
	public BluetoothTagNotification(Context parentContext) {
		context = parentContext;
		// Synchronized on by tagDisconnected and tagConnected, so connect and disconnect handling
		// never interleave.
		notifications = new Hashtable<BluetoothTagNotificationType, Notification>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel("btTag", "Bluetooth Tag", NotificationManager.IMPORTANCE_LOW));
		}
		taskLock = new Object();
	}

	/** Used to detect, cancel and if necessary send the disconnected notification */
	public void tagDisconnected(){
		// Posts the notification and then starts the repeating vibration as one step, so a
		// concurrent tagConnected cannot cancel between them.
		synchronized (notifications) {
			sendNotification(BluetoothTagNotificationType.TagDisconnected);
			startVibrationNotification();
		}
	}
	/**
	 * Used to detect, cancel and if necessary cancel any disconnected notification
	 */
	public void tagConnected() {
		synchronized (notifications) {
			// Cancels by notifId, so it removes whatever notification currently holds id 2.
			cancelNotification(BluetoothTagNotificationType.TagDisconnected);
			stopVibrationNotification();
			// One short pattern to signal the connection is back, played after the reminder timer
			// has been stopped.
			vibrateNotificationOff();
		}
	}

	/** Used to start the vibration notification */
	private void startVibrationNotification() {
		// Cancels any running timer first, so repeated disconnects never stack several reminder
		// timers.
		stopVibrationNotification();
		synchronized (taskLock) {
			notificationCleared = false;
			if (timerNotify == null) {
				// A Timer cannot be reused after cancel, so a new one is made whenever the field
				// was cleared.
				timerNotify = new Timer("timerNotify");
			}
			// First vibration fires at once (delay 0), then repeats every
			// NOTIFICATION_REMINDER_INTERVAL until stopped.
			timerNotify.schedule(new TimerTask() {
				@Override
				public void run() { if (!notificationCleared) vibrateNotificationOn(); }
			}, 0, NOTIFICATION_REMINDER_INTERVAL);
		}
	}
	/** Used to stop the vibration notification */
	private void stopVibrationNotification()
	{
		synchronized (taskLock) {
			notificationCleared = true;
			if (timerNotify != null) {
				timerNotify.cancel();
				timerNotify = null;
			}
		}
	}
	/**
	 * Called when the user dismisses the notification; stops the reminders but leaves the
	 * notification state otherwise unchanged.
	 */
	public void notificationCleared() {
		stopVibrationNotification();
	}

	/** Used to play the haptic feedback when a new tag notification comes in */
	private void vibrateNotificationOn() {
		// Pattern alternates off/on durations in ms starting with a delay: 0 wait, then 100 on,
		// 150 off, 100 on, 150 off, 250 on.
		vibrate(new long[] { 0, 100, 150, 100, 150, 250 });
	}
	/** Used to play the haptic feedback when a waiting notification goes off */
	private void vibrateNotificationOff() {
		vibrate(new long[] { 0, 100, 250, 100 });
	}
	/** Used to play the given vibration pattern once */
	private void vibrate(long[] pattern) {
		Logger.debug("Vibrate (BT)");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, -1, attributes);
		} else {
			((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, -1);
		}
	}

	/**
	 * Used to cancel an outstanding notification
	 *
	 * @param nType The notification to cancel
	 */
	private void cancelNotification(BluetoothTagNotificationType nType) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(nType.getNotifId());
	}

	/**
	 * Used to display a notification to the user about changes to their tag group
	 *
	 * @param nType The type of notification to send to the user
	 */
	private void sendNotification(BluetoothTagNotificationType nType) {
		Intent notIntent = new Intent(ClientIntent.BT_NOTIFICATION);
		// Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT, so each send replaces
		// the extras of an earlier intent with the same action.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent notClearedIntent = new Intent(ClientIntent.BT_NOTIFICATION_CLEARED);
		PendingIntent notClearedPi = PendingIntent.getBroadcast(context, 0, notClearedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "btTag")
		.setSmallIcon(R.drawable.ic_bt_notif)
		.setContentTitle(context.getString(nType.getTitleId()))
		.setContentText(context.getString(nType.getTextId()))
		.setContentIntent(pi)
		.setDeleteIntent(notClearedPi);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id already shown replaces that notification instead of adding a second
		// one.
		mNotificationManager.notify(nType.getNotifId(), builder.build());
	}

	/**
	 * A class that holds information about a notifications
	 */
	class Notification {
		// When was the notification first sent
		long startTime;
		// When was the last notification sent
		long lastNotification;
	}
}
