/*
 * Holds the settings of one paired Bluetooth tag and converts two of them, the pause times and the
 * weekly schedule, to and from text. Most settings live in nullable wrapper fields where null
 * means unset, and each getter substitutes the matching DEFAULT_ constant, so callers see a value
 * even though none is stored. The schedule maps a Calendar day of week to that day's intervals
 * keyed by start minute. scheduleToString folds runs of days with equal intervals into one line
 * each, and decodeSchedule reads such lines back through getScheduleDays, getScheduleTimes and
 * getTime. Reading and writing the settings as XML is handed to BluetoothTagCoding.
 */
package org.zaldetia.alertclient.android.misc.settings;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.coding.BluetoothTagCoding;
import org.zaldetia.alertclient.android.misc.settings.persistence.IPersistentStore;
import org.zaldetia.alertclient.android.misc.settings.persistence.SettingHandler;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

public class BluetoothTagInfo extends SettingHandler {
	/**
	 * Type and address default to null, so their getters return null until set; the name instead
	 * defaults to an empty string.
	 */
	public static final String			DEFAULT_PAIRED_TAG_TYPE						= null;
	public static final String			DEFAULT_PAIRED_TAG_ADDRESS					= null;
	public static final String			DEFAULT_PAIRED_TAG_NAME						= "";
	public static final boolean			DEFAULT_BLUETOOTH_ENABLED					= true;
	public static final long			DEFAULT_LAST_TAG_CONNECTION_TIME			= 0;
	public static final boolean			DEFAULT_CHARGING							= false;
	public static final int				DEFAULT_BATTERY_LEVEL						= -1;
	public static final long			DEFAULT_BATTERY_LEVEL_TIMESTAMP				= 0;
	public static final int				DEFAULT_SCHEDULE_NOTIFICATION_FREQUENCY		= 3600;
	public static final boolean			DEFAULT_ALLOW_EDIT_LOW_BATTERY_LEVEL		= false;
	public static final int				DEFAULT_LOW_BATTERY_LEVEL					= 20;
	public static final boolean			DEFAULT_ALLOW_EDIT_LOW_BATTERY_NOTIFICATION	= false;
	public static final boolean			DEFAULT_LOW_BATTERY_NOTIFICATION			= true;
	public static final int				DEFAULT_LOW_BATTERY_NOTIFICATION_FREQUENCY	= 86400;
	public static final boolean			DEFAULT_ALLOW_EDIT_LOST_CONNECTION_TIMEOUT	= false;
	public static final int				DEFAULT_LOST_CONNECTION_TIMEOUT				= 10;
	public static final boolean			DEFAULT_ALLOW_EDIT_LOST_CONNECTION_NOTIFICATION	= false;
	public static final boolean			DEFAULT_LOST_CONNECTION_NOTIFICATION		= true;
	public static final int				DEFAULT_LOST_CONNECTION_NOTIFICATION_FREQUENCY	= 600;
	public static final boolean			DEFAULT_ALLOW_EDIT_SCHEDULE_NOTIFICATIONS	= false;
	public static final boolean			DEFAULT_TAG_ON_OUTSIDE_SCHEDULE_NOTIFICATION	= true;
	public static final boolean			DEFAULT_TAG_OFF_INSIDE_SCHEDULE_NOTIFICATION	= true;
	public static final boolean			DEFAULT_TAG_ON_NOT_AMBER_SCHEDULE_NOTIFICATION	= true;
	public static final boolean			DEFAULT_TAG_OFF_AMBER_SCHEDULE_NOTIFICATION		= true;
	public static final boolean			DEFAULT_ALLOW_EDIT_PAUSE_NOTIFICATION_TIMES	= false;
	/**
	 * Five entries built from multiples of 60: 600, 3600, 28800, 57600 and 403200.
	 * getPauseNotificationTimes hands out this same Vector instance when no list has been set.
	 */
	public static final Vector<Integer>	DEFAULT_PAUSE_NOTIFICATION_TIMES			= new Vector<Integer>(Arrays.asList(new Integer[] { 10 * 60, 1 * 60 * 60, 8 * 60 * 60, 16 * 60 * 60,
		112 * 60 * 60 }));
	public static final boolean			DEFAULT_ALLOW_EDIT_SCHEDULE					= false;
	public static final TreeMap<Integer, TreeMap<Integer, int[]>>	DEFAULT_SCHEDULE= null;	// day of week (1-7), timing starts tree (start in minutes), data (start time in minutes, end time in minutes)

