/*
 * Holds a pending set of lock screen view changes (text colour, visibility and text, each keyed by
 * view id) together with the view it belongs to and a timestamp. The update methods store a value
 * and report whether it differs from the one held before, applyTo pushes every entry onto a
 * RemoteViews, and the getters expose the tables to LockScreenUpdateJsonCoder.
 */
package org.zaldetia.alertclient.android.lockscreen;

import android.widget.RemoteViews;

import java.util.Hashtable;

public class LockScreenUpdate {

	private LockScreenHelper.LockScreenView view;
	private Hashtable<Integer, Integer> viewColour;
	private Hashtable<Integer, Integer> viewVisibility;
	private Hashtable<Integer, String> viewText;
	private long timestamp;

	public LockScreenUpdate(LockScreenHelper.LockScreenView content) {
		this.view = content;
		viewColour = new Hashtable<Integer, Integer>();
		viewVisibility = new Hashtable<Integer, Integer>();
		viewText = new Hashtable<Integer, String>();
	}

	public boolean updateColour(int numericViewConstant, int colour) {
		// True when the key is new or the stored colour differs; the new value is stored either
		// way.
		boolean update = (!viewColour.containsKey(numericViewConstant) || viewColour.get(numericViewConstant) != colour);
		viewColour.put(numericViewConstant, colour);
		return update;
	}

	public boolean updateVisibility(int numericViewConstant, int visibility) {
		boolean update = (!viewVisibility.containsKey(numericViewConstant) || viewVisibility
				.get(numericViewConstant) != visibility);
		viewVisibility.put(numericViewConstant, visibility);
		return update;
	}

	/**
	 * Hashtable rejects null values, so a null text always throws NullPointerException at the put.
	 */
	public boolean updateText(int numericViewConstant, String text) {
		boolean update = (!viewText.containsKey(numericViewConstant) || !viewText
				.get(numericViewConstant).equals(text));
		viewText.put(numericViewConstant, text);
		return update;
	}

	/**
	 * Applies every colour, visibility and text entry to the views. Keys are view ids, and
	 * colours and visibility go through setInt.
	 */
	public void applyTo(RemoteViews views) {
		for (int viewColour : this.viewColour.keySet()) {
			views.setInt(viewColour, "setTextColor", this.viewColour.get(viewColour));
		}

		for (int visibility : viewVisibility.keySet()) {
			views.setInt(visibility, "setVisibility", viewVisibility.get(visibility));
		}

		for (int text : viewText.keySet()) {
			views.setTextViewText(text, viewText.get(text));
		}
	}

	/**
	 * Returns the table itself, so changes made through it change this update.
	 */
	public Hashtable<Integer, Integer> getViewColour() {
		return viewColour;
	}

	public Hashtable<Integer, Integer> getViewVisibility() {
		return viewVisibility;
	}

	public Hashtable<Integer, String> getViewText() {
		return viewText;
	}

	public LockScreenHelper.LockScreenView getLockScreenView() {
		return view;
	}

	public void setContent(LockScreenHelper.LockScreenView view) {
		this.view = view;
	}

	/**
	 * Stays 0 until setTimestamp is called.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
