package org.zaldetia.alertclient.android;

/**
 * This class encapsulates constants to do with the intents declared and used by the Client.
 */
public class ClientIntent
{
	// Intent to notify when motion check settings changes.
	public static final String MOTION_SETTINGS_CHANGED = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".MOTION_SETTINGS_CHANGED";

	// Intent to notify when alert status changes e.g. dialling, connecting, reconnecting, fallback responder.
	public static final String ALERT_STATE_CHANGED = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".ALERT_STATE_CHANGED";

	// Intent to signal that a sensor check is due.
	public static final String SENSOR_CHECK_DUE = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".SENSOR_CHECK_DUE";

	// Intent to kick the assistant.
	public static final String ASSISTANT_KICK = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".ASSISTANT_KICK";

	// Intent to signal it is time to check Bluetooth tag battery life.
	public static final String BT_TAG_BATT_CHECK = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".BT_TAG_BATT_CHECK";

	// Intent to signal it is time to notify user of Bluetooth event.
	public static final String BT_NOTIFICATION = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".BT_NOTIFICATION";

	// Intent fired when user has acknowledged BT notification.
	public static final String BT_NOTIFICATION_CLEARED = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".BT_NOTIFICATION_CLEARED";

	// Intent fired to send BT SOS alert.
	public static final String BT_SOS_ALERT = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".BT_SOS_ALERT";

	// Intent fired to send BT Amber alert.
	public static final String BT_AMBER_ALERT = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".BT_AMBER_ALERT";

	// Intent to start.
	public static final String START_APP = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".START";

	// Intent to start the activity.
	public static final String START_ACTIVITY = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".START_ACTIVITY";

	// Intents to handle lock screen button actions.
	public static final String LOCK_SCREEN_BUTTON_RED = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".LOCK.RED";
	/**
	 * Each action is the package name plus a suffix, e.g.
	 * "org.zaldetia.alertclient.android.LOCK.AMBER". Renaming the package changes every value, so
	 * manifest filters must match.
	 */
	public static final String LOCK_SCREEN_BUTTON_AMBER = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".LOCK.AMBER";
	public static final String LOCK_SCREEN_BUTTON_DELAY = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".LOCK.DELAY";
	public static final String LOCK_SCREEN_BUTTON_CANCEL = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".LOCK.CANCEL";
	public static final String LOCK_SCREEN_BUTTON_DURATION_BACK = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".LOCK.DURATION_BACK";
	public static final String LOCK_SCREEN_BUTTON_DURATION_FORWARD = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".LOCK.DURATION_FORWARD";
	public static final String LOCK_SCREEN_BUTTON_DURATION_CONFIRM = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".LOCK.DURATION_CONFIRM";
	public static final String LOCK_SCREEN_BUTTON_DURATION_CANCEL = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".LOCK.DURATION_CANCEL";

	/**
	 * Confirm/cancel pair for sending from the lock screen.
	 */
	public static final String LOCK_SCREEN_BUTTON_SEND_CONFIRM = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".LOCK.SEND_CONFIRM";
	public static final String LOCK_SCREEN_BUTTON_SEND_CANCEL = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".LOCK.SEND_CANCEL";

	/**
	 * Shares the "LOCK." prefix with the button actions above.
	 */
	public static final String LOCK_SCREEN_SETTINGS_UPDATED = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".LOCK.SETTINGS_UPDATED";

	// Intent to handle location providers changed action. This is already declared in the LocationManager class, but is
	// repeated here for convenience.
	public static final String LOCATION_PROVIDERS_CHANGED = "android.location.PROVIDERS_CHANGED";

	// Intent to notify notification service of SMS, alerts or broadcasts received.
	public static final String NOTIFICATION_EVENT = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".NOTIFICATION_EVENT";

	// Intent to handle push message received action.
	public static final String PUSH_MESSAGE = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".PUSH_MESSAGE";
	
	// Intent to handle a new push message token.
	public static final String PUSH_MESSAGE_NEW_TOKEN = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".PUSH_MESSAGE_NEW_TOKEN";

	// Intent to notify updater to update software to a new version.
	public static final String UPDATE_SOFTWARE = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".UPDATE_SOFTWARE";

	// Intent to notify stop of software update.
	public static final String UPDATE_SOFTWARE_CLEARED = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".UPDATE_SOFTWARE_CLEARED";

	// Intent to signal it is time to check software version.
	public static final String CHECK_SOFTWARE_VERSION = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".CHECK_SOFTWARE_VERSION";

	// Intent to signal it is time to notify user of software update.
	public static final String NOTIFY_SOFTWARE_UPDATE = org.zaldetia.alertclient.android.ClientIntent.class.getPackage().getName() + ".NOTIFY_SOFTWARE_UPDATE";

	// Intent for the SOS button.
    public static final String SOS_BUTTON = "android.intent.action.SOS_BUTTON";

}
