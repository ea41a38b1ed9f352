/*
 * Inflates the support screen and holds, for each of four field groups (docs, contact, logs and
 * software update, numbered 0 to 3), an array of label TextViews and an array of value views
 * indexed by field number, plus each group's container layout. Callers address a view by group and
 * field index, and an unknown group or out-of-range index is ignored. Every update method takes an
 * inGuiThread flag: true posts the same call to the UI thread with the flag set to false, and
 * false applies the change directly. Once the view is built, threads waiting on this fragment are
 * woken.
 */
package org.zaldetia.alertclient.android.screen.support;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Vector;

import org.zaldetia.alertclient.R;

public class SupportFragment extends Fragment {

	/**
	 * Set to true in onCreateView just before waiting threads are notified.
	 */
	boolean viewCreated;
	/**
	 * Value views per group, indexed by field; entries may be TextViews, ImageButtons or plain
	 * layouts, and only the TextView ones take text and colour.
	 */
	View[] m_textDocsValue;
	View[] m_textContactValue;
	View[] m_textLogsValue;
	View[] m_textSwUpdateValue;
	/**
	 * Label views per group; only indices that have a caption in the layout are filled, and the
	 * rest stay null.
	 */
	TextView[] m_textDocsField;
	TextView[] m_textContactField;
	TextView[] m_textLogsField;
	TextView[] m_textSwUpdateField;
	/**
	 * Obtained in onCreate; lookupColorValue needs it for colour codes 1 to 4.
	 */
	Resources resources;

	View docsLayout;
	View contactLayout;
	View logsLayout;
	View swUpdateLayout;

	public SupportFragment() {
		System.out.println("SupportFragment new instance");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		resources = getResources();
	}

