package org.zaldetia.alertclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.zaldetia.alertclient.android.ClientIntent;
import org.zaldetia.alertclient.android.activity.lockscreen.LockScreenSettingsActivity;
import org.zaldetia.alertclient.android.activity.motion.MotionSettingsActivity;
import org.zaldetia.alertclient.android.lockscreen.LockScreenWidgetProvider;
import org.zaldetia.alertclient.standin.StandInAlertServer;

/**
 * The alerts a user raises away from the Alerts page, run from the start: the lock-screen
 * notification and widget with their settings screen, shake and man-down from the accelerometer
 * with the motion settings, and the hardware SOS and Bluetooth keys.
 */
public class LockScreenAndMotionTest extends AlertClientHost
{
	private static final String SHAKE_WARNING = "Shake Alert!\nSend now or cancel?";
	private static final String MANDOWN_WARNING = "Mandown Alert!\nSend now or cancel?";

	private Sensor accelerometer;
	private int widgetId;

	@Test
	public void lockScreenSettingsAreSavedAndTheRedButtonSendsAfterItsCountdown() throws Exception
	{
		placeWidget();
		launchAndWaitForOptions();
		waitFor(() -> notificationView().findViewById(R.id.alert_notif_red_image).getVisibility() == View.VISIBLE);

		// Lock Screen Settings from the Alerts menu: the red button takes 3 taps and counts down
		// 5 s, the delay button is turned off
		openPage("Alerts");
		chooseMenuItem("Lock Screen Settings");
		Activity screen = startedActivity(LockScreenSettingsActivity.class).get();
		waitFor(() -> text(screen.getWindow().getDecorView(), R.id.viewRedButtonClicksValue).length() > 0);
		screen.findViewById(R.id.lock_red_visible_image).performClick();
		slide(screen.findViewById(R.id.viewRedButtonClicksSeekBar), 2);
		slide(screen.findViewById(R.id.viewRedButtonDelaySeekBar), 1);
		assertEquals("3", text(screen.getWindow().getDecorView(), R.id.viewRedButtonClicksValue));
		screen.findViewById(R.id.lock_delay_visible_image).performClick();
		screen.findViewById(R.id.checkDelayButtonEnabled).performClick();
		waitFor(() -> actionBarTitles(screen).equals(List.of("Update", "Close")));
		screen.onBackPressed();
		answerDialog("Update");
		assertTrue(screen.isFinishing());
		assertEquals("Lock Screen Settings Updated", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, widgetView().findViewById(R.id.alert_notif_delay_image_disabled).getVisibility());
		assertEquals(View.GONE, widgetView().findViewById(R.id.alert_notif_delay_image).getVisibility());
		waitFor(() -> notificationView().findViewById(R.id.alert_notif_delay_image).getVisibility() == View.GONE);

		// Two taps no longer do anything; the third opens the countdown
		tapNotification(R.id.alert_notif_red_image);
		tapNotification(R.id.alert_notif_red_image);
		assertNotNull(widgetView().findViewById(R.id.alert_notif_red_image));
		tapNotification(R.id.alert_notif_red_image);
		waitFor(() -> notificationView().findViewById(R.id.alert_notif_confirm_type) != null);
		List<String> confirm = texts(notificationView());
		assertEquals("Red Alert", confirm.get(0));
		assertTrue(confirm.get(1), confirm.get(1).matches("Sending in 00:0[0-5]"));

		// The countdown runs out, the alert is sent and the notification tells the result
		waitFor(() -> texts(notificationView()).contains("Red Alert sent OK"));
		assertEquals(1, alerts("0:-1").size());
		waitFor(() -> texts(notificationView()).stream().anyMatch(text -> text.matches("\\[\\d\\d:\\d\\d\\] Red Alert")));
	}

