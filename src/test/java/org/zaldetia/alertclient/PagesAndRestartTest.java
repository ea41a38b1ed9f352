package org.zaldetia.alertclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.zaldetia.alertclient.android.AlertClientService;
import org.zaldetia.alertclient.android.ClientIntent;
import org.zaldetia.alertclient.android.activity.support.SubmitLogFilesActivity;
import org.zaldetia.alertclient.android.softwareupdate.SwUpdateService;
import org.zaldetia.alertclient.android.watchdog.WatchdogService;
import org.zaldetia.alertclient.standin.StandInAlertServer;

/**
 * The Support, Status, Log and Update Details pages, and the app coming back by itself: on boot,
 * from the watchdog job and after a crash.
 */
public class PagesAndRestartTest extends AlertClientHost
{
	/**
	 * These ids must equal the ones the app schedules its jobs with, or getPendingJob returns
	 * null.
	 */
	private static final int WATCHDOG_JOB = 432895743;
	private static final int SW_UPDATE_JOB = 543905839;

	@Test
	public void theSupportPageOpensTheLinksAndReachesTheContact() throws Exception
	{
		launchAndOpenTheSupportPage();
		waitFor(() -> pageTexts().containsAll(Arrays.asList("Videos", "Getting started", "Documents", "https://docs.example/guide.pdf",
				"Jo Bloggs", "+44 (0)7700 900222", "help@support.example", "Diagnostics", "Submit Logs")));
		// Only contact 1 is in the options, so no second contact shows.
		assertFalse(pageTexts().contains("Contact 2"));
		// Cleared so each getNextStartedActivity below returns the activity its own tap started.
		shadowOf(app).clearNextStartedActivities();

		tap(R.id.imageVideo);
		Intent video = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("https://videos.example/start", video.getDataString());

		tap(R.id.imageContact1Phone);
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial number drops the spaces, the brackets and the "(0)": "+44 (0)7700 900222"
		// becomes "+447700900222".
		assertEquals("tel:+447700900222", dial.getDataString());

		tap(R.id.imageContact1Email);
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:help@support.example?subject="));

		activity.get().findViewById(R.id.viewContact1PhoneValue).performLongClick();
		idle();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// A long press copies the number as shown, spaces and "(0)" included.
		assertEquals("+44 (0)7700 900222", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));

		tap(R.id.imageSubmitLogs);
		assertEquals(SubmitLogFilesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// With no app to view the guide, it is downloaded instead.
		shadowOf(app).checkActivities(true);
		tap(R.id.imagePdf);
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		assertEquals("https://docs.example/guide.pdf", String.valueOf(shadowOf(shadowOf(downloads).getRequest(0)).getUri()));
	}

	@Test
	public void quickTapsOnTheSupportPageTurnOnDebugModeWithItsLogPageAndMenuItems() throws Exception
	{
		launchAndOpenTheSupportPage();

		// Two taps are too few, and three spread over more than 2 s are too slow.
		tap(R.id.viewSubmitLogsValue, 2);
		assertFalse(helper.getSettings().appInfo.isDebugMode());
		Thread.sleep(2100);
		tap(R.id.viewSubmitLogsValue, 1);
		assertFalse(helper.getSettings().appInfo.isDebugMode());
		tap(R.id.viewSubmitLogsValue, 2);
		assertTrue(helper.getSettings().appInfo.isDebugMode());

		openPage("Status");
		assertTrue(menuTitles().containsAll(Arrays.asList("Clear Options", "Exit Debug Mode", "Check Server (Quiet)")));

		// The quiet check tells the server so, and the user sees no result; the drawer then has the Log page.
		dismissDialogs();
		// The await below looks only at requests made after this mark.
		int checks = server.requests().size();
		chooseMenuItem("Check Server (Quiet)");
		assertEquals("true", awaitRequest(checks, request -> request.action == 1).field("silent"));
		waitFor(() -> drawerPages().contains("Log"));
		assertFalse(messageShown("Server Check OK"));

		openPage("Log");
		assertEquals("Logs", activity.get().getSupportActionBar().getTitle());
		assertNotNull(activity.get().findViewById(R.id.viewLogValue));
		// The Log page starts with no entries.
		assertEquals(Collections.emptyList(), pageTexts());

		openPage("Status");
		chooseMenuItem("Exit Debug Mode");
		assertFalse(helper.getSettings().appInfo.isDebugMode());
		assertFalse(menuTitles().contains("Clear Options"));
		assertFalse(menuTitles().contains("Check Server (Quiet)"));
	}

