/*
 * Keeps the support screen's state in per-group caches: label and value text with color and
 * visibility, click and long-click listeners, and group visibility. It mirrors each change to an
 * attached SupportFragment. Every update method writes its cache first and forwards to the
 * fragment only when one is attached, so changes made while detached are kept. When setFragment
 * attaches a fragment, a background thread waits for the fragment's view to exist and then replays
 * the whole cache on the UI thread through refreshValues. Account updates and the title go through
 * a SupportScreenHelper that is given this object as both of its listeners.
 */
package org.zaldetia.alertclient.android.screen.support;

import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.location.LocationCheckInf;
import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.menu.ScreenMenuItem;
import org.zaldetia.alertclient.android.misc.settings.AccountInfo;
import org.zaldetia.alertclient.android.screen.IAndroidScreen;

public class SupportScreen implements ISupportScreenGUIListener, ISupportScreenListener, IAndroidScreen, Serializable {

	SupportScreenHelper m_screenHelper;
	IClientListener trackaPhoneACPListener;
	/**
	 * The outer key is the group and the inner key is the field. Only groups 0 to 3 get inner
	 * tables, and no other outer keys are ever added.
	 */
	Hashtable<Integer, Hashtable<Integer, TextViewProperties>> fieldValues;
	Hashtable<Integer,Hashtable<Integer, TextViewProperties>> labelValues;
	Hashtable<Integer,Hashtable<Integer, OnClickListener>> onclickValues;
	Hashtable<Integer,Hashtable<Integer, OnLongClickListener>> onLongClickValues;
	/**
	 * Unlike the other caches this one starts empty, and on refresh a group with no entry here is
	 * pushed as hidden.
	 */
	Hashtable<Integer,Boolean> groupValues;
	SupportFragment supportFragment;
	
	public SupportScreen(IClientListener trackaPhoneACPListener)
	{
		this.trackaPhoneACPListener = trackaPhoneACPListener;
		// The caches are built before the helper receives this, so the tables are ready for any
		// update the helper makes from its constructor.
		initialiseCacheValues();
		
		m_screenHelper = new SupportScreenHelper(this, this, trackaPhoneACPListener);
		setDefaultValues();
	}
	
	private void initialiseCacheValues()
	{
		fieldValues = new Hashtable<Integer, Hashtable<Integer,TextViewProperties>>();
		labelValues = new Hashtable<Integer, Hashtable<Integer,TextViewProperties>>();
		onclickValues = new Hashtable<Integer, Hashtable<Integer,OnClickListener>>();
		onLongClickValues = new Hashtable<Integer, Hashtable<Integer,OnLongClickListener>>();
		groupValues = new Hashtable<Integer, Boolean>();
		fieldValues.put(0, new Hashtable<Integer, TextViewProperties>());
		labelValues.put(0, new Hashtable<Integer, TextViewProperties>());
		onclickValues.put(0, new Hashtable<Integer, OnClickListener>());
		onLongClickValues.put(0, new Hashtable<Integer, OnLongClickListener>());

		fieldValues.put(1, new Hashtable<Integer, TextViewProperties>());
		labelValues.put(1, new Hashtable<Integer, TextViewProperties>());
		onclickValues.put(1, new Hashtable<Integer, OnClickListener>());
		onLongClickValues.put(1, new Hashtable<Integer, OnLongClickListener>());

		fieldValues.put(2, new Hashtable<Integer, TextViewProperties>());
		labelValues.put(2, new Hashtable<Integer, TextViewProperties>());
		onclickValues.put(2, new Hashtable<Integer, OnClickListener>());
		onLongClickValues.put(2, new Hashtable<Integer, OnLongClickListener>());
		
		fieldValues.put(3, new Hashtable<Integer, TextViewProperties>());
		labelValues.put(3, new Hashtable<Integer, TextViewProperties>());
		onclickValues.put(3, new Hashtable<Integer, OnClickListener>());
		onLongClickValues.put(3, new Hashtable<Integer, OnLongClickListener>());
	}
	