	/**
	 * Primitive fields hold their value directly and have no unset state. The wrapper fields below
	 * use null for unset, and their getters replace null with the DEFAULT_ constant.
	 */
	private boolean				bluetoothEnabled = DEFAULT_BLUETOOTH_ENABLED;
	private String				pairedTagType;
	private String				pairedTagAddress;
	private String				pairedTagName;
	private long				lastTagConnectionTime;
	private boolean				charging;
	/**
	 * Starts at DEFAULT_BATTERY_LEVEL, -1, while the other primitives start at Java's zero or
	 * false defaults.
	 */
	private int					batteryLevel = DEFAULT_BATTERY_LEVEL;
	private long				batteryLevelTimestamp;
	private Integer				scheduleNotificationFrequency;
	private Boolean				allowEditLowBatteryLevel;
	private Integer				lowBatteryLevel;
	private Boolean				allowEditLowBatteryNotification;
	private Boolean				lowBatteryNotification;
	private Integer				lowBatteryNotificationFrequency;
	private Boolean				allowEditLostConnectionTimeout;
	private Integer				lostConnectionTimeout;
	private Boolean				allowEditLostConnectionNotification;
	private Boolean				lostConnectionNotification;
	private Integer				lostConnectionNotificationFrequency;
	private Boolean				allowEditScheduleNotifications;
	private Boolean				tagOnOutsideScheduleNotification;
	private Boolean				tagOffInsideScheduleNotification;
	private Boolean				tagOnNotAmberScheduleNotification;
	private Boolean				tagOffAmberScheduleNotification;
	private Boolean				allowEditPauseNotificationTimes;
	private Vector<Integer>		pauseNotificationTimes;
	private Boolean				allowEditSchedule;
	/**
	 * Null until setSchedule or decodeSchedule stores a map. decodeSchedule only builds two-entry
	 * arrays with start before end, but a map passed to setSchedule is stored as given.
	 */
	private TreeMap<Integer, TreeMap<Integer, int[]>> schedule;

	/**
	 * Storage handling comes from SettingHandler. The constructor only passes the store and path
	 * on, leaving every wrapper field null, so the getters return defaults.
	 */
	public BluetoothTagInfo(IPersistentStore persistence, String path) {
		super(persistence, path);

		return;
	}

	public boolean isBluetoothEnabled() {
		return bluetoothEnabled;
	}

	public void setBluetoothEnabled(boolean value) {
		bluetoothEnabled = value;

		return;
	}

	public String getPairedTagType() {
		return pairedTagType == null ? DEFAULT_PAIRED_TAG_TYPE : pairedTagType;
	}

	public void setPairedTagType(String value) {
		pairedTagType = value;

		return;
	}

	public String getPairedTagAddress() {
		return pairedTagAddress == null ? DEFAULT_PAIRED_TAG_ADDRESS : pairedTagAddress;
	}

	public void setPairedTagAddress(String value) {
		pairedTagAddress = value;

		return;
	}

	public String getPairedTagName() {
		// An unset name reads as the empty string, never null.
		return pairedTagName == null ? DEFAULT_PAIRED_TAG_NAME : pairedTagName;
	}

	public void setPairedTagName(String value) {
		// Trims surrounding whitespace before storing. Null is stored as is and later reads back
		// as the empty string.
		pairedTagName = value==null ? value : value.trim();

		return;
	}

	public long getLastTagConnectionTime() {
		return lastTagConnectionTime;
	}

	public void setLastTagConnectionTime(long value) {
		lastTagConnectionTime = value;

		return;
	}

	public boolean isCharging() {
		return charging;
	}