	@Test
	public void theStatusPageShowsDetailOnRequestAndChecksTheServer() throws Exception
	{
		launchAndWaitForServerCheck();
		waitFor(() -> pageTexts().contains("Initialisation Status"));
		assertFalse(pageTexts().contains("Alert Client Version"));
		assertFalse(menuTitles().contains("Check Server (Quiet)"));

		chooseMenuItem("Detailed Status");
		waitFor(() -> pageTexts().containsAll(Arrays.asList("Alert Client Version", "Services", "Last HTTP Failure", "Device Firmware")));
		chooseMenuItem("Basic Status");
		waitFor(() -> !pageTexts().contains("Alert Client Version"));
		assertTrue(pageTexts().contains("Initialisation Status"));

		// Once the options are in (with no support links or contacts), the user checks the server.
		waitFor(() -> "+447700900001".equals(helper.getSettings().userInfo.getRedAlertNo()));
		dismissDialogs();
		int checks = server.requests().size();
		chooseMenuItem("Check Server");
		waitFor(() -> messageShown("Server Check OK"));
		StandInAlertServer.Request check = awaitRequest(checks, request -> request.action == 1);
		assertEquals("false", check.field("silent"));
		// A check started by the user carries no init tag.
		assertNull(check.field("inittag"));
		// Those options give no Support page.
		assertFalse(drawerPages().contains("Support"));
	}

	@Test
	public void updateDetailsOpensTheServersEditorInABrowser() throws Exception
	{
		server = new StandInAlertServer(0, new File("stubs/data"));
		server.setEnabledServices(true, true, true, true, true);
		launchAndWaitForServerCheck();
		waitFor(() -> drawerPages().contains("Update Details"));
		String title = String.valueOf(activity.get().getSupportActionBar().getTitle());
		// The editor lies beside the server's URL: everything up to and including its last '/'
		// followed by "medit".
		String editor = server.getUrl().substring(0, server.getUrl().lastIndexOf('/') + 1) + "medit";
		dismissDialogs();
		shadowOf(app).clearNextStartedActivities();

		openPage("Update Details");
		waitFor(() -> messageShown("Browser Not Available"));
		// With no browser, only the message is shown and no activity starts.
		assertNull(shadowOf(app).getNextStartedActivity());

		// A device has a browser.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "org.example.browser.BrowserActivity";
		// The browser is registered for exactly the editor's view intent.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(editor)), browser);
		openPage("Update Details");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(editor, view.getDataString());
		// Opening the editor does not change the page shown.
		assertEquals(title, String.valueOf(activity.get().getSupportActionBar().getTitle()));
	}

	@Test
	public void afterBootTheAppStartsAndItsJobsAreScheduled()
	{
		// No launch: the boot broadcast alone must start the service.
		app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the boot receiver.
		shadowOf(Looper.getMainLooper()).idle();

		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(AlertClientService.class.getName(), start.getComponent().getClassName());
		assertEquals(Intent.ACTION_BOOT_COMPLETED, start.getAction());
		JobScheduler scheduler = app.getSystemService(JobScheduler.class);
		assertEquals(WatchdogService.class.getName(), scheduler.getPendingJob(WATCHDOG_JOB).getService().getClassName());
		assertEquals(SwUpdateService.class.getName(), scheduler.getPendingJob(SW_UPDATE_JOB).getService().getClassName());
	}

