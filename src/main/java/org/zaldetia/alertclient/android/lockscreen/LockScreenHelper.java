/*
 * Runs a lock-screen alert control that appears both as a foreground-service notification and as a
 * home-screen widget. Four alert buttons (Red, Amber, Delay, Cancel) go through multi-press
 * detection, an optional duration picker, an optional confirmation countdown and a sending/result
 * screen, then return to the main view. Each view keeps a fixed base layout in `content` and a
 * running set of changes in `update`. showView switches `currentView`, broadcasts the changes to
 * the widget provider and wakes a background thread that reposts the notification. The constructor
 * starts that thread, but nothing is posted until start() supplies the context and builds the
 * layouts; Timer threads for the picker timeout, the confirm countdown and the send progress all
 * call back into showView.
 */
package org.zaldetia.alertclient.android.lockscreen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.R;
import org.zaldetia.alertclient.android.AlertClientActivity;
import org.zaldetia.alertclient.android.ClientIntent;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.message.AlertMessage;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.Settings;

/**
 * Also serves as the ILockScreen callback target: alertReport and updateAmberTimer push results
 * and timer values in from outside, and lockScreenListener carries alert requests back out.
 */
public class LockScreenHelper implements ILockScreen
{
	/**
	 * Threshold for the amber countdown on the main view: at or below it the exact time is shown
	 * in orange, above it the time plus this amount is shown in white. startDurationTimer declares
	 * its own local constant of the same name, which hides this one.
	 */
	final public static int SECONDS_COUNTDOWN = 60;

	public enum LockScreenButton
	{
		Red,
		Amber,
		Delay,
		Cancel,
		DurationBack,
		DurationForward,
		DurationConfirm,
		DurationCancel,
		SendConfirm,
		SendCancel
	}

	public enum SendingState
	{
		Sending,
		OK,
		Failed
	}

	public enum LockScreenView
	{
		Main,
		Duration,
		Confirm,
		Sending
	}

	private Context context;
	private Service service;
	private IClientListener clientListener;
	private ILockScreenListener lockScreenListener;

	/**
	 * Null until runAsForground sets Main. The view thread, the broadcast receivers and the timer
	 * threads all read it.
	 */
	LockScreenView currentView;
	/**
	 * Base layout per view, built once in runAsForground. updateView clones it before applying
	 * changes, so these objects keep only their initial setup.
	 */
	Hashtable<LockScreenView, RemoteViews> content;
	/**
	 * Holds one LockScreenUpdate for every view from the constructor onward, so update.get(view)
	 * in the wrappers below never returns null.
	 */
	Hashtable<LockScreenView, LockScreenUpdate> update;

	/**
	 * Index into durationOptions. The value -1 tells updateDuration to preselect the last-used
	 * duration for the selected button.
	 */
	private int durationSelection;
	/**
	 * The alert button currently being handled. The confirm timer, sendAlert and the sending text
	 * all map it to an alert type.
	 */
	private LockScreenButton selectedButton;
	/**
	 * Treated as minutes by the formatters (1440 per day, 60 per hour). It is null when the button
	 * has no list.
	 */
	private int durationOptions[];

	private Timer timerDuration;

	private Timer timerSending;
	private volatile SendingState sendingState;
	private long sendingStartTime;
	private long sendingStopTime;

	private Timer timerConfirm;
	/**
	 * Wall-clock milliseconds at which the confirm countdown sends the alert.
	 */
	private long confirmExpiry;
	/**
	 * Counts confirm ticks so that the user is notified on every third tick only.
	 */
	private int timerConfirmCount;

	/**
	 * Compared directly against SECONDS_COUNTDOWN, so it uses the same units. A value of 0 or less
	 * hides the timer on the main view.
	 */
	private int amberTimeRemaining;

	/**
	 * In seconds, because confirmExpiry adds this value times 1000. A value of 0 or less skips the
	 * confirm screen.
	 */
	private int confirmationPeriod;
	private int confirmNotifyType;

	private int amberColourOrange;
	private int amberColourWhite;

	/**
	 * The last button pressed. Pressing a different button discards the earlier presses.
	 */
	private LockScreenButton lastButton;
	/**
	 * Times in milliseconds of recent presses of lastButton. buttonTouched drops entries older
	 * than the button's period.
	 */
	private Vector<Long> buttonPressTimes;

	private Settings settings;
	/**
	 * Stays -1 until alertReport records a successfully reported alert type.
	 */
	private int alertState;

	/**
	 * One entry per alert type index 0..3. A null entry means the visibility has never been
	 * applied, so the first updateAlertButton call for that index always writes it.
	 */
	private final Boolean[] alertButtonVisibility;

	BroadcastReceiver receiverAlertButton;

	private final Object viewLock = new Object();
	/**
	 * Set under viewLock by showView. This way a change made while the view thread is busy in
	 * updateView is seen before the thread waits, and is not lost until the next timeout.
	 */
	private boolean viewChanged;
	private Runnable runnableView;
	private Thread threadView;

