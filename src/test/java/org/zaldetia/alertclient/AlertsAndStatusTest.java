package org.zaldetia.alertclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.zaldetia.alertclient.standin.StandInAlertServer;

/**
 * Reporting a status from the Report Status page, raising alerts from the Alerts page, and the
 * amber countdown with its sync, run from the start.
 */
public class AlertsAndStatusTest extends AlertClientHost
{
	@Test
	public void aConfirmedStatusIsSentAfterTheProgressBarAndItsRowIsMarked() throws Exception
	{
		launchAndWaitForServerCheck();
		// Three rows on this status list; the second one, at position 1, is the one reported.
		ListView statuses = openReportStatusPage(3);

		shadowOf(statuses).performItemClick(1);
		answerDialog("Yes");
		// Taken right after the Yes, so the check below can show that the progress bar held the
		// report back.
		long confirmed = System.currentTimeMillis();
		ProgressBar progress = activity.get().findViewById(R.id.progressBar);
		assertTrue(pageTexts().contains("Sending Status Report"));
		waitFor(() -> progress.getProgress() > 0);

		StandInAlertServer.Request report = awaitRequest(request -> request.messageType == 5);
		// The report must not reach the server sooner than 1 s after the confirmation.
		assertTrue(report.time - confirmed >= 1000);
		// Detail is status id, cid and name, as "4:7:Lunch" for s-id 4 in cid 7 in the next test.
		assertEquals("2:7:Travelling", report.detail.get(0));

		waitFor(() -> progress.getVisibility() == View.GONE);
		// The reported row's status id becomes the last status report.
		assertEquals(2, helper.getSettings().appInfo.getLastStatusReport());
		// Only the reported row turns green; its neighbours stay white.
		assertEquals(Color.parseColor("#00aa00"), ((ColorDrawable) statuses.getChildAt(1).getBackground()).getColor());
		assertEquals(Color.WHITE, ((ColorDrawable) statuses.getChildAt(0).getBackground()).getColor());
		assertEquals(Color.WHITE, ((ColorDrawable) statuses.getChildAt(2).getBackground()).getColor());
	}

	@Test
	public void categoryHeaderRowsCannotBeReported() throws Exception
	{
		File data = dataFolder();
		write(new File(data, "status-types.xml"), "<status-types cid=\"7\">"
				+ "<status s-id=\"1\" s-name=\"On site\" c-name=\"Work\" s-clr=\"00AA00\" idx=\"1\"/>"
				+ "<status s-id=\"4\" s-name=\"Lunch\" c-name=\"Break\" s-clr=\"0000AA\" idx=\"1\"/>"
				+ "</status-types>");
		server = new StandInAlertServer(0, data);
		launchAndWaitForServerCheck();
		// Two categories of one status each give four rows, each header above its status.
		ListView statuses = openReportStatusPage(4);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < statuses.getCount(); i++)
		{
			rows.add(String.valueOf(statuses.getItemAtPosition(i)));
		}
		// Header rows show the c-name in capitals.
		assertTrue(rows.toString(), rows.contains("WORK") && rows.contains("BREAK") && rows.contains("Lunch"));

		// The headers have ids 0 and -1
		for (String header : new String[] { "WORK", "BREAK" })
		{
			shadowOf(statuses).performItemClick(rows.indexOf(header));
			idle();
			// A header click must leave no dialog showing.
			assertFalse(header, ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
		}

		shadowOf(statuses).performItemClick(rows.indexOf("Lunch"));
		answerDialog("Yes");
		assertEquals("4:7:Lunch", awaitRequest(request -> request.messageType == 5).detail.get(0));
	}

	@Test
	public void aStatusListTheServerEmptiesLeavesAnEmptyPageOutOfTheDrawer() throws Exception
	{
		File data = dataFolder();
		server = new StandInAlertServer(0, data);
		launchAndWaitForServerCheck();
		ListView statuses = openReportStatusPage(3);

		// Emptied only after launch, so the page first opens with rows and only the refresh
		// empties it.
		write(new File(data, "status-types.xml"), "<status-types cid=\"7\"></status-types>");
		// Requests so far are counted, so the wait below is for an action-2 request sent after the
		// menu choice.
		int before = server.requests().size();
		chooseMenuItem("Refresh Status Items");
		assertTrue(pageTexts().contains("Refreshing Status Items"));
		awaitRequest(before, request -> request.action == 2);
		waitFor(() -> !drawerPages().contains("Report Status"));

		// The open page keeps its title, but its list is empty.
		waitFor(() -> pageTexts().isEmpty());
		assertEquals(0, statuses.getCount());
		assertEquals("Report Status", activity.get().getSupportActionBar().getTitle());
		assertFalse(helper.getSettings().statusInfo.hasStatusTypes());
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
	}

