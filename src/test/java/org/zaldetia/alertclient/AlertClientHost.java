package org.zaldetia.alertclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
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
import org.zaldetia.alertclient.android.message.receive.PushMessagingService;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.SimpleCrypto;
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

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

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
		return awaitRequest(0, match);
	}

	/** Waits for a request that matches, recorded from the given index on. */
	protected StandInAlertServer.Request awaitRequest(int from, Predicate<StandInAlertServer.Request> match) throws InterruptedException
	{
		waitFor(() -> server.requests().stream().skip(from).anyMatch(match));
		return server.requests().stream().skip(from).filter(match).findFirst().get();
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

	/** Whether a dialog with this title is showing. */
	protected static boolean dialogShown(String title)
	{
		return alertDialogShown(dialog -> title.equals(String.valueOf(shadowOf(dialog).getTitle())));
	}

	/** Whether a message dialog with this text is showing. */
	protected static boolean messageShown(String message)
	{
		return alertDialogShown(dialog -> message.equals(String.valueOf(shadowOf(dialog).getMessage())));
	}

	private static boolean alertDialogShown(Predicate<AlertDialog> match)
	{
		return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog && dialog.isShowing()
				&& match.test((AlertDialog) dialog));
	}

	/** The user picks an item of the current page's menu. */
	protected void chooseMenuItem(String title)
	{
		chooseMenuItem(activity.get(), title);
	}

	/** The user picks an item of an activity's menu. */
	protected static void chooseMenuItem(Activity screen, String title)
	{
		Menu menu = optionsMenu(screen);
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

	/** The titles of the current page's menu, as the user sees them. */
	protected List<String> menuTitles()
	{
		return titles(optionsMenu(activity.get()));
	}

	/** The titles of the menu that a screen's own action bar holds, as the screen last prepared it. */
	protected static List<String> actionBarTitles(Activity screen)
	{
		return titles(screen instanceof AppCompatActivity
				? ((Toolbar) screen.findViewById(androidx.appcompat.R.id.action_bar)).getMenu()
				: shadowOf(screen).getOptionsMenu());
	}

	private static List<String> titles(Menu menu)
	{
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
		{
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
		}
		return titles;
	}

	/** The activity's options menu, built as Android builds it when the user opens it. */
	private static Menu optionsMenu(Activity screen)
	{
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** The user opens a page from the drawer, once the drawer lists it. */
	protected void openPage(String page) throws InterruptedException
	{
		waitFor(() -> drawerPages().contains(page));
		ListView drawer = activity.get().findViewById(R.id.left_drawer);
		shadowOf(drawer).performItemClick(drawerPages().indexOf(page));
		idle();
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
		return texts(activity.get().findViewById(R.id.content_frame2));
	}

	/** What the lock-screen notification shows now. */
	protected View notificationView()
	{
		return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
	}

	/** The texts a view shows, in order (those of hidden views left out). */
	protected static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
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

	/** Android starts the activity of the given class that the app asked for, up to resumed and visible. */
	protected <T extends Activity> ActivityController<T> startedActivity(Class<T> type) throws InterruptedException
	{
		Intent[] started = new Intent[1];
		waitFor(() ->
		{
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedActivity()) != null)
			{
				if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()))
				{
					started[0] = intent;
					return true;
				}
			}
			return false;
		});
		ActivityController<T> controller = Robolectric.buildActivity(type, started[0]).setup();
		idle();
		return controller;
	}

	/** The next SMS the messaging app was asked to send. */
	protected Intent nextSms()
	{
		Intent intent = shadowOf(app).getNextStartedActivity();
		while (!Intent.ACTION_SENDTO.equals(intent.getAction()))
		{
			intent = shadowOf(app).getNextStartedActivity();
		}
		return intent;
	}

	/** The text of an SMS the app wrote, decrypted as the server does. */
	protected static String smsText(Intent sms)
	{
		String body = sms.getStringExtra("sms_body");
		assertTrue(body.startsWith("[AC]"));
		return SimpleCrypto.decryptSimple(GeneralUtils.convertHexStringToByteArray(body.substring(4)));
	}

	/** A data SMS from +447700900123 to the port, as the telephony stack broadcasts it. */
	public static Intent dataSms(int port, byte[] data)
	{
		Intent sms = new Intent("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:" + port));
		sms.putExtra("pdus", new Object[] { pdu(data) });
		sms.putExtra("format", "3gpp");
		return sms;
	}

	/** An SMS-DELIVER PDU from +447700900123 carrying 8-bit user data. */
	private static byte[] pdu(byte[] data)
	{
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC address
		pdu.write(0x04); // SMS-DELIVER, no more messages
		pdu.write(12); // originator: 12 digits, international
		pdu.write(0x91);
		pdu.write(new byte[] { 0x44, 0x77, 0x00, 0x09, 0x10, 0x32 }, 0, 6);
		pdu.write(0x00); // protocol id
		pdu.write(0x04); // 8-bit data
		pdu.write(new byte[] { 0x52, 0x21, 0x11, 0x21, 0x43, 0x00, 0x00 }, 0, 7); // timestamp
		pdu.write(data.length);
		pdu.write(data, 0, data.length);
		return pdu.toByteArray();
	}

	/** The device's GPS gives a fix at the place (with a device's satellite extras) if the app listens; false if not. */
	public static boolean gpsFix(double latitude, double longitude, float accuracy)
	{
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		if (shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
		{
			return false;
		}
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		Bundle extras = new Bundle();
		extras.putInt("satellites", 12);
		extras.putInt("maxCn0", 40);
		extras.putInt("meanCn0", 30);
		fix.setExtras(extras);
		shadowOf(locationManager).simulateLocation(fix);
		return true;
	}

	/** Firebase's part of the device: the app's messaging service, created as Firebase creates it. */
	protected static PushMessagingService firebase()
	{
		return Robolectric.buildService(PushMessagingService.class).create().get();
	}

	/** A push message arrives from Firebase. */
	protected static void push()
	{
		firebase().onMessageReceived(new RemoteMessage.Builder("alerts@fcm.googleapis.com").addData("pull", "true").build());
		idle();
	}

	/** The app's scheduled alarm whose broadcast has the action, or null. */
	protected static ShadowAlarmManager.ScheduledAlarm scheduledAlarm(String action)
	{
		AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
		{
			if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
			{
				return alarm;
			}
		}
		return null;
	}

	/** The device delivers the app's alarm for the action now, rather than the test waiting minutes or hours for it. */
	protected static void alarmGoesOff(String action)
	{
		ShadowAlarmManager.ScheduledAlarm alarm = scheduledAlarm(action);
		assertNotNull("no alarm " + action, alarm);
		shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		idle();
	}

	/** Android runs the service's pending job as when it comes due: the job leaves the pending list and its service starts. */
	protected static void runPendingJob(Class<? extends JobService> type) throws InterruptedException
	{
		JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
		Predicate<JobInfo> ofType = job -> type.getName().equals(job.getService().getClassName());
		waitFor(() -> scheduler.getAllPendingJobs().stream().anyMatch(ofType));
		JobInfo job = scheduler.getAllPendingJobs().stream().filter(ofType).findFirst().get();
		scheduler.cancel(job.getId());
		Robolectric.buildService(type).create().get().onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
				null, null, 0, false, false, false, null, null, null));
		idle();
	}

	/** A copy of the stand-in server's data in a temporary folder, for a test to change. */
	protected File dataFolder() throws IOException
	{
		File data = folder.newFolder();
		for (String name : new String[] { "server.properties", "options.xml", "status-types.xml" })
		{
			Files.copy(new File("stubs/data", name).toPath(), new File(data, name).toPath());
		}
		return data;
	}

	/** A copy of the stand-in server's data whose options the change rewrites (it must change them). */
	protected File dataFolder(UnaryOperator<String> change) throws IOException
	{
		File data = dataFolder();
		File options = new File(data, "options.xml");
		String original = read(options);
		String changed = change.apply(original);
		assertFalse("options unchanged", changed.equals(original));
		write(options, changed);
		return data;
	}

	/** A copy of the stand-in server's data whose options' settings carry the extra attributes. */
	protected File dataFolder(String attributes) throws IOException
	{
		return dataFolder(options -> options.replaceFirst("<settings", "<settings " + attributes));
	}

	/** A text file's content. */
	protected static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Writes a text file. */
	protected static void write(File file, String text) throws IOException
	{
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