	@Test
	public void theWatchdogJobStartsTheServiceOnlyWhenItIsNotRunning() throws Exception
	{
		launch();
		JobScheduler scheduler = app.getSystemService(JobScheduler.class);
		// The watchdog waits at least 60 s between runs, and the job is scheduled again after each
		// run.
		assertEquals(60000, scheduler.getPendingJob(WATCHDOG_JOB).getMinLatencyMillis());
		shadowOf(app).clearStartedServices();

		runPendingJob(WatchdogService.class);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(AlertClientService.class.getName(), start.getComponent().getClassName());
		assertEquals(ClientIntent.START_APP, start.getAction());
		assertEquals(60000, scheduler.getPendingJob(WATCHDOG_JOB).getMinLatencyMillis());

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, AlertClientService.class);
		// The service is reported as running, so the next run must not start it.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		runPendingJob(WatchdogService.class);
		assertNull(shadowOf(app).getNextStartedService());
		// The job stays scheduled even when it starts nothing.
		assertNotNull(scheduler.getPendingJob(WATCHDOG_JOB));
	}

	@Test
	public void anUncaughtExceptionRestartsTheApp() throws Exception
	{
		launchAndOpenTheSupportPage();
		// Three quick taps turn on debug mode, which adds the Crash menu item used below.
		tap(R.id.viewSubmitLogsValue, 3);
		openPage("Status");
		shadowOf(app).clearStartedServices();

		long crash = System.currentTimeMillis();
		try
		{
			chooseMenuItem("Crash");
			fail("no crash");
		}
		catch (RuntimeException e)
		{
			// On a device the main thread's exception goes to the default handler.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), e);
		}

		waitFor(() -> scheduledAlarm(ClientIntent.START_APP) != null);
		long restartAt = scheduledAlarm(ClientIntent.START_APP).triggerAtTime;
		// The restart is set about 10 s after the crash, within the time this test has taken.
		assertTrue(restartAt >= crash + 10000 && restartAt <= System.currentTimeMillis() + 10000);

		waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
		// The process is killed no sooner than 5 s after the crash.
		assertTrue(System.currentTimeMillis() - crash >= 5000);
		assertEquals(AlertClientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// The restart alarm's broadcast reaches AutoStart, which starts the service again.
		waitFor(() -> startedService(ClientIntent.START_APP));
		// The restart comes no earlier than the alarm's time.
		assertTrue(System.currentTimeMillis() >= restartAt);
	}

	/**
	 * Launches the app against a server whose options add support links and a contact, then opens
	 * the Support page once it shows them.
	 */
	private void launchAndOpenTheSupportPage() throws Exception
	{
		server = new StandInAlertServer(0, dataFolder("video-tutorial-link=\"Getting started|https://videos.example/start\""
				+ " pdf-user-guide-link=\"https://docs.example/guide.pdf\" support-contact-1-name=\"Jo Bloggs\""
				+ " support-contact-1-phone=\"+44 (0)7700 900222\" support-contact-1-email=\"help@support.example\""));
		launchAndWaitForServerCheck();
		openPage("Support");
		waitFor(() -> pageTexts().contains("Jo Bloggs"));
	}

	/** The user taps a view of the current page. */
	private void tap(int id)
	{
		tap(id, 1);
	}

	/** The user taps a view of the current page quickly a number of times. */
	private void tap(int id, int times)
	{
		for (int i = 0; i < times; i++)
		{
			assertTrue(activity.get().findViewById(id).performClick());
		}
		idle();
	}

	/** The user closes the messages shown so far. */
	private static void dismissDialogs()
	{
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			dialog.dismiss();
		}
		idle();
	}

	/** Whether the service has been started with the action since last asked. */
	private boolean startedService(String action)
	{
		// Started services are consumed up to and including the first match, so a later call sees
		// only newer ones.
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
		{
			if (action.equals(intent.getAction()) && AlertClientService.class.getName().equals(intent.getComponent().getClassName()))
			{
				return true;
			}
		}
		return false;
	}
}
