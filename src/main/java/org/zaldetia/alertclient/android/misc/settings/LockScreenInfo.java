/*
 * Holds lock-screen settings: a global enabled flag, an allow-edit flag and four button
 * configurations. Each value is stored as a nullable wrapper, so an unset value reads back as a
 * default constant. LockScreenCoding does the XML reading and writing through decodeInfo and
 * encodeInfo, receiving this object, which exposes the buttons through four accessors. The button
 * objects are created with the settings object and never replaced, so callers change them in
 * place.
 */
package org.zaldetia.alertclient.android.misc.settings;

import org.zaldetia.alertclient.android.misc.settings.coding.LockScreenCoding;
import org.zaldetia.alertclient.android.misc.settings.persistence.IPersistentStore;
import org.zaldetia.alertclient.android.misc.settings.persistence.SettingHandler;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

public class LockScreenInfo extends SettingHandler{

	public static final boolean DEFAULT_LOCK_SCREEN_ENABLED = true;
	public static final boolean DEFAULT_ALLOW_EDIT_LOCK_SCREEN_SETTINGS = true;

	/**
	 * Null means unset, and isEnabled and getAllowEdit then return the matching DEFAULT constant;
	 * passing null to a setter restores that default.
	 */
	private Boolean enabled;
	private Boolean allowEdit;
	
	private LockScreenButton redButton = new LockScreenButtonRed();
	private LockScreenButton amberButton = new LockScreenButtonAmber();
	private LockScreenButton delayButton = new LockScreenButtonDelay();
	private LockScreenButton cancelButton = new LockScreenButtonCancel();

	/**
	 * This is an inner, non-static class, so a button only exists inside an enclosing
	 * LockScreenInfo. Each getter returns the stored value when one is set and otherwise the
	 * DEFAULT field. For example, after setClicks(null), getClicks returns 2.
	 */
	public abstract class LockScreenButton {
		
		/**
		 * These defaults are non-final instance fields, and none of the four subclasses below
		 * changes them, so every button shares the same defaults.
		 */
		protected boolean DEFAULT_BUTTON_ENABLED = true;
		protected int DEFAULT_BUTTON_CLICKS = 2;
		protected int DEFAULT_BUTTON_TIME_PERIOD = 1400;
		protected int DEFAULT_BUTTON_DELAY = 10;
		protected int DEFAULT_BUTTON_NOTIFICATION = 1;
		
		/**
		 * Null in any of these fields means use the default; each setter accepts null to go back
		 * to it.
		 */
		private Boolean enabled;
		private Integer clicks;
		private Integer timePeriod;
		private Integer delay;
		private Integer notification;
			
		public boolean isEnabled() {
			if(enabled != null)
				return enabled.booleanValue();
			else 
				return DEFAULT_BUTTON_ENABLED;
		}
		public void setEnabled(Boolean enabled) {
			this.enabled = enabled;
		}		
		public int getClicks() {
			if(clicks != null)
				return clicks.intValue();
			else 
				return DEFAULT_BUTTON_CLICKS;
		}
		public void setClicks(Integer clicks) {
			this.clicks = clicks;
		}
		public int getTimePeriod() {
			if(timePeriod != null)
				return timePeriod.intValue();
			else 
				return DEFAULT_BUTTON_TIME_PERIOD;
		}
		public void setTimePeriod(Integer timePeriod) {
			this.timePeriod = timePeriod;
		}
	
		public int getDelay() {
			if(delay != null)
				return delay.intValue();
			else 
				return DEFAULT_BUTTON_DELAY;
		}
		public void setDelay(Integer delay) {
			this.delay = delay;
		}
	
		public int getNotification() {
			if(notification != null)
				return notification.intValue();
			else 
				return DEFAULT_BUTTON_NOTIFICATION;
		}
		public void setNotification(Integer notification) {
			this.notification = notification;
		}
	
	}

	/**
	 * The subclasses are empty and differ only in type, which keeps the four buttons distinct
	 * objects with identical behaviour.
	 */
	class LockScreenButtonRed extends LockScreenButton{
	}
	
	class LockScreenButtonAmber extends LockScreenButton{
	}

	class LockScreenButtonDelay extends LockScreenButton{
	}

	class LockScreenButtonCancel extends LockScreenButton{
	}
	
	public LockScreenInfo(IPersistentStore store,String sLockScreenStoreId) {
		super(store, sLockScreenStoreId);
	}

	public boolean isEnabled() {
		if(enabled != null) {
			return enabled.booleanValue();
		} else {
			return DEFAULT_LOCK_SCREEN_ENABLED;
		}
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getAllowEdit() {
		if(allowEdit != null) {
			return allowEdit.booleanValue();
		} else {
			return DEFAULT_ALLOW_EDIT_LOCK_SCREEN_SETTINGS;
		}
	}

	public void setAllowEdit(Boolean allowEdit) {
		this.allowEdit = allowEdit;
	}


	/**
	 * This returns the held object itself, so setters called on it change this settings group
	 * directly.
	 */
	public LockScreenButton redButton() {
		return redButton ;
	}

	public LockScreenButton amberButton() {
		return amberButton ;
	}

	public LockScreenButton delayButton() {
		return delayButton ;
	}

	public LockScreenButton cancelButton() {
		return cancelButton ;
	}
	
	@Override
	protected void decodeInfo(KXmlParser parser) throws Exception {
		// Parsing is done by LockScreenCoding, which is given this instance.
		LockScreenCoding.decodeSettings(parser, this);
	}
	@Override
	protected void encodeInfo(KXmlSerializer ser) throws Exception {
		LockScreenCoding.encodeSettings(ser, this);
	}
	
}
