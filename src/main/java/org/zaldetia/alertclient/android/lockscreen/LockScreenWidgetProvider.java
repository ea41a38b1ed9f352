/*
 * Drives an app widget from serialized updates. onReceive takes a JSON string from the
 * "lockUpdate" extra and decodes it into latestUpdate. The base AppWidgetProvider dispatch then
 * calls onUpdate, which applies that update to a RemoteViews layout, pushes it to every widget id
 * and clears it. Layouts are built once per LockScreenView kind and cached in content. Active
 * buttons fire broadcast actions, and the text areas of the main layout open the app activity.
 */
package org.zaldetia.alertclient.android.lockscreen;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.Hashtable;

import org.json.JSONException;
import org.zaldetia.alertclient.R;
import org.zaldetia.alertclient.android.AlertClientActivity;
import org.zaldetia.alertclient.android.ClientIntent;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;

public class LockScreenWidgetProvider extends AppWidgetProvider {

	/**
	 * Decoded update waiting for the next onUpdate; set by processUpdate and reset to null once
	 * pushed, so this instance shows each update at most once.
	 */
	private LockScreenUpdate latestUpdate;
	
	/**
	 * Built layouts keyed by view kind and created lazily in getContent. A cached entry is reused
	 * as is, so images and click wiring are set only when it is first built, and later updates
	 * apply their settings onto the same object.
	 */
	Hashtable<LockScreenHelper.LockScreenView, RemoteViews> content;
	
	/**
	 * Returns the layout for the update's view kind, building and caching it on first request. The
	 * main layout gets four action buttons, disabled twins with the same images, and taps on
	 * title, text and amber timer that open the activity; the duration, sending and confirm
	 * layouts get their own buttons.
	 */
	private RemoteViews getContent(Context context, LockScreenUpdate update) {
		if (content == null) {
			content = new Hashtable<LockScreenHelper.LockScreenView, RemoteViews>();
		}
		if (content.containsKey(update.getLockScreenView())) {
			return content.get(update.getLockScreenView());
		} else {
			RemoteViews view = null;
			
			Intent intent = new Intent(context, AlertClientActivity.class);
			// SINGLE_TOP lets a tap reuse the activity when it is already on top instead of
			// stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent retrievePIntent = PendingIntent.getActivity(context, 0, intent, 0);
			
			switch (update.getLockScreenView()) {
			case Main:
				view = new RemoteViews(context.getPackageName(), R.layout.lock_widg_main);
				
				initialiseButton(context, view, R.id.alert_notif_red_image, R.drawable.ic_alert_notif_red, ClientIntent.LOCK_SCREEN_BUTTON_RED);
				initialiseButton(context, view, R.id.alert_notif_amber_image, R.drawable.ic_alert_notif_amber, ClientIntent.LOCK_SCREEN_BUTTON_AMBER);
				initialiseButton(context, view, R.id.alert_notif_delay_image, R.drawable.ic_alert_notif_delay, ClientIntent.LOCK_SCREEN_BUTTON_DELAY);
				initialiseButton(context, view, R.id.alert_notif_cancel_image, R.drawable.ic_alert_notif_cancel, ClientIntent.LOCK_SCREEN_BUTTON_CANCEL);
				
				// Disabled variants only show the image; passing null skips the click intent, so
				// tapping them does nothing.
				initialiseButton(context, view, R.id.alert_notif_red_image_disabled, R.drawable.ic_alert_notif_red, null);
				initialiseButton(context, view, R.id.alert_notif_amber_image_disabled, R.drawable.ic_alert_notif_amber, null);
				initialiseButton(context, view, R.id.alert_notif_delay_image_disabled, R.drawable.ic_alert_notif_delay, null);
				initialiseButton(context, view, R.id.alert_notif_cancel_image_disabled, R.drawable.ic_alert_notif_cancel, null);
				
				view.setOnClickPendingIntent(R.id.alert_notif_title, retrievePIntent);
				view.setOnClickPendingIntent(R.id.alert_notif_text, retrievePIntent);
				view.setOnClickPendingIntent(R.id.alert_notif_amber_timer, retrievePIntent);
				
				updateFontSizes(view);
				
				break;
				
			case Duration:
				view = new RemoteViews(context.getPackageName(), R.layout.lock_widg_duration);
				
				initialiseButton(context, view, R.id.alert_notif_back_duration_image, R.drawable.ic_alert_notif_duration_back, ClientIntent.LOCK_SCREEN_BUTTON_DURATION_BACK);
				initialiseButton(context, view, R.id.alert_notif_back_duration_image_disabled, R.drawable.ic_alert_notif_duration_back, null);
				initialiseButton(context, view, R.id.alert_notif_forward_duration_image, R.drawable.ic_alert_notif_duration_forward, ClientIntent.LOCK_SCREEN_BUTTON_DURATION_FORWARD);
				initialiseButton(context, view, R.id.alert_notif_forward_duration_image_disabled, R.drawable.ic_alert_notif_duration_forward, null);
				initialiseButton(context, view, R.id.alert_notif_confirm_duration_image, R.drawable.ic_alert_notif_duration_confirm, ClientIntent.LOCK_SCREEN_BUTTON_DURATION_CONFIRM);
				initialiseButton(context, view, R.id.alert_notif_cancel_duration_image, R.drawable.ic_alert_notif_duration_cancel, ClientIntent.LOCK_SCREEN_BUTTON_DURATION_CANCEL);
				
				break;
				
			case Sending:
				view = new RemoteViews(context.getPackageName(), R.layout.lock_widg_sending);
				
				// The sending layout shows status images only; none of them reacts to taps.
				initialiseButton(context, view, R.id.alert_notif_sending_image, R.drawable.ic_alert_notif_sending, null);
				initialiseButton(context, view, R.id.alert_notif_send_ok_image, R.drawable.ic_alert_notif_duration_confirm, null);
				initialiseButton(context, view, R.id.alert_notif_send_fail_image, R.drawable.ic_alert_notif_duration_cancel, null);
				
				break;
				
			case Confirm:
				view = new RemoteViews(context.getPackageName(), R.layout.lock_widg_confirm);
				
				initialiseButton(context, view, R.id.alert_notif_confirm_send_image, R.drawable.ic_alert_notif_duration_confirm, ClientIntent.LOCK_SCREEN_BUTTON_SEND_CONFIRM);
				initialiseButton(context, view, R.id.alert_notif_cancel_send_image, R.drawable.ic_alert_notif_duration_cancel, ClientIntent.LOCK_SCREEN_BUTTON_SEND_CANCEL);
				
				break;
			}
			
			content.put(update.getLockScreenView(), view);
		}
		
		return content.get(update.getLockScreenView());
	}
	