	@Test
	public void amberFromTheWidgetGoesThroughTheDurationChooser() throws Exception
	{
		placeWidget();
		launchAndWaitForOptions();
		waitFor(() -> widgetView().findViewById(R.id.alert_notif_amber_image).getVisibility() == View.VISIBLE);

		tapWidget(R.id.alert_notif_amber_image);
		tapWidget(R.id.alert_notif_amber_image);
		assertEquals("[00h15m]", text(widgetView(), R.id.alert_notif_duration));
		assertEquals(View.VISIBLE, widgetView().findViewById(R.id.alert_notif_back_duration_image_disabled).getVisibility());
		tapWidget(R.id.alert_notif_forward_duration_image);
		tapWidget(R.id.alert_notif_forward_duration_image);
		assertEquals("[01h00m]", text(widgetView(), R.id.alert_notif_duration));
		assertEquals(View.GONE, widgetView().findViewById(R.id.alert_notif_forward_duration_image).getVisibility());
		tapWidget(R.id.alert_notif_back_duration_image);
		assertEquals("[00h30m]", text(widgetView(), R.id.alert_notif_duration));
		tapWidget(R.id.alert_notif_confirm_duration_image);
		waitFor(() -> widgetView().findViewById(R.id.alert_notif_confirm_type) != null);
		assertEquals("Amber Alert [30mins]", text(widgetView(), R.id.alert_notif_confirm));

		// Sent at once with the tick, before the countdown ends
		tapWidget(R.id.alert_notif_confirm_send_image);
		awaitRequest(request -> request.messageType == 3 && request.detail.get(0).equals("1:30"));
		waitFor(() -> texts(widgetView()).contains("Amber Alert sent OK"));
		waitFor(() -> texts(notificationView()).contains("Amber Alert sent OK"));

		// Back on the main view, the amber time left shows in place of the title
		waitFor(() -> amberTimerShown(widgetView()));
		assertTrue(text(widgetView(), R.id.alert_notif_amber_timer).startsWith("00:3"));
		waitFor(() -> amberTimerShown(notificationView()));
		Notification drawn = shadowOf(service).getLastForegroundNotification();
		int drawnSize = parcelledSize(drawn);

		// The chooser opens next time at the duration last sent; its cross closes it
		tapWidget(R.id.alert_notif_amber_image);
		tapWidget(R.id.alert_notif_amber_image);
		assertEquals("[00h30m]", text(widgetView(), R.id.alert_notif_duration));
		tapWidget(R.id.alert_notif_cancel_duration_image);
		assertNotNull(widgetView().findViewById(R.id.alert_notif_amber_timer));
		assertEquals(1, server.requests(3).size());

		// Drawn again, the main view carries no more than it did the first time
		waitFor(() -> shadowOf(service).getLastForegroundNotification() != drawn && amberTimerShown(notificationView()));
		assertEquals(drawnSize, parcelledSize(shadowOf(service).getLastForegroundNotification()));
	}

	@Test
	public void aRefusedAlertShowsTheFailureOnTheLockScreen() throws Exception
	{
		launchAndWaitForOptions();
		waitFor(() -> notificationView().findViewById(R.id.alert_notif_cancel_image).getVisibility() == View.VISIBLE);
		server.setRefusing(true);

		tapNotification(R.id.alert_notif_cancel_image);
		tapNotification(R.id.alert_notif_cancel_image);
		waitFor(() -> notificationView().findViewById(R.id.alert_notif_confirm_send_image) != null);
		tapNotification(R.id.alert_notif_confirm_send_image);

		waitFor(() -> texts(notificationView()).contains("Failure sending Cancel Alert"));
		assertEquals(View.VISIBLE, notificationView().findViewById(R.id.alert_notif_send_fail_image).getVisibility());
		assertEquals(StandInAlertServer.REFUSED, alerts("3:-1").get(0).getReply());
	}

	@Test
	public void aFurtherTapAfterTheButtonFiredDoesNotSendTheAlertAgain() throws Exception
	{
		// The server sets the cancel button to send with no countdown
		server = new StandInAlertServer(0, dataFolder(options -> options.replace("<lck-scr enabled=\"true\" allow-edit=\"true\"/>",
				"<lck-scr enabled=\"true\" allow-edit=\"false\" cancel-delay=\"0\"/>")));
		launchAndWaitForOptions();
		waitFor(() -> helper.getSettings().lockScreenInfo.cancelButton().getDelay() == 0);
		waitFor(() -> notificationView().findViewById(R.id.alert_notif_cancel_image).getVisibility() == View.VISIBLE);

		// Two taps send the cancel; a third, still within the 1.4 s, starts a new count
		tapNotification(R.id.alert_notif_cancel_image);
		tapNotification(R.id.alert_notif_cancel_image);
		tapNotification(R.id.alert_notif_cancel_image);

		waitFor(() -> texts(notificationView()).contains("Cancel Alert sent OK"));
		waitFor(() -> notificationView().findViewById(R.id.alert_notif_red_image) != null);
		assertEquals(1, alerts("3:-1").size());
	}

