package org.zaldetia.alertclient.android.bluetooth.notification;

import org.zaldetia.alertclient.R;

/**
 * <p>Represents the types of notifications used for disconnected/lost devices
 */
public enum BluetoothTagNotificationType {
	/**
	 * The first number is the Android notification id; it matches TYPE_LOW_BATTERY,
	 * TYPE_DISCONNECTED and TYPE_SCHEDULE in BluetoothTagNotification.
	 */
	LowBattery(1, R.string.tag_notif_title_low_batt, R.string.tag_notif_text_low_batt),
	TagDisconnected(2, R.string.tag_notif_title_conn_lost, R.string.tag_notif_text_conn_lost),
	/**
	 * All four schedule types share id 3, so only one schedule notification is shown at a time and
	 * each new one replaces the last.
	 */
	TagOnOutsideSchedule(3, R.string.tag_notif_title_tagon_outside_sched, R.string.tag_notif_text_tagon_outside_sched),
	TagOffInsideSchedule(3, R.string.tag_notif_title_tagoff_in_sched, R.string.tag_notif_text_tagoff_in_sched),
	TagOnNotInAmber(3, R.string.tag_notif_title_tagon_outside_amber, R.string.tag_notif_text_tagon_outside_amber),
	TagOffInAmber(3, R.string.tag_notif_title_tagoff_in_amber, R.string.tag_notif_text_tagoff_in_amber);

	/** The id used in the android notification */
	int notifId;
	/** The id of the notification title in android resources */
	int titleId;
	/** The id of the notification text in android resources */
	int textId;

	/**
	 * Constructor
	 *
	 * @param notifId The id used in the android notification
	 * @param titleId The id of the notification title in android resources
	 * @param textId The id of the notification text in android resources
	 */
	private BluetoothTagNotificationType(int notifId, int titleId, int textId) {
		this.notifId = notifId;
		this.titleId = titleId;
		this.textId = textId;
	}

	/** The id used in the android notification */
	public int getNotifId() { return notifId; }
	/** The id of the notification title in android resources */
	public int getTitleId() { return titleId; }
	/** The id of the notification text in android resources */
	public int getTextId() { return textId; }
}