	/**
	 * Enlarges the amber timer text to 22sp for one specific manufacturer and model only; every
	 * other device keeps the size from the layout.
	 */
	private void updateFontSizes(RemoteViews view) {
		String manufacturerName = GeneralDeviceInfo.getManufacturerName();
		String deviceName = GeneralDeviceInfo.getDeviceName();
		
		if ("Sonimtech".equals(manufacturerName)) {
			if ("XP7700".equals(deviceName)) {
				view.setTextViewTextSize(R.id.alert_notif_amber_timer, TypedValue.COMPLEX_UNIT_SP, 22);
			}
		}
	}
	
	/**
	 * Applies every colour, visibility and text entry in the update to the cached view.
	 */
	private RemoteViews updateContent(Context context, LockScreenUpdate update) {
		// Goes through getContent, so the first update of a given kind also builds and caches its
		// layout.
		RemoteViews notificationsView = getContent(context, update);
		
		if (notificationsView != null) {
			update.applyTo(notificationsView);
		}
		
		return notificationsView;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent is logged with an empty action.
		Logger.info("Lock widget intent received", "action", intent != null ? intent.getAction() : "");
		
		// Only intents carrying a "lockUpdate" string are decoded; all others go straight to the
		// base class.
		if ((intent != null) && (intent.getExtras() != null)) {
			String stringUpdate = intent.getExtras().getString("lockUpdate");
			if (stringUpdate != null) {
				processUpdate(stringUpdate);
			}
		}
		
		// The base class routes widget update broadcasts to onUpdate, where the decoded update is
		// drawn, so decoding has to happen before this call.
		super.onReceive(context, intent);
	}
	
	/**
	 * Any failure while decoding is logged and leaves latestUpdate as it was, so a malformed
	 * string never replaces an earlier pending update.
	 */
	private void processUpdate(String stringUpdate) {
		try {
			latestUpdate = LockScreenUpdateJsonCoder.decodeUpdate(stringUpdate);
		} catch (ClassCastException ex) {
			Logger.error("Error processing lock screen update", ex);
		} catch (JSONException ex) {
			Logger.error("Error processing lock screen update", ex);
		} catch (Exception ex) {
			Logger.error("Error processing lock screen update", ex);
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
		// Without a pending decoded update there is nothing to draw and the widgets stay as they
		// are.
		if (latestUpdate == null) {
			return;
		}
		
		RemoteViews remoteView = updateContent(context, latestUpdate);
		final int N = appWidgetIds.length;
		
		// perform update on all instances of widget
		for (int i=0; i<N; i++) {
			// The same RemoteViews goes to every instance, so all widgets show identical content.
			appWidgetManager.updateAppWidget(appWidgetIds[i], remoteView);
		}
		
		// Clearing here means a later onUpdate without a new payload returns early instead of
		// pushing the same update again.
		latestUpdate = null;
	}
	
	/**
	 * Sets the image and, for a non-null action, a broadcast PendingIntent carrying just that
	 * action. All use request code 0 and are told apart by their differing actions;
	 * FLAG_UPDATE_CURRENT refreshes an existing match rather than adding another.
	 */
	private void initialiseButton(Context context, RemoteViews view, int buttonResId, int imageResId, String intentAction) {
		view.setImageViewResource(buttonResId, imageResId);
		if (intentAction != null) {
			Intent buttonIntent = new Intent(intentAction);
			view.setOnClickPendingIntent(buttonResId, PendingIntent.getBroadcast(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}
	
	private void setOpenApplicationIntent() {
	}
}
