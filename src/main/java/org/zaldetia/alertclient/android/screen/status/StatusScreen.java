/*
 * Keeps a cache of label and value text, each with a colour code, for four status tabs, keyed by
 * tab number and then field index, and mirrors each change to the attached fragment when there is
 * one. Status data such as GPS, battery and connection details arrives through the listener
 * methods and is passed to an AppStatusScreenHelper, which is given this object as its GUI
 * listener. Because the cache outlives any fragment, setFragment starts a thread that waits for
 * the new fragment's view and then replays the whole cache onto it on the UI thread. The
 * constructor must build the caches before any update can run.
 */
package org.zaldetia.alertclient.android.screen.status;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.location.LocationCheckInf;
import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.menu.ScreenMenuItem;
import org.zaldetia.alertclient.android.screen.IAndroidScreen;
import org.zaldetia.alertclient.android.screen.appstatus.AppStatusScreenHelper;
import org.zaldetia.alertclient.android.screen.appstatus.IAppStatusScreenListener;
import org.zaldetia.alertclient.android.screen.appstatus.IStatusScreenGUIListener;

public class StatusScreen implements IStatusScreenGUIListener, IAppStatusScreenListener, IAndroidScreen, Serializable {
	/**
	 * Cached text and colour code for one label or value, kept so it can be replayed when a
	 * fragment is attached.
	 */
	class TextViewProperties {
		String text;
		int color;
		TextViewProperties(String text, int color) {
			this.text = text;
			this.color = color;
		}
	}
	
	StatusFragment statusFragment;
	AppStatusScreenHelper m_screenHelper;
	/**
	 * Maps a tab number to a table of field index to cached value; only tabs 0 to 3 are created,
	 * so an update for any other tab throws NullPointerException because the inner lookup returns
	 * null.
	 */
	Hashtable<Integer, Hashtable<Integer, TextViewProperties>> fieldValues;
	Hashtable<Integer, Hashtable<Integer, TextViewProperties>> labelValues;
	IClientListener trackaPhoneACPListener;
	
	public StatusScreen(IClientListener trackaPhoneACPListener) {
		this.trackaPhoneACPListener = trackaPhoneACPListener;
		
		// These are static arrays on the helper class, so the flags change for every user of that
		// class; they are set before the helper is constructed below.
		AppStatusScreenHelper.CONN_STATUS_FIELD_DEBUG_ONLY[4] = true;
		AppStatusScreenHelper.CONN_STATUS_FIELD_DEBUG_ONLY[0] = true;
		AppStatusScreenHelper.DEVICE_STATUS_FIELD_DEBUG_ONLY[4] = true;
		// The caches must exist before the helper is built and before setDefaultValues, since the
		// helper receives this object as its listener and both paths end in updateFieldLabel or
		// updateFieldValue, which index into the caches.
		initialiseCacheValues();
		
		m_screenHelper = new AppStatusScreenHelper(this, this, trackaPhoneACPListener);
    	setDefaultValues();
	}
	
	/**
	 * Seeds labels from the helper's field-name arrays and a "-" placeholder value for each field,
	 * so a fragment attached before any data arrives still shows its rows. Tab 1 gets labels only,
	 * and field 3 of tab 2 gets no placeholder, so neither has a cached value until one is
	 * supplied.
	 */
	private void setDefaultValues() {
		int i;
		for(i = 0;i < AppStatusScreenHelper.GPS_STATUS_FIELDS.length;i++) {
			updateFieldLabel(0, i, AppStatusScreenHelper.GPS_STATUS_FIELDS[i], 5);
		}
		updateFieldLabel(0, 0, AppStatusScreenHelper.GPS_STATUS_FIELDS[0], 5);
		for(i = 0;i < AppStatusScreenHelper.GPS_STATUS_FIELDS.length;i++) {
			updateFieldValue(0, i, "-", -16777216);
		}
		
		for(i = 0;i < AppStatusScreenHelper.DEVICE_STATUS_FIELDS.length;i++) {
			updateFieldLabel(2, i, AppStatusScreenHelper.DEVICE_STATUS_FIELDS[i], 5);
		}
		for(i = 0;i < AppStatusScreenHelper.DEVICE_STATUS_FIELDS.length;i++) {
			if(i != 3) {
				updateFieldValue(2, i, "-", -16777216);
			}
		}
		
		for(i = 0;i < AppStatusScreenHelper.CONN_STATUS_FIELDS.length;i++) {
			updateFieldLabel(3, i, AppStatusScreenHelper.CONN_STATUS_FIELDS[i], 5);
		}
		for(i = 0;i < AppStatusScreenHelper.CONN_STATUS_FIELDS.length;i++) {
			updateFieldValue(3, i, "-", -16777216);
		}
		
		for(i = 0;i < AppStatusScreenHelper.DEVICE_SPEC_FIELDS.length;i++) {
			updateFieldLabel(1, i, AppStatusScreenHelper.DEVICE_SPEC_FIELDS[i], 5);
		}
	}
	