	public void setCharging(boolean value) {
		charging = value;

		return;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(int value) {
		batteryLevel = value;

		return;
	}

	public long getBatteryLevelTimestamp() {
		return batteryLevelTimestamp;
	}

	public void setBatteryLevelTimestamp(long value) {
		batteryLevelTimestamp = value;

		return;
	}

	public Integer getScheduleNotificationFrequency() {
		// Unboxing and reboxing means the result is never null: an unset field yields 3600. The
		// other wrapper getters below follow the same pattern with their own default.
		return scheduleNotificationFrequency != null ? scheduleNotificationFrequency.intValue() : DEFAULT_SCHEDULE_NOTIFICATION_FREQUENCY;
	}

	public void setScheduleNotificationFrequency(Integer value) {
		scheduleNotificationFrequency = value;

		return;
	}

	public Boolean getAllowEditLowBatteryLevel() {
		return allowEditLowBatteryLevel!=null ? allowEditLowBatteryLevel.booleanValue() : DEFAULT_ALLOW_EDIT_LOW_BATTERY_LEVEL;
	}

	public void setAllowEditLowBatteryLevel(Boolean value) {
		allowEditLowBatteryLevel = value;

		return;
	}

	public Integer getLowBatteryLevel() {
		return lowBatteryLevel!=null ? lowBatteryLevel.intValue() : DEFAULT_LOW_BATTERY_LEVEL;
	}

	public void setLowBatteryLevel(Integer value) {
		lowBatteryLevel = value;

		return;
	}

	public Boolean getAllowEditLowBatteryNotification() {
		return allowEditLowBatteryNotification!=null ? allowEditLowBatteryNotification.booleanValue() : DEFAULT_ALLOW_EDIT_LOW_BATTERY_NOTIFICATION;
	}

	public void setAllowEditLowBatteryNotification(Boolean value) {
		allowEditLowBatteryNotification = value;

		return;
	}

	public Boolean getLowBatteryNotification() {
		return lowBatteryNotification!=null ? lowBatteryNotification.booleanValue() : DEFAULT_LOW_BATTERY_NOTIFICATION;
	}

	public void setLowBatteryNotification(Boolean value) {
		lowBatteryNotification = value;

		return;
	}

	public Integer getLowBatteryNotificationFrequency() {
		return lowBatteryNotificationFrequency!=null ? lowBatteryNotificationFrequency.intValue() : DEFAULT_LOW_BATTERY_NOTIFICATION_FREQUENCY;
	}

	public void setLowBatteryNotificationFrequency(Integer value) {
		lowBatteryNotificationFrequency = value;

		return;
	}

	public Boolean getAllowEditLostConnectionTimeout() {
		return allowEditLostConnectionTimeout!=null ? allowEditLostConnectionTimeout.booleanValue() : DEFAULT_ALLOW_EDIT_LOST_CONNECTION_TIMEOUT;
	}

	public void setAllowEditLostConnectionTimeout(Boolean value) {
		allowEditLostConnectionTimeout = value;

		return;
	}

	public Integer getLostConnectionTimeout() {
		return lostConnectionTimeout!=null ? lostConnectionTimeout.intValue() : DEFAULT_LOST_CONNECTION_TIMEOUT;
	}

	public void setLostConnectionTimeout(Integer value) {
		lostConnectionTimeout = value;

		return;
	}

	public Boolean getAllowEditLostConnectionNotification() {
		return allowEditLostConnectionNotification!=null ? allowEditLostConnectionNotification.booleanValue() : DEFAULT_ALLOW_EDIT_LOST_CONNECTION_NOTIFICATION;
	}

	public void setAllowEditLostConnectionNotification(Boolean value) {
		allowEditLostConnectionNotification = value;

		return;
	}

	public Boolean getLostConnectionNotification() {
		return lostConnectionNotification!=null ? lostConnectionNotification.booleanValue() : DEFAULT_LOST_CONNECTION_NOTIFICATION;
	}

	public void setLostConnectionNotification(Boolean value) {
		lostConnectionNotification = value;

		return;
	}

	public Integer getLostConnectionNotificationFrequency() {
		return lostConnectionNotificationFrequency!=null ? lostConnectionNotificationFrequency.intValue() : DEFAULT_LOST_CONNECTION_NOTIFICATION_FREQUENCY;
	}

	public void setLostConnectionNotificationFrequency(Integer value) {
		lostConnectionNotificationFrequency = value;

		return;
	}

	public Boolean getAllowEditScheduleNotifications() {
		return allowEditScheduleNotifications!=null ? allowEditScheduleNotifications.booleanValue() : DEFAULT_ALLOW_EDIT_SCHEDULE_NOTIFICATIONS;
	}

	public void setAllowEditScheduleNotifications(Boolean value) {
		allowEditScheduleNotifications = value;

		return;
	}

	public Boolean getTagOnOutsideScheduleNotification() {
		return tagOnOutsideScheduleNotification!=null ? tagOnOutsideScheduleNotification.booleanValue() : DEFAULT_TAG_ON_OUTSIDE_SCHEDULE_NOTIFICATION;
	}

	public void setTagOnOutsideScheduleNotification(Boolean value) {
		tagOnOutsideScheduleNotification = value;

		return;
	}

	public Boolean getTagOffInsideScheduleNotification() {
		return tagOffInsideScheduleNotification!=null ? tagOffInsideScheduleNotification.booleanValue() : DEFAULT_TAG_OFF_INSIDE_SCHEDULE_NOTIFICATION;
	}

	public void setTagOffInsideScheduleNotification(Boolean value) {
		tagOffInsideScheduleNotification = value;

		return;
	}

	public Boolean getTagOnNotAmberScheduleNotification() {
		return tagOnNotAmberScheduleNotification!=null ? tagOnNotAmberScheduleNotification.booleanValue() : DEFAULT_TAG_ON_NOT_AMBER_SCHEDULE_NOTIFICATION;
	}

	public void setTagOnNotAmberScheduleNotification(Boolean value) {
		tagOnNotAmberScheduleNotification = value;

		return;
	}

	public Boolean getTagOffAmberScheduleNotification() {
		return tagOffAmberScheduleNotification!=null ? tagOffAmberScheduleNotification.booleanValue() : DEFAULT_TAG_OFF_AMBER_SCHEDULE_NOTIFICATION;
	}

	public void setTagOffAmberScheduleNotification(Boolean value) {
		tagOffAmberScheduleNotification = value;

		return;
	}
	
	public Boolean getAllowEditPauseNotificationTimes() {
		return allowEditPauseNotificationTimes!=null ? allowEditPauseNotificationTimes.booleanValue() : DEFAULT_ALLOW_EDIT_PAUSE_NOTIFICATION_TIMES;
	}

	public void setAllowEditPauseNotificationTimes(Boolean value) {
		allowEditPauseNotificationTimes = value;

		return;
	}

	public Vector<Integer> getPauseNotificationTimes() {
		// With no list set this returns the shared DEFAULT_PAUSE_NOTIFICATION_TIMES instance
		// itself.
		return pauseNotificationTimes==null ? DEFAULT_PAUSE_NOTIFICATION_TIMES : pauseNotificationTimes;
	}

	/**
	 * Joins the stored times with commas, e.g. [600, 3600] gives "600,3600". When no list is set
	 * it returns an empty string rather than the default list that getPauseNotificationTimes
	 * reports.
	 */
	public String getPauseNotificationTimesToString() {
		StringBuffer buffer = new StringBuffer();

		if (pauseNotificationTimes != null) {
			for (int time : pauseNotificationTimes) {
				if (buffer.length() > 0) {
					buffer.append(',');
				}

				buffer.append(time);
			}
		}

		return buffer.toString();
	}

	/**
	 * Produces exactly the same text as getPauseNotificationTimesToString, in the form
	 * decodePauseNotificationTimes reads back.
	 */
	public String pauseNotificationTimesToString() {
		StringBuffer buffer = new StringBuffer();

		if (pauseNotificationTimes != null) {
			for (int time : pauseNotificationTimes) {
				if (buffer.length() > 0) {
					buffer.append(',');
				}

				buffer.append(time);
			}
		}

		return buffer.toString();
	}

	public void setPauseNotificationTimes(Vector<Integer> value) {
		pauseNotificationTimes = value;

		return;
	}

	/**
	 * Parses a comma-separated list into a new Vector and replaces the stored list only when every
	 * entry passes, so a failure leaves the previous list in place. Entries are not trimmed, so
	 * "600, 3600" fails on the space. An empty string also fails, because splitting it yields one
	 * empty entry.
	 */
	public void decodePauseNotificationTimes(String data) throws Exception {
		String[]		strings;
		int				temp;
		Vector<Integer>	times;

		if (data == null) {
			throw new Exception("Invalid snooze times");
		}

		strings = data.split(",");
		times = new Vector<Integer>();
		for (String string : strings) {
			try {
				temp = Integer.parseInt(string);
				// Zero, negatives and repeats are rejected; e.g. "600,600" fails on the second
				// entry.
				if ((temp <= 0) || times.contains(temp)) {
					throw new Exception("Invalid snooze times");
				}

				times.add(temp);
			} catch (Exception e) {
				throw new Exception("Invalid snooze times");
			}
		}

		setPauseNotificationTimes(times);

		return;
	}

	public Boolean getAllowEditSchedule() {
		return allowEditSchedule!=null ? allowEditSchedule.booleanValue() : DEFAULT_ALLOW_EDIT_SCHEDULE;
	}

	public void setAllowEditSchedule(Boolean value) {
		allowEditSchedule = value;

		return;
	}

	public TreeMap<Integer, TreeMap<Integer, int[]>> getSchedule() {
		// Returns null when no schedule is set, since DEFAULT_SCHEDULE is null.
		return schedule==null ? DEFAULT_SCHEDULE : schedule;
	}

	/**
	 * Builds the schedule text only to run its overlap check. It throws if any day has an interval
	 * starting before the previous one ends, and succeeds on a null schedule.
	 */
	public void validateSchedule() throws Exception {
		scheduleToString(true);

		return;
	}

	public String getScheduleToString() {
		return scheduleToString();
	}

	/**
	 * Any exception is swallowed and turned into an empty string. With useExceptions false the
	 * overlap check is skipped, so text is produced even for overlapping intervals.
	 */
	public String scheduleToString() {
		try {
			return scheduleToString(false);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Emits one line per run of consecutive days sharing identical intervals, with day names
	 * formatted in the default locale. For example, Monday to Friday with 540-1020 and Saturday
	 * with 600-720 give a Mon-Fri line and a Sat line. Keys are visited in ascending order.
	 */
	private String scheduleToString(boolean useExceptions) throws Exception {
		int								lastEnd;
		int								startTime;
		int								endTime;
		int								nextDay;
		int								matchingDay;
		StringBuffer					temp;
		StringBuffer					content;
		Set<Integer>					keys;
		SimpleDateFormat				dateFormat;
		Vector<Integer>					matchingDays;
		Calendar						calendar;
		TreeMap<Integer, int[]>			daySchedule;

		content = new StringBuffer();
		// getSchedule is non-null only when the schedule field is set, so the direct uses of
		// schedule below see a map.
		if (getSchedule() != null) {
			calendar = Calendar.getInstance();
			dateFormat = new SimpleDateFormat("EEE");
			matchingDays = new Vector<Integer>();

			keys = schedule.keySet();
			for (int workDay : keys) {
				// Days already printed as part of an earlier run are skipped, so they are not
				// printed again.
				if (matchingDays.contains(workDay)) {
					continue;
				} else if (!schedule.containsKey(workDay)) {
					continue;
				}

				// step back over the preceding days that share this day's timings
				startTime = workDay;
				// Walking below day 1 wraps to 7, so Sunday (1) can extend back to Saturday (7).
				// The loop ends at the first day that is missing or differs. If all seven days are
				// equal, the first key is 1 and the walk goes a full week around, then stops once
				// nextDay reaches 0, which is never a key, leaving startTime at 1.
				for (matchingDay = workDay - 1; matchingDay != workDay; matchingDay--) {
					if (matchingDay < 1) {
						nextDay = matchingDay + 7;
					} else {
						nextDay = matchingDay;
					}

					if ((schedule.containsKey(nextDay) == false) || (!isScheduleTimingMatch(workDay, nextDay))) {
						break;
					}

					startTime = nextDay;
				}

				endTime = workDay;
				// Walks forward at most seven days from the run's first day, wrapping past 7 to 1,
				// and records each matching day so later keys in the run are skipped. Example: if
				// Saturday and Sunday are equal and Monday differs, visiting day 1 gives startTime
				// 7. Then 7 and 1 match and 2 stops the walk, so endTime is 1 and the line reads
				// Sat-Sun.
				for (matchingDay = startTime; matchingDay < startTime + 7; matchingDay++) {
					if (matchingDay > 7) {
						nextDay = matchingDay - 7;
					} else {
						nextDay = matchingDay;
					}

					if (!isScheduleTimingMatch(workDay, nextDay)) {
						break;
					}

					matchingDays.add(nextDay);
					endTime = nextDay;
				}

				temp = new StringBuffer();

				// Setting DAY_OF_WEEK moves the calendar to that weekday so "EEE" formats its
				// short name. A single-day run prints one name without a dash.
				calendar.set(Calendar.DAY_OF_WEEK, startTime);
				temp.append(dateFormat.format(calendar.getTime()));

				if (endTime != startTime) {
					calendar.set(Calendar.DAY_OF_WEEK, endTime);
					temp.append("-");
					temp.append(dateFormat.format(calendar.getTime()));
				}
				temp.append(":");

				// Pads the label to at least 8 characters so the intervals line up across lines.
				// With three-letter names, a range label like Mon-Fri: is exactly 8.
				while (temp.toString().length() < 8) {
					temp.append(" ");
				}

				// The run's intervals are read from its first day. Every other day in the run was
				// matched against workDay and so holds the same intervals.
				daySchedule = schedule.get(startTime);
				lastEnd = -1;
				for (int dayTime : daySchedule.keySet()) {
					int[] data = daySchedule.get(dayTime);

					// Inner keys are start minutes in ascending order, so comparing each start
					// with the previous end finds overlaps. Touching intervals such as 540-720
					// then 720-800 pass, while 540-720 then 660-780 throw.
					if (useExceptions && lastEnd != -1 && data[0] < lastEnd) {
						throw new Exception("Timing overlap found");
					}

					temp.append(' ');
					temp.append(GeneralUtils.getTime(data[0]));
					temp.append('-');
					temp.append(GeneralUtils.getTime(data[1]));

					lastEnd = data[1];
				}

				content.append(temp);
				content.append('\n');
			}
		}

		// Trimming drops the final newline. An absent or empty schedule gives an empty string.
		return content.toString().trim();
	}

	/**
	 * Two days match only if both are present, hold the same number of intervals, and agree
	 * pairwise in start order on both ends, with every array having exactly two entries. A day
	 * compared with itself matches when its arrays have length two.
	 */
	private boolean isScheduleTimingMatch(int firstDay, int secondDay) {
		int[]				firstTiming;
		int[]				secondTiming;
		Vector<int[]>		firstTimings;
		Vector<int[]>		secondTimings;

		if (schedule.containsKey(firstDay) && schedule.containsKey(secondDay)) {
			firstTimings = new Vector<int[]>(schedule.get(firstDay).values());
			secondTimings = new Vector<int[]>(schedule.get(secondDay).values());

			if (firstTimings.size() != secondTimings.size()) {
				return false;
			}

			for (int index = 0; index < firstTimings.size(); index++) {
				firstTiming = firstTimings.get(index);
				secondTiming = secondTimings.get(index);

				if ((firstTiming.length != 2) || (secondTiming.length != 2) || (firstTiming[0] != secondTiming[0]) || (firstTiming[1] != secondTiming[1])) {
					return false;
				}
			}

			return true;
		} else {
			return false;
		}
	}

	public void setSchedule(TreeMap<Integer, TreeMap<Integer, int[]>> value) {
		schedule = value;

		return;
	}

	/**
	 * Reads lines of the form label: intervals, such as "Mon-Fri: 09:00-17:00 18:00-19:00", into a
	 * fresh map and replaces the schedule only if every line parses. Null input returns without
	 * changing anything, blank lines are skipped, and input of only blank lines stores an empty
	 * map. Overlaps are not checked here; validateSchedule does that.
	 */
	public void decodeSchedule(String data) throws Exception {
		String					index;
		String[]				details;
		TreeMap<Integer, TreeMap<Integer, int[]>>	newSchedule;
		Vector<int[]>			scheduleTimes;
		Vector<Integer>			scheduleDays;

		if (data == null) {
			return;
		}

		newSchedule = new TreeMap<Integer, TreeMap<Integer, int[]>>();
		details = data.split("\n");
		for (String detail : details) {
			detail = detail.trim();
			if (detail.length() <= 0) {
				continue;
			}

			// Splits at the first colon, which ends the day label; the colons inside the times
			// come after it.
			index = detail.indexOf(":") == -1 ? null : detail.substring(0, detail.indexOf(":"));
			if (index == null) {
				throw new Exception("Invalid schedule format");
			}
			// Intervals are parsed once, and the same int[] objects are put under every day of the
			// label.
			scheduleTimes = getScheduleTimes(detail.substring(detail.indexOf(":") + 1));
			scheduleDays = getScheduleDays(index);
			for (int scheduleDay : scheduleDays) {
				if (!newSchedule.containsKey(scheduleDay)) {
					newSchedule.put(scheduleDay, new TreeMap<Integer, int[]>());
				}

				for (int[] scheduleTime : scheduleTimes) {
					// Keyed by start minute, so a later interval with the same start on the same
					// day replaces the earlier one. Lines naming the same day with different
					// starts merge.
					newSchedule.get(scheduleDay).put(scheduleTime[0], scheduleTime);
				}
			}
		}

		setSchedule(newSchedule);

		return;
	}

	/**
	 * Accepts one day name or a dash-separated range; more than one dash throws. A range whose end
	 * comes before its start wraps past Saturday, e.g. Fri-Mon is 6 to 9, stored as 6, 7, 1, 2.
	 * Mon-Mon gives just Monday.
	 */
	private Vector<Integer> getScheduleDays(String value) throws Exception {
		Vector<Integer>		indexes;
		String[]			parts;
		int					start;
		int					end;

		if (value == null) {
			return new Vector<Integer>();
		}
		indexes = new Vector<Integer>();
		value = value.trim();
		parts = value.split("-");
		if (parts.length == 1) {
			start = getDayOfWeek(parts[0]);
			if (start == -1) {
				throw new Exception("Invalid schedule format");
			}
			indexes.add(start);
		} else if (parts.length == 2) {
			start = getDayOfWeek(parts[0]);
			end = getDayOfWeek(parts[1]);
			if ((start == -1) || (end == -1)) {
				throw new Exception("Invalid schedule format");
			} else if (end < start) {
				end += 7;
			}

			for (int index = start; index <= end; index++) {
				indexes.add(index <= 7 ? index : index - 7);
			}
		} else {
			throw new Exception("Invalid schedule format");
		}

		return indexes;
	}

	/**
	 * Parses a day name in the default locale and returns Calendar.DAY_OF_WEEK, 1 for Sunday to 7
	 * for Saturday, or -1 if parsing fails. scheduleToString formats names in the same default
	 * locale, which lets its output parse back.
	 */
	private static int getDayOfWeek(String value) {
		int index;

		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("E", Locale.getDefault());
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dateFormat.parse(value));
			index = calendar.get(Calendar.DAY_OF_WEEK);
		} catch (Exception e) {
			index = -1;
		}

		return index;
	}

	/**
	 * Splits on single spaces into start-end tokens and converts each to {start, end} minutes. An
	 * end at or before the start, e.g. "22:00-02:00", is rejected, so an interval cannot cross
	 * midnight. An empty string fails because it splits into one token with no dash, and doubled
	 * spaces fail the same way.
	 */
	private Vector<int[]> getScheduleTimes(String value) throws Exception {
		String[]			subValues;
		String[]			subValues2;
		int[]				temp;
		int					start;
		int					end;
		Vector<int[]>		times;

		if (value == null) {
			throw new Exception("Invalid schedule format");
		}

		times = new Vector<int[]>();
		subValues = value.trim().split(" ");
		if ((subValues == null) || (subValues.length == 0)) {
			throw new Exception("Invalid schedule format");
		}

		for (String time : subValues) {
			subValues2 = time.trim().split("-");
			if (subValues2.length != 2) {
				throw new Exception("Invalid schedule format");
			}

			start = getTime(subValues2[0]);
			end = getTime(subValues2[1]);

			if ((start == -1) || (end == -1) || (start >= end)) {
				throw new Exception("Invalid schedule format");
			}

			temp = new int[2];
			temp[0] = start;
			temp[1] = end;
			times.add(temp);
		}

		return times;
	}

	/**
	 * Converts H:M to minutes since midnight, e.g. "9:05" gives 545 and "23:59" gives 1439. Hours
	 * outside 0-23, minutes outside 0-59, non-numbers or a missing minute part return -1. Parts
	 * after a second colon are ignored.
	 */
	private int getTime(String value) {
		String[] valueParts;
		int servingHour;
		int servingMinute;

		valueParts = value.trim().split(":");

		try {
			servingHour = Integer.parseInt(valueParts[0]);
			servingMinute = Integer.parseInt(valueParts[1]);

			if ((servingHour >= 0) && (servingHour <= 23) && (servingMinute >= 0) && (servingMinute <= 59)) {
				return (servingHour * 60) + servingMinute;
			} else {
				return -1;
			}
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * XML decoding of these settings is left entirely to BluetoothTagCoding, which receives this
	 * whole object.
	 */
	@Override
	protected void decodeInfo(KXmlParser parser) throws Exception {
		BluetoothTagCoding.decodeSettings(parser, this);

		return;
	}

	/**
	 * XML encoding likewise passes this whole object to BluetoothTagCoding.
	 */
	@Override
	protected void encodeInfo(KXmlSerializer serializer) throws Exception {
		BluetoothTagCoding.encodeSettings(serializer, this);

		return;
	}
}