	@Test
	public void heldAlertButtonsSendRedAndAmberWithTheChosenDuration() throws Exception
	{
		launchAndWaitForServerCheck();
		openAlertsPage();

		holdAlertButton("Red Alert");
		long held = System.currentTimeMillis();
		// All alert requests have message type 3; red carries "0:-1".
		StandInAlertServer.Request red = awaitRequest(request -> request.messageType == 3);
		assertEquals("0:-1", red.detail.get(0));
		// At the first attempt, not after a retry
		assertTrue(red.time - held < 8000);
		waitFor(() -> alertPageTexts().stream().anyMatch(text -> text.matches("by GPRS at \\d\\d:\\d\\d")));

		holdAlertButton("Amber Alert");
		assertEquals("Amber duration? (minutes)", shownDialogTitle());
		answerDialog("30 minutes");
		// The red request is type 3 too, so only one starting "1:" is the amber: 30 minutes gives
		// "1:30".
		assertEquals("1:30", awaitRequest(request -> request.messageType == 3 && request.detail.get(0).startsWith("1:")).detail.get(0));
		// Just the red and the amber; a retry of either would make three.
		assertEquals(2, server.requests(3).size());
		// The remaining 30 minutes show as 00:30.
		waitFor(() -> alertPageTexts().contains("Amber Alert - 00:30")
				&& alertPageTexts().stream().anyMatch(text -> text.matches("by GPRS at \\d\\d:\\d\\d")));
	}

	@Test
	public void anAlertTheServerRefusesIsShownAsFailed() throws Exception
	{
		launchAndWaitForServerCheck();
		openAlertsPage();
		// Refusing starts only now, so the launch and the options go through.
		server.setRefusing(true);

		holdAlertButton("Amber Alert");
		answerDialog("15 minutes");
		awaitRequest(request -> request.messageType == 3);
		// shownDialogMessage gives null while no dialog shows, so this waits for the failure
		// dialog itself.
		waitFor(() -> ("'Amber Alert' could not be sent.\nReason: " + StandInAlertServer.REFUSED).equals(shownDialogMessage()));
		waitFor(() -> texts(notificationView()).contains("Failure sending Amber Alert"));
		waitFor(() -> alertPageTexts().stream().anyMatch(text -> text.startsWith("Message failed")));
		assertTrue(alertPageTexts().contains("Amber Alert"));
	}

	@Test
	public void theAmberCountdownRunsFollowsTheServerAndEndsOnCancel() throws Exception
	{
		// A one-minute amber shows its countdown in seconds
		server = new StandInAlertServer(0, dataFolder(options -> options.replaceAll("<amber-times>.*</amber-times>",
				"<amber-times><amber-time duration=\"1\"/><amber-time duration=\"30\"/></amber-times>")));
		launchAndWaitForServerCheck();
		openAlertsPage();

		holdAlertButton("Amber Alert");
		answerDialog("1 minute");
		awaitRequest(request -> request.messageType == 3);
		// Seconds from 40 to 59 allow for the time taken to hold the button and send.
		waitFor(() -> alertPageTexts().stream().anyMatch(text -> text.matches("Amber Alert - 00:00:[45]\\d")));
		waitFor(() -> texts(notificationView()).stream().anyMatch(text -> text.matches("00:00:[45]\\d")));
		String first = texts(notificationView()).stream().filter(text -> text.matches("00:00:[45]\\d")).findFirst().get();
		// A later, smaller value shows the countdown ticking.
		waitFor(() -> texts(notificationView()).stream().anyMatch(text -> text.matches("00:00:[45]\\d") && text.compareTo(first) < 0));

		// A delay adds its minutes here, while the stand-in server counts them from now
		holdAlertButton("Delay Amber");
		assertEquals("Delay amber time? (minutes)", shownDialogTitle());
		answerDialog("10 minutes");
		assertEquals("2:10", awaitRequest(request -> request.messageType == 3 && request.detail.get(0).startsWith("2:")).detail.get(0));
		// About one minute left plus the 10 delay minutes shows as 00:11.
		waitFor(() -> alertPageTexts().contains("Amber Alert - 00:11"));
		waitFor(() -> texts(notificationView()).contains("00:11"));

		int syncs = server.requests().size();
		alarmGoesOff("org.zaldetia.alertclient.android.DELAY_AMBER_SYNC");
		awaitRequest(syncs, request -> request.action == 5);
		// After the sync, the server's count of 10 minutes from the delay replaces the local one.
		waitFor(() -> alertPageTexts().contains("Amber Alert - 00:10"));
		waitFor(() -> texts(notificationView()).contains("00:10"));

		holdAlertButton("Cancel Alert");
		assertEquals("3:-1", awaitRequest(request -> request.messageType == 3 && request.detail.get(0).startsWith("3:")).detail.get(0));
		waitFor(() -> alertPageTexts().contains("Amber Alert"));
		waitFor(() -> texts(notificationView()).stream().anyMatch(text -> text.matches("\\[\\d\\d:\\d\\d\\] Cancelled")));
		// No countdown is left in the notification after the cancel.
		assertTrue(texts(notificationView()).stream().noneMatch(text -> text.matches("[\\d:]+")));
	}