	private void initialiseCacheValues() {
		fieldValues = new Hashtable<Integer, Hashtable<Integer, TextViewProperties>>();
		labelValues = new Hashtable<Integer, Hashtable<Integer, TextViewProperties>>();
		
		fieldValues.put(0, new Hashtable<Integer, TextViewProperties>());
		labelValues.put(0, new Hashtable<Integer, TextViewProperties>());
		fieldValues.put(2, new Hashtable<Integer, TextViewProperties>());
		labelValues.put(2, new Hashtable<Integer, TextViewProperties>());
		fieldValues.put(1, new Hashtable<Integer, TextViewProperties>());
		labelValues.put(1, new Hashtable<Integer, TextViewProperties>());
		fieldValues.put(3, new Hashtable<Integer, TextViewProperties>());
		labelValues.put(3, new Hashtable<Integer, TextViewProperties>());
	}
	
	@Override
	public void refreshValues() {
		// Without a fragment that is attached to an activity this does nothing; the cache keeps
		// the values for a later replay.
		if(statusFragment != null && statusFragment.getActivity() != null) {
			statusFragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Replays every cached entry; these inner calls pass false for the refresh
					// flag, whereas the public overloads pass true.
					refreshFieldLabels();
					refreshFieldValues();
				}			
			});
		}
	}

	private void refreshFieldLabels() {
		// Hashtable iteration order is unspecified, so fields are not redrawn in index order.
		for(int tab : labelValues.keySet()) {
			Hashtable<Integer, TextViewProperties> labelValues2 = labelValues.get(tab);
			for(int j : labelValues2.keySet()) {
				updateFieldLabel(tab, j, labelValues2.get(j).text, labelValues2.get(j).color, false);
			}
		}
	}
	
	private void refreshFieldValues() {
		for(int tab : fieldValues.keySet()) {
			Hashtable<Integer, TextViewProperties> labelValues2 = fieldValues.get(tab);
			for(int j : labelValues2.keySet()) {
				updateFieldValue(tab, j, labelValues2.get(j).text, labelValues2.get(j).color, false);
			}
		}
	}

	@Override
	public Fragment newFragment() {
		// The new fragment receives updates from now on, but values cached earlier reach it only
		// through refreshValues.
		statusFragment = new StatusFragment();
		return statusFragment;
	}

	@Override
	public void updateFieldLabel(int tab, int field, String text, int color) {
		updateFieldLabel(tab, field, text, color, true);
	}
	
	private void updateFieldLabel(int tab, int field, String text, int color, boolean refresh) {
		// Caches first, so the value survives even when no fragment is attached; a later entry for
		// the same tab and field replaces the earlier one.
		labelValues.get(tab).put(field, new TextViewProperties(text, color));
		if(statusFragment != null) {
			statusFragment.updateFieldLabel(tab, field, text, color, refresh);
		}
	}

	@Override
	public void updateFieldValue(int tab, int field, String text, int color) {
		updateFieldValue(tab, field, text, color, true);
	}
	
	private void updateFieldValue(int tab, int field, String text, int color, boolean refresh) {
		fieldValues.get(tab).put(field, new TextViewProperties(text, color));
		if(statusFragment != null) {
			statusFragment.updateFieldValue(tab, field, text, color, refresh);
		}
	}

	@Override
	public void updateGPSStatus(LocationInf p_location, LocationCheckInf p_locationChecker) {
		// Status inputs from here on are forwarded unchanged to the helper.
		m_screenHelper.updateGPSStatus(p_location, p_locationChecker);
	}

	@Override
	public void updateBatteryLevel(int p_level, boolean p_isCharging) {
		m_screenHelper.updateBatteryLevel(p_level, p_isCharging);
	}

	@Override
	public void updateDeviceId(String p_sDeviceId) {
		m_screenHelper.updateDeviceId(p_sDeviceId);
	}

	@Override
	public void updateConnParams(String p_sParams) {
		m_screenHelper.updateConnParams(p_sParams);
	}

	@Override
	public void updateEnabledServices(Vector p_vEnabledServices) {
		m_screenHelper.updateEnabledServices(p_vEnabledServices);
	}

	@Override
	public void updateGPRSState(String p_sState) {
		m_screenHelper.updateGPRSState(p_sState);
	}

	@Override
	public void updateHTTPLastFailure(String p_sFailure) {
		m_screenHelper.updateHTTPLastFailure(p_sFailure);
	}

	@Override
	public void updateHTTPRoute(String p_sRoute) {
		m_screenHelper.updateHTTPRoute(p_sRoute);
	}

	@Override
	public void updateInitialisationStatus(String p_sStatus) {
		m_screenHelper.updateInitialisationStatus(p_sStatus);
	}

	@Override
	public void updateMobileNetwork(String p_sNetwork) {
		m_screenHelper.updateMobileNetwork(p_sNetwork);
	}

	@Override
	public void updatePort(String p_sPort) {
		m_screenHelper.updatePort(p_sPort);
	}
	
	@Override
	public void setLocationMode(int mode, boolean connected) {
		m_screenHelper.setLocationMode(mode, connected);
	}
	
	@Override
	public Vector<ScreenMenuItem> getMenu() {
		// Without a client listener the menu is an empty vector rather than null.
		if(trackaPhoneACPListener != null) {
			return trackaPhoneACPListener.getAppStatusMenu();
		} else {
			return new Vector<ScreenMenuItem>();
		}
	}
	
	@Override
	public void refreshMenu() {
	}

	@Override
	public void refreshLayout() {
		if(statusFragment != null) {
			statusFragment.refreshLayout();
		}
	}

	@Override
	public void destroyFragment() {
		// Clearing the reference also ends any waiting thread started by setFragment at its next
		// check.
		statusFragment = null;
	}

	@Override
	public void setFragment(Fragment fragment) {		
		// The cast throws ClassCastException for any fragment that is not a StatusFragment.
		statusFragment = (StatusFragment)fragment;

		// Wait until the fragment's view has been created before refreshing the labels and values
		new Thread(new Runnable() {
			@Override
			public void run() {
				StatusFragment waitFragment;
				// Copies statusFragment into a local so that the lock, the wait and the test all
				// use one object even if destroyFragment or another setFragment changes the field;
				// each wait ends on a notify or after 60 seconds, and then the loop checks again.
				while((waitFragment = statusFragment) != null && !waitFragment.isViewCreated()) {
					synchronized(waitFragment) {
						try {
							waitFragment.wait(60000);
						} catch (InterruptedException e) {}
					}
				}
				// Skips the replay if the fragment was detached while waiting.
				if(statusFragment != null) {
					refreshValues();
				}
			}
		}, "Set Status Fragment").start();
	}

	@Override
	public void updateSensor(String text) {
		m_screenHelper.updateSensor(text);
	}

	@Override
	public void updateAssistantDetail(String stringExtra, boolean success) {
		m_screenHelper.updateAssistantDetail(stringExtra, success);
	}

	@Override
	public void screenStateChanged(boolean showing) {
		m_screenHelper.screenStateChanged(showing);
	}

	@Override
	public String getTitle() {
		return m_screenHelper.getTitle();
	}

	@Override
	public Fragment getFragment() {
		return statusFragment;
	}
	
	@Override
	public IAndroidScreen getScreenObject() {
		return this;
	}
	@Override
	public boolean isBusy() {
		return false;
	}
}