	@Test
	public void shakeAlertFollowsTheMotionSettingsAndTheMenu() throws Exception
	{
		server = new StandInAlertServer(0, dataFolder(options -> options.replace("red-button=\"true\"", "red-button=\"true\" enable-shake-alert=\"true\" reset-period-shake-alert=\"1500\""
				+ " acceleration-period-shake-alert=\"1300\"")));
		launchWithAccelerometer();
		openPage("Alerts");

		// Motion Settings from the Alerts menu: the shake threshold down from 19 to 8 m/s
		chooseMenuItem("Motion Settings");
		Activity screen = startedActivity(MotionSettingsActivity.class).get();
		waitFor(() -> text(screen.getWindow().getDecorView(), R.id.viewShakeAccelerationValue).length() > 0);
		assertEquals("19.0 m/s", text(screen.getWindow().getDecorView(), R.id.viewShakeAccelerationValue));
		slide(screen.findViewById(R.id.viewShakeAccelerationSeekBar), 70);
		assertEquals("8.0 m/s", text(screen.getWindow().getDecorView(), R.id.viewShakeAccelerationValue));
		waitFor(() -> actionBarTitles(screen).equals(List.of("Update", "Close")));
		screen.onBackPressed();
		answerDialog("Update");
		assertTrue(screen.isFinishing());
		assertEquals("Motion Settings Updated", ShadowToast.getTextOfLatestToast());
		// the shake period the user left alone is saved as it came
		assertEquals(1300, helper.getSettings().userInfo.getAccelerationPeriodShakeAlert());

		// Turned on from the menu, a 10 m/s shake brings the warning; the user sends the alert
		chooseMenuItem("Enable Shake Alert");
		float[] shaking = { 0.5f, 10f, -2f };
		move(shaking, () -> dialogShown(SHAKE_WARNING));
		answerDialog("Send");
		awaitRequest(request -> request.messageType == 3 && request.detail.get(0).equals("4:-1"));

		// Turned off again, shaking does nothing
		chooseMenuItem("Disable Shake Alert");
		long end = System.currentTimeMillis() + 4000;
		move(shaking, () -> System.currentTimeMillis() > end);
		assertFalse(dialogShown(SHAKE_WARNING));
		assertEquals(1, alerts("4:-1").size());
	}

	@Test
	public void manDownWarnsOnlyWhenTheUserLiesStill() throws Exception
	{
		server = new StandInAlertServer(0, dataFolder(options -> options.replace("red-button=\"true\"", "red-button=\"true\" enable-mandown-alert=\"true\""
				+ " acceleration-period-mandown-alert=\"3000\" mandown-warning-period=\"4\"")));
		launchWithAccelerometer();
		openPage("Alerts");
		chooseMenuItem("Enable Mandown Alert");

		// Walking: one axis is always near zero, the others are not
		float[] walking = { 0.3f, 4.2f, -3.1f };
		move(walking, () -> !helper.getSensorProvider().isCalibrating());
		long end = System.currentTimeMillis() + 5000;
		move(walking, () -> dialogShown(MANDOWN_WARNING) || System.currentTimeMillis() > end);
		assertFalse(dialogShown(MANDOWN_WARNING));

		// Lying still: the warning, then, with no answer, the alert
		move(new float[] { 0.05f, 0.1f, -0.02f }, () -> dialogShown(MANDOWN_WARNING));
		awaitRequest(request -> request.messageType == 3 && request.detail.get(0).equals("5:-1"));
		waitFor(() -> !dialogShown(MANDOWN_WARNING));
		assertEquals(1, alerts("5:-1").size());
	}