	private NotificationChannel channel;

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public LockScreenHelper(final IClientListener clientListener, final Service service, Context context, Settings settings)
	{
		// Both colours are resolved once here. updateMainView switches the amber timer text
		// between them.
		this.amberColourOrange = ContextCompat.getColor(context, R.color.lock_notif_orange);
		this.amberColourWhite = ContextCompat.getColor(context, R.color.lock_notif_white);

		this.clientListener = clientListener;
		this.service = service;

		this.settings = settings;

		// Elements start as null, which means the state is unknown. See updateAlertButton.
		alertButtonVisibility = new Boolean[4];

		alertState = -1;

		content = new Hashtable<>();
		update = new Hashtable<>();
		for (LockScreenView view : LockScreenView.values())
			update.put(view, new LockScreenUpdate(view));

		buttonPressTimes = new Vector<>();

		// A settings change redraws Main only while Main (or nothing yet) is showing, so it does
		// not interrupt a picker, confirm or send in progress.
		context.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (currentView == null || currentView == LockScreenView.Main)
					showView(LockScreenView.Main);
			}
		}, new IntentFilter(ClientIntent.LOCK_SCREEN_SETTINGS_UPDATED));

		// From API 26 a notification must name an existing channel. The id "default" matches the
		// builder in updateView. Low importance with no vibration or lights keeps the frequent
		// reposts quiet.
		if (Build.VERSION.SDK_INT >= 26)
		{
			channel = new NotificationChannel("default", "Lock Screen", NotificationManager.IMPORTANCE_LOW);
			channel.enableVibration(false);
			channel.enableLights(false);

			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
		}

		// The thread starts now but posts nothing while currentView is null. It waits until
		// runAsForground sets the view and calls notify.
		startViewChanger();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void startViewChanger()
	{
		// Loops forever. Each pass reposts the current view, then sleeps until showView signals a
		// change or the timeout runs out.
		runnableView = new Runnable()
		{
			@Override
			public void run()
			{
				while (true)
				{
					try
					{
						boolean updated = updateView();
						synchronized (viewLock)
						{
							// After a successful post it waits up to 60 s. After a failed post it
							// waits 1 s so the post is retried soon. If viewChanged is already
							// set, it skips the wait and reposts at once.
							if (!viewChanged)
								viewLock.wait(updated ? 60000l : 1000);
							viewChanged = false;
						}
					} catch (InterruptedException x)
					{
						Logger.info("Lock screen view thread interrupt");
					} catch (Exception x)
					{
						Logger.error("Error in lock screen view update thread", x);
						GeneralUtils.sleep(1000);
					}
				}
			}
		};

		threadView = new Thread(runnableView, "Lock Widget Update");
		threadView.start();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean updateView()
	{
		// Returning true makes the thread use the long wait. runAsForground's notify wakes it once
		// a view exists.
		if (currentView == null)
			return true;

		try
		{
			// The kept views hold only the layout that runAsForground built. Each post applies the
			// latest value of every change to a copy, so changes made every second do not pile up.
			RemoteViews views = content.get(currentView).clone();
			update.get(currentView).applyTo(views);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "default")
					.setSmallIcon(R.drawable.ic_app_name)
					.setContentTitle(context.getString(R.string.app_name))
					.setContent(views);

			// The same id is used for every post, so each call replaces the previous notification
			// and keeps the service in the foreground.
			service.startForeground(1000, notificationBuilder.build());
			return true;
		} catch (Exception x)
		{
			Logger.error(String.format("Error showing widget view: %s", currentView.name()), x);
		}

		return false;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void start(Context context)
	{
		this.context = context;

		runAsForground();
		showView(LockScreenView.Main);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void updateVisibility(LockScreenView view, int viewId, int visibility)
	{
		update.get(view).updateVisibility(viewId, visibility);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void updateText(LockScreenView view, int viewId, String text)
	{
		update.get(view).updateText(viewId, text);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void updateTextColour(LockScreenView view, int viewId, int colour)
	{
		update.get(view).updateColour(viewId, colour);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private BroadcastReceiver alertReceiver(final LockScreenButton button)
	{
		return new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				buttonTouched(button);
			}
		};
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private BroadcastReceiver actionReceiver(final LockScreenButton button)
	{
		return new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				switch (button)
				{
					case DurationBack:
						// At index 0 the live back button is hidden and only its disabled twin,
						// which has no click action, is shown. A normal press therefore never goes
						// below 0. If -1 were reached, updateDuration would treat it as "preselect
						// the default".
						durationSelection--;
						updateDuration();
						break;

					case DurationForward:
						// This can go past the last index, but updateDuration clamps it back to
						// length-1.
						durationSelection++;
						updateDuration();
						break;

					case DurationConfirm:
						// Stops the 20 s idle timeout so that it cannot switch to Main while the
						// confirm screen is up.
						stopDurationTimer();
						startConfirm(selectedButton);
						break;

					case DurationCancel:
						stopDurationTimer();
						showView(LockScreenView.Main);
						break;

					case SendConfirm:
						// Sends at once instead of waiting for the countdown to reach
						// confirmExpiry.
						reportAlert();
						break;

					case SendCancel:
						// Cancels the countdown first, so that its timer cannot later call
						// reportAlert.
						stopConfirm();
						showView(LockScreenView.Main);
						break;
				}
			}
		};
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void sendAlert()
	{
		int alertType = buttonToAlertType(selectedButton);
		if (alertType == -1)
			return;

		switch (selectedButton)
		{
			case Red:
			case Cancel:
				lockScreenListener.lockScreenAlert(alertType);
				break;

			case Delay:
			case Amber:
				if (selectedButton == null)
					return;
				if (durationOptions == null)
					return;
				if (durationSelection < 0 || durationSelection >= durationOptions.length)
					return;

				switch (selectedButton)
				{
					case Delay:
						// Saved here, and read back by updateDuration the next time the picker
						// opens, to preselect the same value.
						settings.appInfo.setLastSelectedDelayDuration(durationOptions[durationSelection]);
						break;

					case Amber:
						settings.appInfo.setLastSelectedAmberDuration(durationOptions[durationSelection]);
						break;
				}

				settings.appInfo.save();

				lockScreenListener.lockScreenAlert(alertType, durationOptions[durationSelection]);
				break;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void setLockScreenListener(ILockScreenListener lockScreenListener)
	{
		this.lockScreenListener = lockScreenListener;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void runAsForground()
	{
		//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------//
		//Main View
		content.put(LockScreenView.Main, new RemoteViews(service.getPackageName(), R.layout.notif_main));

		RemoteViews remoteViewsMain = content.get(LockScreenView.Main);

		remoteViewsMain.setTextViewText(R.id.alert_notif_title, context.getString(R.string.app_name));
		// Placeholder only. updateMainView replaces this text through the Main update before it is
		// shown.
		remoteViewsMain.setTextViewText(R.id.alert_notif_text, "Amber 00:00:00");

		// Each alert button has a live image with a click action, plus a disabled twin below with
		// the image only. updateAlertButton shows exactly one of each pair.
		initialiseButton(remoteViewsMain, R.id.alert_notif_red_image, R.drawable.ic_alert_notif_red, alertReceiver(LockScreenButton.Red), ClientIntent.LOCK_SCREEN_BUTTON_RED);
		initialiseButton(remoteViewsMain, R.id.alert_notif_amber_image, R.drawable.ic_alert_notif_amber, alertReceiver(LockScreenButton.Amber), ClientIntent.LOCK_SCREEN_BUTTON_AMBER);
		initialiseButton(remoteViewsMain, R.id.alert_notif_delay_image, R.drawable.ic_alert_notif_delay, alertReceiver(LockScreenButton.Delay), ClientIntent.LOCK_SCREEN_BUTTON_DELAY);
		initialiseButton(remoteViewsMain, R.id.alert_notif_cancel_image, R.drawable.ic_alert_notif_cancel, alertReceiver(LockScreenButton.Cancel), ClientIntent.LOCK_SCREEN_BUTTON_CANCEL);

		initialiseButton(remoteViewsMain, R.id.alert_notif_red_image_disabled, R.drawable.ic_alert_notif_red, null, null);
		initialiseButton(remoteViewsMain, R.id.alert_notif_amber_image_disabled, R.drawable.ic_alert_notif_amber, null, null);
		initialiseButton(remoteViewsMain, R.id.alert_notif_delay_image_disabled, R.drawable.ic_alert_notif_delay, null, null);
		initialiseButton(remoteViewsMain, R.id.alert_notif_cancel_image_disabled, R.drawable.ic_alert_notif_cancel, null, null);

		// Tapping the title, text or amber timer opens the app's activity, and not a second copy
		// of it if it is already on top.
		Intent intMain = new Intent(context, AlertClientActivity.class);
		intMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntentMain = PendingIntent.getActivity(context, 0, intMain, 0);

		remoteViewsMain.setOnClickPendingIntent(R.id.alert_notif_title, pendingIntentMain);
		remoteViewsMain.setOnClickPendingIntent(R.id.alert_notif_text, pendingIntentMain);
		remoteViewsMain.setOnClickPendingIntent(R.id.alert_notif_amber_timer, pendingIntentMain);

		updateFontSizes(remoteViewsMain);

		//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------//
		//Duration View
		content.put(LockScreenView.Duration, new RemoteViews(service.getPackageName(), R.layout.notif_alert_duration));

		RemoteViews remoteViewsDuration = content.get(LockScreenView.Duration);
		{
			// Placeholder. updateDuration overwrites it with the formatted selected duration.
			remoteViewsDuration.setTextViewText(R.id.alert_notif_duration, "Duration");

			initialiseButton(remoteViewsDuration, R.id.alert_notif_back_duration_image, R.drawable.ic_alert_notif_duration_back, actionReceiver(LockScreenButton.DurationBack), ClientIntent.LOCK_SCREEN_BUTTON_DURATION_BACK);
			initialiseButton(remoteViewsDuration, R.id.alert_notif_back_duration_image_disabled, R.drawable.ic_alert_notif_duration_back, null, null);

			initialiseButton(remoteViewsDuration, R.id.alert_notif_forward_duration_image, R.drawable.ic_alert_notif_duration_forward, actionReceiver(LockScreenButton.DurationForward), ClientIntent.LOCK_SCREEN_BUTTON_DURATION_FORWARD);
			initialiseButton(remoteViewsDuration, R.id.alert_notif_forward_duration_image_disabled, R.drawable.ic_alert_notif_duration_forward, null, null);

			initialiseButton(remoteViewsDuration, R.id.alert_notif_confirm_duration_image, R.drawable.ic_alert_notif_duration_confirm, actionReceiver(LockScreenButton.DurationConfirm), ClientIntent.LOCK_SCREEN_BUTTON_DURATION_CONFIRM);
			initialiseButton(remoteViewsDuration, R.id.alert_notif_cancel_duration_image, R.drawable.ic_alert_notif_duration_cancel, actionReceiver(LockScreenButton.DurationCancel), ClientIntent.LOCK_SCREEN_BUTTON_DURATION_CANCEL);
		}

		//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------//
		//Confirm View
		content.put(LockScreenView.Confirm, new RemoteViews(service.getPackageName(), R.layout.notif_alert_confirm));

		RemoteViews remoteViewsConfirm = content.get(LockScreenView.Confirm);
		{
			// Starts empty. The confirm timer fills in the alert type and the countdown every
			// second.
			remoteViewsConfirm.setTextViewText(R.id.alert_notif_confirm, "");

			initialiseButton(remoteViewsConfirm, R.id.alert_notif_confirm_send_image, R.drawable.ic_alert_notif_duration_confirm, actionReceiver(LockScreenButton.SendConfirm), ClientIntent.LOCK_SCREEN_BUTTON_SEND_CONFIRM);
			initialiseButton(remoteViewsConfirm, R.id.alert_notif_cancel_send_image, R.drawable.ic_alert_notif_duration_cancel, actionReceiver(LockScreenButton.SendCancel), ClientIntent.LOCK_SCREEN_BUTTON_SEND_CANCEL);
		}

		//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------//
		//Sending View
		content.put(LockScreenView.Sending, new RemoteViews(service.getPackageName(), R.layout.notif_alert_sending));

		RemoteViews remoteViewsSending = content.get(LockScreenView.Sending);
		{
			// The sending view has no buttons. updateSendingState switches between these three
			// status images.
			initialiseButton(remoteViewsSending, R.id.alert_notif_sending_image, R.drawable.ic_alert_notif_sending, null, null);
			initialiseButton(remoteViewsSending, R.id.alert_notif_send_ok_image, R.drawable.ic_alert_notif_duration_confirm, null, null);
			initialiseButton(remoteViewsSending, R.id.alert_notif_send_fail_image, R.drawable.ic_alert_notif_duration_cancel, null, null);
		}

		// The notify lets the view thread post Main right away, instead of finishing its 60 s
		// wait.
		synchronized (viewLock)
		{
			currentView = LockScreenView.Main;
			viewLock.notify();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void updateFontSizes(RemoteViews remoteViewsMain)
	{
		String manufacturerName = GeneralDeviceInfo.getManufacturerName();
		String deviceName = GeneralDeviceInfo.getDeviceName();
		if ("Sonimtech".equals(manufacturerName) && "XP7700".equals(deviceName))
			remoteViewsMain.setTextViewTextSize(R.id.alert_notif_amber_timer, TypedValue.COMPLEX_UNIT_SP, 22);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean setDurationOptions(LockScreenButton button)
	{
		durationOptions = null;
		switch (button)
		{
			case Amber:
				durationOptions = settings.userInfo.getAmberTimes();
				break;

			case Delay:
				durationOptions = settings.userInfo.getDelayTimes();
				break;
		}

		return durationOptions != null && durationOptions.length >= 2;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void showView(LockScreenView view)
	{
		synchronized (viewLock)
		{
			switch (view)
			{
				case Main:
					updateMainView();
					break;
			}

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_app_name)
					.setContentTitle(context.getString(R.string.app_name))
					.setContent(content.get(view));

			currentView = view;
			// Broadcasts to the widget provider in addition to the notification the view thread
			// posts.
			updateLockScreen(update.get(view));

			// Makes the view thread repost at once rather than after its timeout.
			viewChanged = true;
			viewLock.notify();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void updateLockScreen(LockScreenUpdate update)
	{
		try
		{
			update.setTimestamp(System.currentTimeMillis());
			Intent updateIntent = new Intent(context, LockScreenWidgetProvider.class);
			updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

			int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LockScreenWidgetProvider.class));
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			updateIntent.putExtra("lockUpdate", LockScreenUpdateJsonCoder.encodeUpdate(update));
			context.sendBroadcast(updateIntent);
		} catch (JSONException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void initialiseButton(RemoteViews remoteViews, int viewId, int imageId, BroadcastReceiver receiver, String action)
	{
		remoteViews.setImageViewResource(viewId, imageId);

		if (receiver != null && action != null)
		{
			ContextCompat.registerReceiver(context, receiver, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);

			Intent intent = new Intent(action);
			intent.setPackage(context.getPackageName());
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			remoteViews.setOnClickPendingIntent(viewId, pi);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void buttonTouched(LockScreenButton button)
	{
		Logger.info(String.format("Lock screen touch: %s", button.name().toUpperCase()));

		if (button == null)
			return;

		// Pressing a different button starts the count over.
		if (lastButton == null || (lastButton != null && !lastButton.equals(button)))
			buttonPressTimes.clear();

		int clicks = getButtonClicksToAction(button);
		int duration = getButtonPeriodToAction(button);

		// Removes the oldest presses that fall outside the period. Since times are added in order,
		// the oldest press is always at index 0.
		while (buttonPressTimes.size() > 0 && duration < System.currentTimeMillis() - buttonPressTimes.get(0))
			buttonPressTimes.remove(0);

		lastButton = button;
		buttonPressTimes.add(System.currentTimeMillis());

		// With a setting of 0 or 1 press, the first press acts. The list is cleared so that the
		// next action needs a full new set of presses.
		if (buttonPressTimes.size() >= clicks)
		{
			buttonPressTimes.clear();
			int alertType = buttonToAlertType(button);

			switch (button)
			{
				case Red:
				case Cancel:
					startConfirm(button);
					break;

				case Delay:
				case Amber:
					// With two or more options the picker opens, preselecting the last-used
					// duration through the -1 index.
					if (setDurationOptions(button))
					{
						selectedButton = button;
						durationSelection = -1;

						updateDuration();
						showView(LockScreenView.Duration);
					} else if (durationOptions != null && durationOptions.length == 1)
					{
						durationSelection = 0;
						startConfirm(button);
					}
					break;
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void updateSendingState(SendingState sendingState)
	{
		if (sendingState == null)
			return;

		int alertType = buttonToAlertType(selectedButton);
		if (alertType == -1)
			return;

		// Compared with the previous state before overwriting it. alertReport clears the field
		// first, so that a reported result always counts as a change.
		boolean changedState = this.sendingState == null || this.sendingState != sendingState;
		this.sendingState = sendingState;

		if (changedState)
		{
			String status;

			switch (sendingState)
			{
				case Sending:
					// The start time is the baseline for the elapsed-time text. The timer then
					// calls back every second to refresh it.
					sendingStartTime = System.currentTimeMillis();
					startSendingTimer();
					updateVisibility(LockScreenView.Sending, R.id.alert_notif_sending_image, View.VISIBLE);
					updateVisibility(LockScreenView.Sending, R.id.alert_notif_send_ok_image, View.GONE);
					updateVisibility(LockScreenView.Sending, R.id.alert_notif_send_fail_image, View.GONE);
					status = "Sending %s";
					break;

				case OK:
					sendingStopTime = System.currentTimeMillis();
					updateVisibility(LockScreenView.Sending, R.id.alert_notif_sending_image, View.GONE);
					updateVisibility(LockScreenView.Sending, R.id.alert_notif_send_ok_image, View.VISIBLE);
					updateVisibility(LockScreenView.Sending, R.id.alert_notif_send_fail_image, View.GONE);
					updateVisibility(LockScreenView.Sending, R.id.alert_notif_sending_detail, View.GONE);
					status = "%s sent OK";
					break;

				case Failed:
					sendingStopTime = System.currentTimeMillis();
					updateVisibility(LockScreenView.Sending, R.id.alert_notif_sending_image, View.GONE);
					updateVisibility(LockScreenView.Sending, R.id.alert_notif_send_ok_image, View.GONE);
					updateVisibility(LockScreenView.Sending, R.id.alert_notif_send_fail_image, View.VISIBLE);
					updateVisibility(LockScreenView.Sending, R.id.alert_notif_sending_detail, View.GONE);
					status = "Failure sending %s";
					break;

				default:
					return;
			}

			// ALERT_TYPES is indexed by the 0..3 value from buttonToAlertType.
			updateText(LockScreenView.Sending, R.id.alert_notif_sending, String.format(status, AlertMessage.ALERT_TYPES[alertType]));
		}

		if (sendingState == SendingState.Sending)
		{
			// For example, 2500 ms elapsed gives 2 s. During the first second the detail line
			// stays hidden.
			int seconds = (int)((System.currentTimeMillis() - sendingStartTime) / 1000L);
			if (seconds > 0)
			{
				updateVisibility(LockScreenView.Sending, R.id.alert_notif_sending_detail, View.VISIBLE);
				updateText(LockScreenView.Sending, R.id.alert_notif_sending_detail, String.format("%s", GeneralUtils.getTime(seconds)));
			} else
				updateVisibility(LockScreenView.Sending, R.id.alert_notif_sending_detail, View.GONE);
		}

		showView(LockScreenView.Sending);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void updateDuration()
	{
		if (durationOptions == null || durationOptions.length < 2)
		{
			showView(LockScreenView.Main);
			return;
		}

		if (durationSelection == -1)
		{
			// If the saved duration is not in the list, the index stays -1. The next check then
			// clamps it to 0, the first option.
			int defaultTimeMinutes = -1;
			switch (selectedButton)
			{
				case Amber:
					defaultTimeMinutes = settings.appInfo.getLastSelectedAmberDuration();
					break;

				case Delay:
					defaultTimeMinutes = settings.appInfo.getLastSelectedDelayDuration();
					break;
			}

			for (int i = 0; i < durationOptions.length; i++)
				if (defaultTimeMinutes == durationOptions[i])
				{
					durationSelection = i;
					break;
				}
		}

		// Clamps the index and disables the arrow at that end. For example, with 3 options an
		// index of 5 becomes 2, and only the forward arrow is shown as disabled.
		if (durationSelection <= 0)
		{
			durationSelection = 0;
			updateVisibility(LockScreenView.Duration, R.id.alert_notif_back_duration_image, View.GONE);
			updateVisibility(LockScreenView.Duration, R.id.alert_notif_forward_duration_image, View.VISIBLE);
			updateVisibility(LockScreenView.Duration, R.id.alert_notif_back_duration_image_disabled, View.VISIBLE);
			updateVisibility(LockScreenView.Duration, R.id.alert_notif_forward_duration_image_disabled, View.GONE);
		} else if (durationSelection >= durationOptions.length - 1)
		{
			durationSelection = durationOptions.length - 1;
			updateVisibility(LockScreenView.Duration, R.id.alert_notif_back_duration_image, View.VISIBLE);
			updateVisibility(LockScreenView.Duration, R.id.alert_notif_forward_duration_image, View.GONE);
			updateVisibility(LockScreenView.Duration, R.id.alert_notif_back_duration_image_disabled, View.GONE);
			updateVisibility(LockScreenView.Duration, R.id.alert_notif_forward_duration_image_disabled, View.VISIBLE);
		} else
		{
			updateVisibility(LockScreenView.Duration, R.id.alert_notif_back_duration_image, View.VISIBLE);
			updateVisibility(LockScreenView.Duration, R.id.alert_notif_forward_duration_image, View.VISIBLE);
			updateVisibility(LockScreenView.Duration, R.id.alert_notif_back_duration_image_disabled, View.GONE);
			updateVisibility(LockScreenView.Duration, R.id.alert_notif_forward_duration_image_disabled, View.GONE);
		}

		// Every picker change restarts the timeout, so Main returns after 20 s without a press.
		startDurationTimer();

		updateText(LockScreenView.Duration, R.id.alert_notif_duration, getDurationOptionString());

		showView(LockScreenView.Duration);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private int getButtonClicksToAction(LockScreenButton button)
	{
		switch (button)
		{
			case Red:
				return settings.lockScreenInfo.redButton().getClicks();

			case Amber:
				return settings.lockScreenInfo.amberButton().getClicks();

			case Delay:
				return settings.lockScreenInfo.delayButton().getClicks();

			case Cancel:
				return settings.lockScreenInfo.cancelButton().getClicks();
		}

		return 0;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private int getButtonPeriodToAction(LockScreenButton button)
	{
		switch (button)
		{
			case Red:
				return settings.lockScreenInfo.redButton().getTimePeriod();

			case Amber:
				return settings.lockScreenInfo.amberButton().getTimePeriod();

			case Delay:
				return settings.lockScreenInfo.delayButton().getTimePeriod();

			case Cancel:
				return settings.lockScreenInfo.cancelButton().getTimePeriod();
		}

		return 0;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private int buttonToAlertType(LockScreenButton button)
	{
		switch (button)
		{
			case Red:
				return 0;

			case Amber:
				return 1;

			case Delay:
				return 2;

			case Cancel:
				return 3;
		}

		return -1;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private LockScreenButton alertTypeToButton(int alertType)
	{
		switch (alertType)
		{
			case 0:
				return LockScreenButton.Red;

			case 1:
				return LockScreenButton.Amber;

			case 2:
				return LockScreenButton.Delay;

			case 3:
				return LockScreenButton.Cancel;
		}

		return null;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void stopConfirm()
	{
		if (timerConfirm != null)
		{
			timerConfirm.cancel();
			timerConfirm = null;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void startConfirm(LockScreenButton button)
	{
		int alertType = buttonToAlertType(button);
		if (alertType == -1)
			return;

		selectedButton = button;

		switch (selectedButton)
		{
			case Red:
				confirmationPeriod = settings.lockScreenInfo.redButton().getDelay();
				confirmNotifyType = settings.lockScreenInfo.redButton().getNotification();
				break;

			case Amber:
				confirmationPeriod = settings.lockScreenInfo.amberButton().getDelay();
				confirmNotifyType = settings.lockScreenInfo.amberButton().getNotification();
				break;

			case Delay:
				confirmationPeriod = settings.lockScreenInfo.delayButton().getDelay();
				confirmNotifyType = settings.lockScreenInfo.delayButton().getNotification();
				break;

			case Cancel:
				confirmationPeriod = settings.lockScreenInfo.cancelButton().getDelay();
				confirmNotifyType = settings.lockScreenInfo.cancelButton().getNotification();
				break;

			default:
				confirmationPeriod = 0;
				break;
		}

		if (confirmationPeriod <= 0)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					reportAlert();
				}
			}, "Report Alert").start();
		} else
		{
			// For example, a 10 s delay sets the expiry to now + 10000 ms.
			confirmExpiry = System.currentTimeMillis() + confirmationPeriod * 1000;

			// Cancels any earlier countdown so that only one confirm timer can fire reportAlert.
			stopConfirm();

			timerConfirmCount = 0;
			timerConfirm = new Timer("Lock Screen Confirm");
			timerConfirm.scheduleAtFixedRate(getConfirmTimerTask(), 0, 1000L);

			showView(LockScreenView.Confirm);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private TimerTask getConfirmTimerTask()
	{
		return new TimerTask()
		{
			@Override
			public void run()
			{
				int alertType = buttonToAlertType(selectedButton);
				if (alertType == -1)
					return;

				updateText(LockScreenView.Confirm, R.id.alert_notif_confirm, String.format("%s%s", AlertMessage.ALERT_TYPES[alertType], getDurationString()));
				// Adding 500 ms rounds to the nearest second. For example, 9600 ms left gives
				// 10100 / 1000 = 10, and 9400 ms left gives 9.
				updateText(LockScreenView.Confirm, R.id.alert_notif_confirm_type, String.format("Sending in %s", GeneralUtils.getTime((int)(confirmExpiry + 500L - System.currentTimeMillis()) / 1000)));

				showView(LockScreenView.Confirm);

				if (System.currentTimeMillis() >= confirmExpiry)
					reportAlert();
				else
				{
					if (timerConfirmCount++ % 3 == 0)
						clientListener.notifyUser(confirmNotifyType, false, 600);
				}
			}
		};
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void stopDurationTimer()
	{
		if (timerDuration != null)
		{
			timerDuration.cancel();
			timerDuration = null;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void startDurationTimer()
	{
		stopDurationTimer();

		final int SECONDS_COUNTDOWN = 20;

		timerDuration = new Timer("Lock Screen Duration");
		timerDuration.schedule(getDurationTimerTask(), SECONDS_COUNTDOWN * 1000L);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private TimerTask getDurationTimerTask()
	{
		return new TimerTask()
		{
			@Override
			public void run()
			{
				showView(LockScreenView.Main);
			}
		};
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private String getDurationString()
	{
		if (selectedButton == null)
			return "";
		if (durationOptions == null)
			return "";
		if (durationSelection < 0 || durationSelection >= durationOptions.length)
			return "";

		switch (selectedButton)
		{
			case Delay:
			case Amber:
				int mins = durationOptions[durationSelection];

				int day = mins / 1440;
				mins -= day * 1440;

				int hrs = mins / 60;
				mins -= hrs * 60;

				StringBuffer buffer = new StringBuffer();

				if (day > 0)
				{
					buffer.append(day);
					buffer.append("day");
					if (day > 1)
						buffer.append("s");
				}

				if (hrs > 0)
				{
					if (buffer.length() > 0)
						buffer.append(", ");
					buffer.append(hrs);
					buffer.append("hour");
					if (hrs > 1)
						buffer.append("s");
				}

				if (mins > 0)
				{
					if (buffer.length() > 0)
						buffer.append(", ");
					buffer.append(mins);
					buffer.append("min");
					if (mins > 1)
						buffer.append("s");
				}

				return String.format(" [%s]", buffer.toString());
		}

		return "";
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private String getDurationOptionString()
	{
		if (selectedButton == null)
			return "";
		if (durationOptions == null)
			return "";
		if (durationSelection < 0 || durationSelection >= durationOptions.length)
			return "";

		switch (selectedButton)
		{
			case Delay:
			case Amber:
				int mins = durationOptions[durationSelection];

				int day = mins / 1440;
				mins -= day * 1440;

				int hrs = mins / 60;
				mins -= hrs * 60;

				StringBuffer buffer = new StringBuffer();

				if (day > 0)
				{
					if (day <= 9)
						buffer.append('0');
					buffer.append(day);
					buffer.append("d");
				}

				if (hrs <= 9)
					buffer.append('0');
				buffer.append(hrs);
				buffer.append("h");

				if (mins <= 9)
					buffer.append('0');
				buffer.append(mins);
				buffer.append("m");

				return String.format("[%s]", buffer.toString());
		}

		return "";
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void stopSendingTimer()
	{
		if (timerSending != null)
		{
			timerSending.cancel();
			timerSending = null;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void startSendingTimer()
	{
		stopSendingTimer();

		timerSending = new Timer("Lock Screen Sending");
		timerSending.schedule(getSendingTimerTask(), 1000L, 1000L);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private TimerTask getSendingTimerTask()
	{
		return new TimerTask()
		{
			@Override
			public void run()
			{
				if (sendingState == null)
					stopSendingTimer();

				boolean endTimerAndShowMain = false;

				switch (sendingState)
				{
					case Sending:
						updateSendingState(sendingState);
						break;

					case OK:
						if (GeneralUtils.getMillisecondsElapsed(sendingStopTime) >= 3000L)
							endTimerAndShowMain = true;
						break;

					case Failed:
						if (GeneralUtils.getMillisecondsElapsed(sendingStopTime) >= 6000L)
							endTimerAndShowMain = true;
						break;
				}

				if (endTimerAndShowMain)
				{
					stopSendingTimer();
					showView(LockScreenView.Main);
				}
			}
		};
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void alertReport(int alertType, boolean success)
	{
		LockScreenButton button = alertTypeToButton(alertType);
		if (button == null)
			return;

		selectedButton = button;
		sendingState = null;

		if (success)
		{
			// Only a successful report records the alert state.
			this.alertState = alertType;
			updateSendingState(SendingState.OK);
		} else
			updateSendingState(SendingState.Failed);

		startSendingTimer();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void reportAlert()
	{
		stopConfirm();
		sendAlert();
		updateSendingState(SendingState.Sending);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void updateAmberTimer(int timeRemaining)
	{
		amberTimeRemaining = timeRemaining;
		if (currentView == null || currentView == LockScreenView.Main)
			showView(LockScreenView.Main);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void updateAlertButton(int index, boolean show, int mainId, int disabledId)
	{
		show = settings.appInfo.getServerCheckPassed() ? show : false;

		if (alertButtonVisibility[index] == null || show != alertButtonVisibility[index])
		{
			updateVisibility(LockScreenView.Main, mainId, show ? View.VISIBLE : View.GONE);
			updateVisibility(LockScreenView.Main, disabledId, show ? View.GONE : View.VISIBLE);
			alertButtonVisibility[index] = show;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void updateAlertButtons()
	{
		updateAlertButton(0, settings.lockScreenInfo.isEnabled() && settings.lockScreenInfo.redButton().isEnabled(), R.id.alert_notif_red_image, R.id.alert_notif_red_image_disabled);
		updateAlertButton(1, settings.lockScreenInfo.isEnabled() && settings.lockScreenInfo.amberButton().isEnabled(), R.id.alert_notif_amber_image, R.id.alert_notif_amber_image_disabled);
		updateAlertButton(2, settings.lockScreenInfo.isEnabled() && settings.lockScreenInfo.delayButton().isEnabled(), R.id.alert_notif_delay_image, R.id.alert_notif_delay_image_disabled);
		updateAlertButton(3, settings.lockScreenInfo.isEnabled() && settings.lockScreenInfo.cancelButton().isEnabled(), R.id.alert_notif_cancel_image, R.id.alert_notif_cancel_image_disabled);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void updateMainView()
	{
		updateAlertButtons();

		boolean amberRemaining = false;

		if (settings.lockScreenInfo.isEnabled())
			amberRemaining = amberTimeRemaining > 0;

		if (amberRemaining)
		{
			String time;
			if (amberTimeRemaining <= SECONDS_COUNTDOWN)
			{
				// For example, 45 left is shown exactly and in orange. 300 left is shown as
				// getHHMMSS(360, false) in white.
				time = GeneralUtils.getHHMMSS(amberTimeRemaining, true);
				updateTextColour(LockScreenView.Main, R.id.alert_notif_amber_timer, amberColourOrange);
			}
			else
			{
				time = GeneralUtils.getHHMMSS(amberTimeRemaining + SECONDS_COUNTDOWN, false);
				updateTextColour(LockScreenView.Main, R.id.alert_notif_amber_timer, amberColourWhite);
				Logger.debug("Amber timer update", "label", time, "time", GeneralUtils.getHHMMSS(amberTimeRemaining, true));
			}

			updateText(LockScreenView.Main, R.id.alert_notif_amber_timer, time);

			updateVisibility(LockScreenView.Main, R.id.alert_notif_title, View.GONE);
			updateVisibility(LockScreenView.Main, R.id.alert_notif_text, View.GONE);
			updateVisibility(LockScreenView.Main, R.id.alert_notif_amber_timer, View.VISIBLE);
		} else
		{
			updateText(LockScreenView.Main, R.id.alert_notif_title, context.getString(R.string.app_name));

			if (!settings.appInfo.getServerCheckPassed())
				updateText(LockScreenView.Main, R.id.alert_notif_text, "Not Initialised");
			else if (settings.lockScreenInfo.isEnabled() && settings.appInfo.getLastSentAlertTime() > 0 && settings.appInfo.getLastSentAlertType() >= 0 && settings.appInfo.getLastSentAlertType() < AlertMessage.ALERT_TYPES.length)
				updateText(LockScreenView.Main, R.id.alert_notif_text, String.format("[%s] %s", GeneralUtils.getTime(settings.appInfo.getLastSentAlertTime(), "HH:mm"), getAlertNameShort(settings.appInfo.getLastSentAlertType())));
			else
				updateText(LockScreenView.Main, R.id.alert_notif_text, String.format("v%s", context.getString(R.string.version)));

			updateVisibility(LockScreenView.Main, R.id.alert_notif_title, View.VISIBLE);
			updateVisibility(LockScreenView.Main, R.id.alert_notif_text, View.VISIBLE);
			updateVisibility(LockScreenView.Main, R.id.alert_notif_amber_timer, View.GONE);
		}
	}

	/**
	 * Redraws Main if it is showing, so that the buttons and text pick up the new server check
	 * result.
	 */
	public void serverCheckUpdate()
	{
		if (currentView == null || currentView == LockScreenView.Main)
			showView(LockScreenView.Main);
	}

	/**
	 * Short names for the last-sent text on Main. Types outside 0..3 give "", although
	 * updateMainView already checks the range.
	 */
	private String getAlertNameShort(int alertType)
	{
		switch (alertType)
		{
			case 0:
				return "Red Alert";

			case 1:
				return "Amber";

			case 2:
				return "Delay";

			case 3:
				return "Cancelled";
		}
		return "";
	}
}