	public boolean isViewCreated() {
		return viewCreated;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Fields are bound before viewCreated is set, so a thread woken below finds the arrays
		// already filled.
		View view = inflater.inflate(R.layout.support_screen, container, false);
		initFields(view, inflater, container);
		initLayout();
		viewCreated = true;
		// notifyAll needs this fragment's monitor to be held; it wakes any thread blocked in
		// wait() on this object so that thread can see viewCreated.
		synchronized (this) {
			notifyAll();
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public void updateFieldLabel(int fieldGroup, int field, String p_sValue,
			int p_colour, boolean visible, boolean inGuiThread) {
		TextView[] p_textField = null;
		switch (fieldGroup) {
		case 0:
			p_textField = m_textDocsField;
			break;
		case 1:
			p_textField = m_textContactField;
			break;
		case 2:
			p_textField = m_textLogsField;
			break;
		case 3:
			p_textField = m_textSwUpdateField;
			break;
		}
		// An unknown group leaves the array null, and an index outside the group's array is
		// dropped silently.
		if (p_textField == null || field < 0 || field >= p_textField.length) {
			return;
		}

		// Labels go through the same path as values, so the visible flag can also hide a label.
		updateFieldValue(p_textField[field], p_sValue, p_colour, visible,
				inGuiThread);
	}

	public void updateFieldValue(int fieldGroup, int field, String p_sValue,
			int p_colour, boolean visible, boolean inGuiThread) {
		View[] p_textField = null;
		switch (fieldGroup) {
		case 0:
			p_textField = m_textDocsValue;
			break;
		case 1:
			p_textField = m_textContactValue;
			break;
		case 2:
			p_textField = m_textLogsValue;
			break;
		case 3:
			p_textField = m_textSwUpdateValue;
			break;
		}
		if (p_textField == null || field < 0 || field >= p_textField.length) {
			return;
		}
		updateFieldValue(p_textField[field], p_sValue, p_colour, visible,
				inGuiThread);
	}

	private void initFields(View view, LayoutInflater p_layoutInflater,
			ViewGroup p_container) {
		// Array sizes come from SupportScreenHelper's field lists while the indices below are
		// fixed, so a list shorter than the highest index used here throws
		// ArrayIndexOutOfBoundsException when the view is built.
		m_textDocsField = new TextView[SupportScreenHelper.DOCS_FIELDS.length];
		m_textDocsValue = new View[SupportScreenHelper.DOCS_FIELDS.length];
		// Docs fields: labels at 0 and 3, value text at 0 and 3, row layouts at 1 and 4, and image
		// buttons at 2 and 5.
		m_textDocsField[0] = (TextView) view
				.findViewById(R.id.viewVideoLink);
		m_textDocsValue[0] = (TextView) view
				.findViewById(R.id.viewVideoLinkValue);
		m_textDocsValue[1] = view
				.findViewById(R.id.layout_video);
		m_textDocsValue[2] = (ImageButton) view
				.findViewById(R.id.imageVideo);
		m_textDocsField[3] = (TextView) view
				.findViewById(R.id.viewPdfLink);
		m_textDocsValue[3] = (TextView) view
				.findViewById(R.id.viewPdfLinkValue);
		m_textDocsValue[4] = view
				.findViewById(R.id.layout_pdf);
		m_textDocsValue[5] = (ImageButton) view
				.findViewById(R.id.imagePdf);
		docsLayout = view.findViewById(R.id.layout_docs);
		m_textContactField = new TextView[SupportScreenHelper.CONTACT_FIELDS.length];
		m_textContactValue = new View[SupportScreenHelper.CONTACT_FIELDS.length];
		// Contact fields follow a seven-slot pattern per contact: name label and value at 0, phone
		// label and value at 1, phone row at 2, phone button at 3, then email at 4 to 6; the
		// second contact starts at 7.
		m_textContactField[0] = (TextView) view
				.findViewById(R.id.viewContact1Name);
		m_textContactValue[0] = (TextView) view
				.findViewById(R.id.viewContact1NameValue);
		m_textContactField[1] = (TextView) view
				.findViewById(R.id.viewContact1Phone);
		m_textContactValue[1] = (TextView) view
				.findViewById(R.id.viewContact1PhoneValue);
		m_textContactValue[2] = view
				.findViewById(R.id.layout_contact_1_phone);
		m_textContactValue[3] = (ImageButton) view
				.findViewById(R.id.imageContact1Phone);
		m_textContactField[4] = (TextView) view
				.findViewById(R.id.viewContact1Email);
		m_textContactValue[4] = (TextView) view
				.findViewById(R.id.viewContact1EmailValue);
		m_textContactValue[5] = view
				.findViewById(R.id.layout_contact_1_email);
		m_textContactValue[6] = (ImageButton) view
				.findViewById(R.id.imageContact1Email);
		m_textContactField[7] = (TextView) view
				.findViewById(R.id.viewContact2Name);
		m_textContactValue[7] = (TextView) view
				.findViewById(R.id.viewContact2NameValue);
		m_textContactField[8] = (TextView) view
				.findViewById(R.id.viewContact2Phone);
		m_textContactValue[8] = (TextView) view
				.findViewById(R.id.viewContact2PhoneValue);
		m_textContactValue[9] = view
				.findViewById(R.id.layout_contact_2_phone);
		m_textContactValue[10] = (ImageButton) view
				.findViewById(R.id.imageContact2Phone);
		m_textContactField[11] = (TextView) view
				.findViewById(R.id.viewContact2Email);
		m_textContactValue[11] = (TextView) view
				.findViewById(R.id.viewContact2EmailValue);
		m_textContactValue[12] = view
				.findViewById(R.id.layout_contact_2_email);
		m_textContactValue[13] = (ImageButton) view
				.findViewById(R.id.imageContact2Email);
		contactLayout = view.findViewById(R.id.layout_contact);
		m_textLogsField = new TextView[SupportScreenHelper.LOGS_FIELDS.length];
		m_textLogsValue = new View[SupportScreenHelper.LOGS_FIELDS.length];
		// Logs and software update each use index 0 for label and text and index 1 for the button.
		m_textLogsField[0] = (TextView) view
				.findViewById(R.id.viewSubmitLogs);
		m_textLogsValue[0] = (TextView) view
				.findViewById(R.id.viewSubmitLogsValue);
		m_textLogsValue[1] = (ImageButton) view
				.findViewById(R.id.imageSubmitLogs);
		logsLayout = view.findViewById(R.id.layout_logs);
		m_textSwUpdateField = new TextView[SupportScreenHelper.SW_UPDATE_FIELDS.length];
		m_textSwUpdateValue = new View[SupportScreenHelper.SW_UPDATE_FIELDS.length];
		m_textSwUpdateField[0] = (TextView) view
				.findViewById(R.id.viewSwUpdate);
		m_textSwUpdateValue[0] = (TextView) view
				.findViewById(R.id.viewSwUpdateValue);
		m_textSwUpdateValue[1] = (ImageButton) view
				.findViewById(R.id.imageSwUpdate);
		swUpdateLayout = view.findViewById(R.id.layout_sw_update);
	}

	public void refreshLayout() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					initLayout();
				}
			});
		}
	}

	public void initLayout() {

	}

	/**
	 * Every field receives the same visibility, so visibleCount ends at either zero or
	 * p_layout.length; the group layout is shown only in the second case, and an empty p_layout
	 * hides it. p_textField needs at least p_layout.length non-null entries.
	 */
	private void initFieldGroup(String[] p_layout, TextView[] p_textField,
			View fieldLayout, boolean isVisible) {
		int visibleCount = 0;
		for (int i = 0; i < p_layout.length; i++) {
			int visibility = View.GONE;
			if (isVisible) {
				visibility = View.VISIBLE;
				visibleCount++;
			}
			p_textField[i].setVisibility(visibility);
		}
		fieldLayout.setVisibility(visibleCount > 0 ? View.VISIBLE : View.GONE);
	}

	public void updateFieldValueOnClickInGuiThread(final int fieldGroup,
			final int field, final View.OnClickListener p_onClickListener) {
		// With no activity attached the request is dropped, not queued.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateFieldValueOnClick(fieldGroup, field,
							p_onClickListener, false);
				}
			});
		}
	}

	/**
	 * Unlike the text updates, this sets the listener on a value view of any type, including row
	 * layouts and image buttons.
	 */
	public void updateFieldValueOnClick(int fieldGroup, int field,
			View.OnClickListener p_onClickListener, boolean inGuiThread) {
		if (inGuiThread) {
			updateFieldValueOnClickInGuiThread(fieldGroup, field,
					p_onClickListener);
		} else {
			View[] p_textField = null;
			switch (fieldGroup) {
			case 0:
				p_textField = m_textDocsValue;
				break;
			case 1:
				p_textField = m_textContactValue;
				break;
			case 2:
				p_textField = m_textLogsValue;
				break;
			case 3:
				p_textField = m_textSwUpdateValue;
				break;
			}
			if (p_textField != null && field >= 0 && field < p_textField.length) {
				p_textField[field].setOnClickListener(p_onClickListener);
			}
		}
	}

	public void updateFieldValueOnLongClickInGuiThread(final int fieldGroup,
			final int field,
			final View.OnLongClickListener p_onLongClickListener) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateFieldValueOnLongClick(fieldGroup, field,
							p_onLongClickListener, false);
				}
			});
		}
	}

	/**
	 * Same routing as updateFieldValueOnClick, for long presses.
	 */
	public void updateFieldValueOnLongClick(int fieldGroup, int field,
			View.OnLongClickListener p_onLongClickListener, boolean inGuiThread) {
		if (inGuiThread) {
			updateFieldValueOnLongClickInGuiThread(fieldGroup, field,
					p_onLongClickListener);
		} else {
			View[] p_textField = null;
			switch (fieldGroup) {
			case 0:
				p_textField = m_textDocsValue;
				break;
			case 1:
				p_textField = m_textContactValue;
				break;
			case 2:
				p_textField = m_textLogsValue;
				break;
			case 3:
				p_textField = m_textSwUpdateValue;
				break;
			}
			if (p_textField != null && field >= 0 && field < p_textField.length) {
				p_textField[field].setOnLongClickListener(p_onLongClickListener);
			}
		}
	}

	public void updateFieldGroupInGuiThread(final int fieldGroup,
			final boolean isVisible) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateFieldGroup(fieldGroup, isVisible, false);
				}
			});
		}
	}

	/**
	 * Shows or hides the whole group container, apart from the per-field visibility set by the
	 * field updates.
	 */
	public void updateFieldGroup(int fieldGroup, boolean isVisible,
			boolean inGuiThread) {
		if (inGuiThread) {
			updateFieldGroupInGuiThread(fieldGroup, isVisible);
		} else {
			View fieldLayout = null;
			switch (fieldGroup) {
			case 0:
				fieldLayout = docsLayout;
				break;
			case 1:
				fieldLayout = contactLayout;
				break;
			case 2:
				fieldLayout = logsLayout;
				break;
			case 3:
				fieldLayout = swUpdateLayout;
				break;
			}
			if (fieldLayout == null) {
				return;
			}
			fieldLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	private void updateFieldValueInGuiThread(final View p_field,
			final String p_sValue, final int p_colour, final boolean visible) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateFieldValue(p_field, p_sValue, p_colour, visible,
							false);
				}
			});
		}
	}

	private void updateFieldValue(View p_field, String p_sValue, int p_colour,
			boolean visible, boolean inGuiThread) {
		if (inGuiThread) {
			updateFieldValueInGuiThread(p_field, p_sValue, p_colour, visible);
		} else {
			// Only TextViews take text and colour; layouts and image buttons only get the
			// visibility change. A null p_sValue throws NullPointerException from the String copy.
			if (p_field instanceof TextView) {
				TextView textfield = (TextView) p_field;
				textfield.setText(new String(p_sValue));
				textfield.setTextColor(lookupColorValue(p_colour));
			}
			// GONE rather than INVISIBLE, so hidden fields take no space in the layout.
			p_field.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Maps a colour code to a colour int: 1 green, 2 orange, 3 red and 4 blue come from resources,
	 * 5 is white, and 0 or any other code gives black.
	 */
	private int lookupColorValue(final int p_colour) {
		int colour = Color.BLACK;

		switch (p_colour) {
		case 0:
			break;
		case 1:
			colour = resources.getColor(R.color.text_green);
			break;
		case 2:
			colour = resources.getColor(R.color.text_orange);
			break;
		case 3:
			colour = resources.getColor(R.color.text_red);
			break;
		case 4:
			colour = resources.getColor(R.color.text_blue);
			break;
		case 5:
			colour = Color.WHITE;
			break;
		}

		return colour;
	}

	public Vector getMenuItems() {
		return null;
	}
}