	@Test
	public void sosButtonAndBluetoothKeysRaiseRedAndAmberAlerts() throws Exception
	{
		launchAndWaitForOptions();
		waitFor(() -> helper.getSettings().accountInfo.getRedButtonEnabled());

		app.sendBroadcast(new Intent(ClientIntent.SOS_BUTTON));
		awaitRequest(request -> request.messageType == 3 && request.detail.get(0).equals("0:-1"));
		app.sendBroadcast(new Intent(ClientIntent.BT_AMBER_ALERT));
		awaitRequest(request -> request.messageType == 3 && request.detail.get(0).equals("1:0"));
		app.sendBroadcast(new Intent(ClientIntent.BT_SOS_ALERT));
		waitFor(() -> alerts("0:-1").size() == 2);
	}

	@Test
	public void withoutTheRedButtonOptionTheKeysAreIgnored() throws Exception
	{
		server = new StandInAlertServer(0, dataFolder(options -> options.replaceAll("\\sred-button=\"true\"", "")));
		launchAndWaitForOptions();

		app.sendBroadcast(new Intent(ClientIntent.SOS_BUTTON));
		app.sendBroadcast(new Intent(ClientIntent.BT_SOS_ALERT));
		app.sendBroadcast(new Intent(ClientIntent.BT_AMBER_ALERT));
		long end = System.currentTimeMillis() + 3000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertTrue(server.requests(3).isEmpty());
	}

	/** The device has an accelerometer (linear acceleration, range 19.6 m/s²); then the app starts. */
	private void launchWithAccelerometer() throws Exception
	{
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
		shadowOf(accelerometer).setMaximumRange(19.6f);
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		launchAndWaitForOptions();
	}

	/** The device is moved the same way, its accelerometer reporting all the while, until the condition holds. */
	private void move(float[] reading, BooleanSupplier until) throws InterruptedException
	{
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		waitFor(() ->
		{
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(reading.clone()).setTimestamp(System.nanoTime()).build());
			return until.getAsBoolean();
		});
	}

	/**
	 * Launches the app and waits until it has the server's options (they follow the server check)
	 * and shows its lock-screen notification.
	 */
	private void launchAndWaitForOptions() throws Exception
	{
		launchAndWaitForServerCheck();
		waitFor(() -> helper.getSettings().userInfo.getAmberTimes().length > 0);
		waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
	}

	/** The alerts the server recorded whose first detail group (type:duration) matches. */
	private List<StandInAlertServer.Request> alerts(String typeAndDuration)
	{
		return server.requests(3).stream().filter(request -> request.detail.get(0).equals(typeAndDuration)).collect(Collectors.toList());
	}

	/** The user sets a slider, the way an accessibility service does. */
	private static void slide(View seekBar, int progress)
	{
		Bundle arguments = new Bundle();
		arguments.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, progress);
		assertTrue(seekBar.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, arguments));
		idle();
	}

	private void tapNotification(int id)
	{
		View button = notificationView().findViewById(id);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		idle();
	}

	/** The user has put the lock-screen widget on the lock screen (before the app starts). */
	private void placeWidget()
	{
		AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		// A widget host inflates a new layout when the view changes (main, duration, confirm, sending)
		shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
		widgetId = shadowOf(widgets).createWidget(LockScreenWidgetProvider.class, R.layout.lock_widg_main);
	}

	/** What the lock-screen widget shows now. */
	private View widgetView()
	{
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
	}

	private void tapWidget(int id)
	{
		View button = widgetView().findViewById(id);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		idle();
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static boolean amberTimerShown(View view)
	{
		return view.findViewById(R.id.alert_notif_amber_timer) != null
				&& view.findViewById(R.id.alert_notif_amber_timer).getVisibility() == View.VISIBLE;
	}

	/** The bytes a notification's view takes when it is posted. */
	private static int parcelledSize(Notification notification)
	{
		Parcel parcel = Parcel.obtain();
		notification.contentView.writeToParcel(parcel, 0);
		int size = parcel.dataSize();
		parcel.recycle();
		return size;
	}
}
