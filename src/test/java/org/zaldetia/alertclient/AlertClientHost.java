package org.zaldetia.alertclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.zaldetia.alertclient.android.AlertClientActivity;
import org.zaldetia.alertclient.android.AlertClientService;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.persistence.AndroidPersistence;
import org.zaldetia.alertclient.standin.StandInAlertServer;

/**
 * The host's and the user's part of a run: a stand-in alert server on this machine, the account's
 * server path pointed at it, the permissions a user grants, then the launcher activity with the
 * service it starts and binds, as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AlertClientHost
{
	protected Application app;
	protected StandInAlertServer server;
	protected ActivityController<AlertClientActivity> activity;
	protected AlertClientService service;
	protected AndroidClientHelper helper;

	/** Starts the stand-in server, then the app, without waiting for the server check. */
	protected void launch() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		if (server == null)
		{
			server = new StandInAlertServer(0, new File("stubs/data"));
		}
		server.start();

		// A device has an id; the server path is what an earlier options load would have left.
		Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "3f2a9c41d07be865");
		Settings settings = new Settings(new AndroidPersistence(app));
		settings.accountInfo.setServerPath(server.getUrl());
		settings.accountInfo.save();

		// The providers the manifest declares start with the process, as on a device.
		for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
		{
			Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
		}
		// The user has let the app run free of battery optimisation, as the app asks.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

		ServiceController<AlertClientService> serviceController = Robolectric.buildService(AlertClientService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AlertClientService.class),
				new ComponentName(app, AlertClientService.class), serviceController.get().onBind(null));

		activity = Robolectric.buildActivity(AlertClientActivity.class).create();
		serviceController.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		service = serviceController.get();
		helper = service.getAndroidClientHelper();
		activity.start().postCreate(null).resume().visible();
		idle();
	}

	/** Launches the app and waits until it has passed its first server check, as a user would. */
	protected void launchAndWaitForServerCheck() throws Exception
	{
		launch();
		answerDialog("Yes");
		waitFor(() -> helper.getSettings().appInfo.getServerCheckPassed());
		waitFor(() -> drawerPages().contains("Report Status"));
	}

	private final Thread.UncaughtExceptionHandler hostHandler = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void quit()
	{
		// The process ends here: the handler the service installed goes with it.
		Thread.setDefaultUncaughtExceptionHandler(hostHandler);
		if (helper != null)
		{
			helper.finalizeApplication();
		}
		if (server != null)
		{
			server.stop();
		}
	}

	private static long lastIdle;

	/**
	 * Plays the device's part while time passes: the main looper's clock follows the real one, and
	 * the alarms that have come due go off.
	 */
	protected static void idle()
	{
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lastIdle == 0 ? 0 : Math.max(0, now - lastIdle)));
		lastIdle = now;

		AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
		{
			boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
			if (alarm.triggerAtTime <= (wallClock ? now : SystemClock.elapsedRealtime()))
			{
				shadowOf(alarmManager).fireAlarm(alarm);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	/** Waits up to 30 s for a condition that the app's threads bring about, running the main looper meanwhile. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		while (true)
		{
			idle();
			if (condition.getAsBoolean())
			{
				return;
			}
			assertTrue("timed out waiting for the app", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/** Waits, while the device runs, for the stand-in server to record a request that matches. */
	protected StandInAlertServer.Request awaitRequest(Predicate<StandInAlertServer.Request> match) throws InterruptedException
	{
		waitFor(() -> server.requests().stream().anyMatch(match));
		return server.requests().stream().filter(match).findFirst().get();
	}

	/** The user picks an option of a dialog the app shows, once it shows. */
	protected void answerDialog(String option) throws InterruptedException
	{
		waitFor(() -> clickOption(option));
		idle();
	}

	/** Clicks the option in a dialog that shows it; false while none does. */
	private static boolean clickOption(String option)
	{
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			ListView options = dialog instanceof AlertDialog && dialog.isShowing() ? ((AlertDialog) dialog).getListView() : null;
			for (int i = 0; options != null && i < options.getCount(); i++)
			{
				if (option.equals(options.getItemAtPosition(i)))
				{
					shadowOf(options).performItemClick(i);
					return true;
				}
			}
		}
		return false;
	}

	/** The user picks an item of the current page's menu. */
	protected void chooseMenuItem(String title)
	{
		Menu menu = new MenuBuilder(activity.get());
		activity.get().onCreateOptionsMenu(menu);
		activity.get().onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			if (title.equals(String.valueOf(menu.getItem(i).getTitle())))
			{
				((MenuItemImpl) menu.getItem(i)).invoke();
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	protected List<String> drawerPages()
	{
		ListView drawer = activity.get().findViewById(R.id.left_drawer);
		List<String> pages = new ArrayList<String>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
		{
			pages.add(String.valueOf(drawer.getAdapter().getItem(i)));
		}
		return pages;
	}

	/** The texts the user sees on the current page, in order. */
	protected List<String> pageTexts()
	{
		List<String> texts = new ArrayList<String>();
		collectTexts(activity.get().findViewById(R.id.content_frame2), texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