	/**
	 * Does nothing when no fragment or activity is attached, and the cache keeps every value for a
	 * later setFragment. The replay runs on the UI thread because each step ends in a fragment
	 * update.
	 */
	public void refreshValues() {
		if(supportFragment!=null)
		if(supportFragment.getActivity()!=null)
			supportFragment.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					refreshFieldLabels();
					refreshFieldValues();
					refreshFieldValuesOnClick();
					refreshFieldValuesOnLongClick();
					refreshGroupValues();
				}
			});
	}

	private void refreshFieldLabels() {
		for(int group : labelValues.keySet())
		{
			Hashtable<Integer, TextViewProperties> labelFragmentFields = labelValues.get(group);
			// Each update call writes back under the key being iterated, which replaces the value
			// without adding an entry.
			for(int field : labelFragmentFields.keySet())
			{
				updateFieldLabel(group, field, labelFragmentFields.get(field).text, labelFragmentFields.get(field).color, labelFragmentFields.get(field).visible);
			}
		}
	}

	private void refreshFieldValues() {
		for(int group : fieldValues.keySet())
		{
			Hashtable<Integer, TextViewProperties> valueFragmentFields = fieldValues.get(group);
			for(int field : valueFragmentFields.keySet())
			{
				updateFieldValue(group, field, valueFragmentFields.get(field).text, valueFragmentFields.get(field).color, valueFragmentFields.get(field).visible);
			}
		}
	}

	private void refreshFieldValuesOnClick() {
		for(int group : onclickValues.keySet())
		{
			Hashtable<Integer, OnClickListener> onClickFragmentFields = onclickValues.get(group);
			for(int field : onClickFragmentFields.keySet())
			{
				// Click and long-click replays pass false for isUsingDefaultValues. The label,
				// value and group replays go through the public overloads and so pass true.
				updateFieldOnClick(group, field, onClickFragmentFields.get(field), false);
			}
		}
	}

	private void refreshFieldValuesOnLongClick() {
		for(int group : onLongClickValues.keySet())
		{
			Hashtable<Integer, OnLongClickListener> onClickFragmentFields = onLongClickValues.get(group);
			for(int field : onClickFragmentFields.keySet())
			{
				updateFieldOnLongClick(group, field, onClickFragmentFields.get(field), false);
			}
		}
	}
	
	private void refreshGroupValues() {
		// Iterates the click table's keys, which are always 0 to 3, rather than groupValues. This
		// way all four groups are pushed, including those never set.
		for(int group : onclickValues.keySet())
		{
			boolean visible = false;
			Boolean useValue = groupValues.get(group);
			if(useValue!=null)
				visible = useValue;
			updateFieldGroup(group, visible);
		}
	}
	
	@Override
	public Fragment newFragment() {
		// Only records the new fragment; cached values reach it through setFragment or later
		// updates.
		supportFragment = new SupportFragment();
		return supportFragment;
	}

	@Override
	public void updateFieldLabel(final int group, final int field, final String text, final int drawable, final boolean redraw) {
		updateFieldLabel(group, field, text, drawable, redraw, true);
	}

	private void updateFieldLabel(final int group, final int field, final String text, final int color, final boolean visible, final boolean isUsingDefaultValues) 
	{
		labelValues.get(group).put(field, new TextViewProperties(text, color, visible));
		if(supportFragment!=null)
			supportFragment.updateFieldLabel(group, field, text, color, visible, isUsingDefaultValues);
	}

	@Override
	public void updateFieldValue(final int group, final int field, final String text, final int drawable, final boolean redraw) {
		updateFieldValue(group, field, text, drawable, redraw, true);
	}

	private void updateFieldValue(final int group, final int field, final String text, final int color, final boolean visible, final boolean isUsingDefaultValues)
	{
		// The whole entry is replaced, so the cache always holds the latest text, color and
		// visibility together.
		fieldValues.get(group).put(field, new TextViewProperties(text, color, visible));
		if(supportFragment!=null)
			supportFragment.updateFieldValue(group, field, text, color, visible, isUsingDefaultValues);
	}
	
	@Override
	public void updateFieldOnClick(final int group, final int field, final OnClickListener onClick) {
		updateFieldOnClick(group, field, onClick, true);
	}

	public void updateFieldOnClick(final int group, final int field, final OnClickListener onClick, final boolean isUsingDefaultValues)
	{
		// Hashtable rejects null values, so passing a null listener throws a NullPointerException
		// instead of clearing the click.
		onclickValues.get(group).put(field, onClick);
		if(supportFragment!=null)
			supportFragment.updateFieldValueOnClick(group, field, onClick, isUsingDefaultValues);
	}

	@Override
	public void updateFieldOnLongClick(final int group, final int field, final OnLongClickListener onClick) {
		updateFieldOnLongClick(group, field, onClick, true);
	}

	public void updateFieldOnLongClick(final int group, final int field, final OnLongClickListener onClick, final boolean isUsingDefaultValues)
	{
		onLongClickValues.get(group).put(field, onClick);
		if(supportFragment!=null)
			supportFragment.updateFieldValueOnLongClick(group, field, onClick, isUsingDefaultValues);
	}

	@Override
	public void updateFieldGroup(final int group, final boolean visible) {
		updateFieldGroup(group, visible, true);
	}

	public void updateFieldGroup(final int group, final boolean visible, final boolean isUsingDefaultValues)
	{
		// The boolean is boxed, so this put can never be null, and any group number is accepted
		// here.
		groupValues.put(group, visible);
		if(supportFragment!=null)
			supportFragment.updateFieldGroup(group, visible, isUsingDefaultValues);
	}
	
	@Override
	public Fragment fragment() {
		return supportFragment;
	}

	@Override
	public void update(AccountInfo newAccountInfo) {
		m_screenHelper.update(newAccountInfo);
	}

	@Override
	public void refreshMenu() {

	}

	@Override
	public Vector<ScreenMenuItem> getMenu() {
		// A new empty vector is returned on each call, so the screen has no menu items.
		return new Vector<ScreenMenuItem>();
	}

	@Override
	public void refreshLayout() {
		if(supportFragment!=null)
			supportFragment.refreshLayout();
	}

	@Override
	public void destroyFragment() {
		// Only the reference is dropped; the caches stay filled, and later updates just cache.
		// Clearing it also ends a waiting setFragment thread at its next check.
		supportFragment = null;
	}

	@Override
	public void setFragment(Fragment fragment) {
		supportFragment = (SupportFragment) fragment;
		
		// Wait until the fragment's view exists, then push the cached values into it
		(new Thread(new Runnable() {

			@Override
			public void run() {
				SupportFragment waitFragment;
				// The field is re-read on every pass, so the loop ends when the fragment's view is
				// created or when the fragment is detached or replaced.
				while((waitFragment = supportFragment)!=null&&!waitFragment.isViewCreated())
					synchronized (waitFragment)
					{
						try {
							// Waits on the fragment's monitor for up to 60 seconds and then checks
							// again. An interrupt is ignored, so the loop simply continues.
							waitFragment.wait(60000);
						} catch (InterruptedException e) {}
					}
				// Skips the replay if the fragment was detached while waiting.
				if(supportFragment!=null)
					SupportScreen.this.refreshValues();
				
			}
		}, "Set Support Fragment")).start();
	}

	@Override
	public void setLocationMode(int mode, boolean disableMode) {
		
	}

	@Override
	public String getTitle() {
		return m_screenHelper.getTitle();
	}

	@Override
	public void updateGPSStatus(LocationInf location, LocationCheckInf check) {
		
	}

	@Override
	public IAndroidScreen getScreenObject() {
		return this;
	}

	@Override
	public Fragment getFragment() {
		return supportFragment;
	}

	private void setDefaultValues()
	{
		
	}

	/**
	 * A snapshot of one text view, holding its text, color and visibility, that is stored in the
	 * label and value caches.
	 */
	class TextViewProperties
	{
		TextViewProperties(String text, int color, boolean visible)
		{
			this.text = text;
			this.color = color;
			this.visible = visible;
		}
		
		String text;
		int color;
		boolean visible;
	}

	public boolean isBusy() {
		// Always reports not busy.
		return false;
	}

	@Override
	public void screenStateChanged(boolean on) {
		
	}

}
