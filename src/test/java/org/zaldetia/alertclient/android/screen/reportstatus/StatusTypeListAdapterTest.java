package org.zaldetia.alertclient.android.screen.reportstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldetia.alertclient.android.status.StatusInf;

@RunWith(RobolectricTestRunner.class)
public class StatusTypeListAdapterTest
{
	private static StatusInf status(int id, String name, String colour)
	{
		StatusInf status = new StatusInf();
		status.setStatusId(id);
		status.setStatusName(name);
		status.setStatusLabel(name);
		status.setStatusColour(colour);
		return status;
	}

	@Test
	public void rowsAreDrawnWithTheReportStatusRowLayout()
	{
		Context context = RuntimeEnvironment.getApplication();
		// The theme is set on the context before the adapter gets it, so rows inflate with the
		// app's theme.
		context.setTheme(org.zaldetia.alertclient.R.style.AppTheme);
		StatusTypeListAdapter adapter = new StatusTypeListAdapter(context);
		// Per the checks below, an entry with id 0 and an empty name and colour is drawn with a
		// #666666 background.
		adapter.add(status(0, "", ""));
		// The colour is given without '#', in upper case, and the reported row is still drawn in
		// #00aa00.
		adapter.add(status(7, "On site", "00AA00"));
		// This row's own colour is never checked; a row that is not the last reported status is
		// drawn white with black text.
		adapter.add(status(8, "Travelling", "abc"));
		// 7 is a status id, not a list position; it selects row 1, which the checks expect in
		// bold.
		adapter.setLastReportedStatus(7);
		FrameLayout parent = new FrameLayout(context);

		View category = adapter.getView(0, null, parent);
		View reported = adapter.getView(1, null, parent);
		View other = adapter.getView(2, null, parent);

		assertTrue(reported instanceof StatusTextView);
		assertEquals(Color.parseColor("#666666"), ((ColorDrawable) category.getBackground()).getColor());
		assertEquals("On site", ((StatusTextView) reported).getText().toString());
		assertEquals(Color.parseColor("#00aa00"), ((ColorDrawable) reported.getBackground()).getColor());
		assertEquals(Typeface.BOLD, ((StatusTextView) reported).getTypeface().getStyle());
		assertEquals(Color.WHITE, ((ColorDrawable) other.getBackground()).getColor());
		assertEquals(Color.BLACK, ((StatusTextView) other).getCurrentTextColor());
	}
}