	private ListView openReportStatusPage(int rows) throws InterruptedException
	{
		openPage("Report Status");
		ListView statuses = activity.get().findViewById(R.id.mainListView);
		// Both counts must match: the adapter holds the rows and they are laid out, so getChildAt
		// and clicks by position work.
		waitFor(() -> statuses.getCount() == rows && statuses.getChildCount() == rows);
		return statuses;
	}

	/** Opens the Alerts page once the options have come, and waits until it shows its buttons. */
	private void openAlertsPage() throws InterruptedException
	{
		// The options have come once they have set the red alert number.
		waitFor(() -> "+447700900001".equals(helper.getSettings().userInfo.getRedAlertNo()));
		openPage("Alerts");
		waitFor(() -> alertPageTexts().contains("Cancel Alert"));
	}

	/** What the alert view paints, as a device would draw it now. */
	private List<String> alertPageTexts()
	{
		List<String> texts = new ArrayList<String>();
		ShadowCanvas canvas = drawAlertView();
		for (int i = 0; canvas != null && i < canvas.getTextHistoryCount(); i++)
		{
			texts.add(canvas.getDrawnTextEvent(i).text);
		}
		return texts;
	}

	private ShadowCanvas drawAlertView()
	{
		View view = activity.get().findViewById(R.id.alertView);
		// A view not yet laid out has width 0, and no bitmap can be made for it; null then gives
		// no texts.
		if (view == null || view.getWidth() == 0)
		{
			return null;
		}
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return shadowOf(canvas);
	}

	/**
	 * The user puts a finger on the alert button that shows the label and holds it there for
	 * 2.5 s, while the device runs.
	 */
	private void holdAlertButton(String label) throws InterruptedException
	{
		ShadowCanvas canvas = drawAlertView();
		ShadowCanvas.TextHistoryEvent text = null;
		for (int i = 0; i < canvas.getTextHistoryCount(); i++)
		{
			// If several drawn texts start with the label, the last one wins.
			if (canvas.getDrawnTextEvent(i).text.startsWith(label))
			{
				text = canvas.getDrawnTextEvent(i);
			}
		}
		int[] origin = new int[2];
		activity.get().findViewById(R.id.alertView).getLocationInWindow(origin);
		float x = origin[0] + text.x;
		// The text's y is its baseline, so one pixel up lands on the drawn label; the view's
		// window origin turns it into window coordinates.
		float y = origin[1] + text.y - 1;

		long down = SystemClock.uptimeMillis();
		activity.get().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Wall time passes in 100 ms steps while the main looper is idled, so the app's own hold
		// timing runs as on a device.
		long end = System.currentTimeMillis() + 2500;
		while (System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
			idle();
		}
		// Using the same down time keeps the up in the same gesture.
		activity.get().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private static AlertDialog shownDialog() throws InterruptedException
	{
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String shownDialogTitle() throws InterruptedException
	{
		return String.valueOf(shadowOf(shownDialog()).getTitle());
	}

	private static String shownDialogMessage()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
	}
}
