package org.zaldetia.alertclient.android.misc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import org.zaldetia.alertclient.android.logger.Logger;

/**
 * Platform-neutral helpers. Time and phone number formatting are handed on to the IDeviceUtils
 * given to initialise (an AndroidUtils if initialise was never called).
 */
public final class GeneralUtils
{
	private static volatile IDeviceUtils deviceUtils;

	/** Package name of the app that installed this one; null until setInstaller, or if unknown. */
	private static String installer;

	private static final char[] RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
	private static final Random random = new Random();

	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	private static final double KNOTS_PER_METRE_PER_SECOND	= 1.943844;
	private static final double MPH_PER_KNOT				= 1.150779;
	private static final double KMPH_PER_MPH				= 1.609344;

	private GeneralUtils()
	{
	}

	public static void initialise(IDeviceUtils utils)
	{
		deviceUtils = utils;
	}

	private static IDeviceUtils getDeviceUtils()
	{
		// Read once into a local so the check and the return use the same value even if initialise
		// runs meanwhile.
		IDeviceUtils utils = deviceUtils;
		if (utils == null)
		{
			// Created on first use, so formatting works even when initialise was never called.
			utils = new AndroidUtils();
			deviceUtils = utils;
		}
		return utils;
	}

	//////////////// Installer

	/**
	 * Reads and keeps the installer package name, e.g. "com.android.vending". Sideloaded apps have
	 * none, which leaves null.
	 */
	public static void setInstaller(Context context)
	{
		String name = null;
		try
		{
			PackageManager pm = context.getPackageManager();
			String packageName = context.getPackageName();
			// API 30 added getInstallSourceInfo; older releases have only getInstallerPackageName.
			if (Build.VERSION.SDK_INT >= 30)
			{
				name = pm.getInstallSourceInfo(packageName).getInstallingPackageName();
			}
			else
			{
				name = pm.getInstallerPackageName(packageName);
			}
		}
		catch (Exception ex)
		{
			Logger.error("Could not read installer package", ex);
		}
		// Also set to null when the lookup throws, so a failed read never leaves an earlier value.
		installer = name;
	}

	public static String getInstaller()
	{
		return installer;
	}

	//////////////// Time

	/**
	 * Whole seconds since startMs (a System.currentTimeMillis value).
	 */
	public static long getSecondsElapsed(long startMs)
	{
		return getMillisecondsElapsed(startMs) / 1000L;
	}

	public static long getMillisecondsElapsed(long startMs)
	{
		// Wall-clock based, so a change to the device clock shifts the result and can make it
		// negative.
		return System.currentTimeMillis() - startMs;
	}

	/**
	 * Sleeps for ms milliseconds. An interrupt ends the sleep early and is not passed on.
	 */
	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException ex)
		{
		}
	}

	/** Local time as "HH:mm:ss". */
	public static String getTime(long ms)
	{
		return getDeviceUtils().getTime(ms);
	}

	/** Local time in the given format; the device utils handle "HH:mm". */
	public static String getTime(long ms, String format)
	{
		return getDeviceUtils().getTime(ms, format);
	}

	/**
	 * Splits a count into value/60 and value%60, each at least two digits: minutes since midnight
	 * give "HH:MM" (e.g. 545 gives "09:05"), seconds give "MM:SS".
	 */
	public static String getTime(int value)
	{
		// Both halves use integer division: 545 / 60 = 9 and 545 % 60 = 5.
		return String.format("%02d:%02d", value / 60, value % 60);
	}

	/** Local date and time as "dd/MM/yyyy HH:mm:ss", with the zone name when showZone is set. */
	public static String getDateTime(long ms, boolean showZone)
	{
		return getDeviceUtils().getDateTime(ms, showZone);
	}

	/**
	 * A duration in seconds as "HH:MM:SS", or "HH:MM" without the seconds (which are dropped, not
	 * rounded). For example 3725 gives "01:02:05" or "01:02".
	 */
	public static String getHHMMSS(int secs, boolean showSecs)
	{
		int hours = secs / 3600;
		int mins = (secs % 3600) / 60;

		if (showSecs)
		{
			return String.format("%02d:%02d:%02d", hours, mins, secs % 60);
		}
		return String.format("%02d:%02d", hours, mins);
	}

	/**
	 * A duration in seconds as "H:MM", e.g. 7260 gives "2:01".
	 */
	public static String getHoursMins(int secs)
	{
		return String.format("%d:%02d", secs / 3600, (secs % 3600) / 60);
	}

	/**
	 * True if the time falls on the current local calendar day.
	 */
	public static boolean isTimestampToday(long ms)
	{
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(ms);

		// Compares year and day of year in the default time zone, so 23:59 and 00:01 count as
		// different days.
		return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
	}

	//////////////// Numbers

	/**
	 * Rounds half-up (away from zero) to dp decimal places, e.g. round(2.25, 1) is 2.3 and
	 * round(-2.25, 1) is -2.3. NaN and infinities are returned as they are.
	 */
	public static double round(double value, int dp)
	{
		if (Double.isNaN(value) || Double.isInfinite(value))
		{
			return value;
		}
		// BigDecimal.valueOf goes through the double's shortest decimal form, so 2.675 rounds to
		// 2.68 rather than to 2.67 as its binary value would.
		return BigDecimal.valueOf(value).setScale(dp, RoundingMode.HALF_UP).doubleValue();
	}

	public static double getSpeedKnotsFromMetresPerSecond(double metresPerSecond)
	{
		// For example 10 m/s gives 19.43844 knots, which is about 22.37 mph or 36.0 km/h.
		return metresPerSecond * KNOTS_PER_METRE_PER_SECOND;
	}

	public static double getSpeedMilesPerHourFromKnots(double knots)
	{
		return knots * MPH_PER_KNOT;
	}

	public static double getSpeedKMPHFromMilesPerHour(double mph)
	{
		return mph * KMPH_PER_MPH;
	}

	//////////////// Strings

	/**
	 * Replaces every occurrence of find, taken literally (not a regular expression).
	 */
	public static String replaceAll(String s, String find, String replacement)
	{
		if (s == null || find == null || find.length() == 0)
		{
			return s;
		}
		// A null replacement deletes every match.
		return s.replace(find, replacement == null ? "" : replacement);
	}

	/**
	 * Splits on a literal delimiter and keeps empty parts, including trailing ones: "a,,b," gives
	 * {"a", "", "b", ""}. A null string gives an empty array.
	 */
	public static String[] split(String s, String delim)
	{
		if (s == null)
		{
			return new String[0];
		}
		if (delim == null || delim.length() == 0)
		{
			return new String[] { s };
		}

		Vector<String> parts = new Vector<String>();
		int start = 0;
		int index;
		while ((index = s.indexOf(delim, start)) != -1)
		{
			parts.addElement(s.substring(start, index));
			// The search restarts past the whole delimiter, so matches never overlap: "aaa" split
			// on "aa" gives {"", "a"}.
			start = index + delim.length();
		}
		parts.addElement(s.substring(start));

		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * n random upper-case letters and digits; "" for n of 0 or less.
	 */
	public static String getRandomString(int n)
	{
		if (n <= 0)
		{
			return "";
		}

		StringBuffer buffer = new StringBuffer(n);
		// The lock is held for the whole string, so concurrent callers never interleave draws
		// within one string.
		synchronized (random)
		{
			for (int i = 0; i < n; i++)
			{
				buffer.append(RANDOM_CHARS[random.nextInt(RANDOM_CHARS.length)]);
			}
		}
		return buffer.toString();
	}

	/** "tel:+" and the digits of the number, or null if it has none. */
	public static String formatPhoneNo(String phoneNo)
	{
		return getDeviceUtils().formatPhoneNo(phoneNo);
	}

	//////////////// CSV

	/**
	 * The comma-separated parts of a CSV value, "" giving none. Throws on null, which the callers
	 * catch to fall back to their defaults.
	 */
	private static String[] splitCsv(String csv)
	{
		if (csv == null)
		{
			throw new IllegalArgumentException("CSV value is null");
		}
		// Checks the trimmed text, so a value of only spaces also gives no parts.
		if (csv.trim().length() == 0)
		{
			return new String[0];
		}
		return split(csv, ",");
	}

	/**
	 * "1, 2,3" gives {1, 2, 3} and "" gives an empty array. Throws NumberFormatException on a part
	 * that is not an integer, and IllegalArgumentException on null.
	 */
	public static int[] csvToIntArray(String csv)
	{
		String[] parts = splitCsv(csv);
		int[] result = new int[parts.length];

		for (int i = 0; i < parts.length; i++)
		{
			// Each part is trimmed first, so " 2" parses, but an empty part such as the middle of
			// "1,,2" throws.
			result[i] = Integer.parseInt(parts[i].trim());
		}
		return result;
	}

	/**
	 * Rows split on "\n", each giving its first cols integers; blank rows are skipped. For example
	 * "20,181,602\n180,601,901" with 3 columns gives {{20,181,602},{180,601,901}}. A row with
	 * fewer than cols values, or a part that is not an integer, throws.
	 */
	public static int[][] csvToIntArray(String csv, int cols)
	{
		if (csv == null)
		{
			throw new IllegalArgumentException("CSV value is null");
		}

		Vector<int[]> rows = new Vector<int[]>();
		String[] lines = split(csv, "\n");

		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i].trim().length() == 0)
			{
				continue;
			}

			String[] parts = split(lines[i], ",");
			int[] row = new int[cols];
			// Parts past cols are ignored; a row with fewer than cols parts throws
			// ArrayIndexOutOfBoundsException.
			for (int j = 0; j < cols; j++)
			{
				row[j] = Integer.parseInt(parts[j].trim());
			}
			rows.addElement(row);
		}

		int[][] result = new int[rows.size()][];
		rows.copyInto(result);
		return result;
	}

	/**
	 * "a,b" gives {"a", "b"}; parts are kept as they are (not trimmed). "" gives an empty array and
	 * null throws.
	 */
	public static String[] csvToStringArray(String csv)
	{
		return splitCsv(csv);
	}

	/**
	 * Parses the first out.length values into out, in place. Values past that are ignored. Throws
	 * on null, on a part that is not a number or when there are too few values; the entries
	 * already written stay in out.
	 */
	public static void csvToDoubleArray(String csv, double[] out)
	{
		String[] parts = splitCsv(csv);

		// Driven by out.length, so too few parts throws ArrayIndexOutOfBoundsException partway
		// through.
		for (int i = 0; i < out.length; i++)
		{
			out[i] = Double.parseDouble(parts[i].trim());
		}
	}

	/** {1, 2, 3} gives "1,2,3"; null gives "". */
	public static String intArrayToCsv(int[] values)
	{
		return join(values, ',');
	}

	/** Rows joined by "\n", e.g. "20,181,602\n180,601,901"; null gives "". */
	public static String intArrayToCsv(int[][] values)
	{
		return join(values, '\n');
	}

	/** {5.0, 20.5} gives "5.0,20.5"; null gives "". */
	public static String doubleArrayToCsv(double[] values)
	{
		return join(values, ',');
	}

	/** {true, false} gives "true,false"; null gives "". */
	public static String boolArrayToCsv(boolean[] values)
	{
		return join(values, ',');
	}

	/** {"a", "b"} gives "a,b", a null entry giving ""; null gives "". */
	public static String stringArrayToCsv(String[] values)
	{
		return join(values, ',');
	}

	/**
	 * The entries of an array of any element type, separated; a row of an int[][] is itself
	 * comma-separated.
	 */
	private static String join(Object array, char separator)
	{
		StringBuffer buffer = new StringBuffer();

		// A null array gives "" because the loop never runs.
		for (int i = 0; array != null && i < Array.getLength(array); i++)
		{
			if (i > 0)
			{
				buffer.append(separator);
			}
			Object value = Array.get(array, i);
			// A row of an int[][] is joined with commas, so {{1,2},{3}} with '\n' gives "1,2\n3".
			buffer.append(value instanceof int[] ? intArrayToCsv((int[]) value) : value == null ? "" : value);
		}
		return buffer.toString();
	}

	//////////////// Hex

	/** Two upper-case hex digits per byte, e.g. {0x1F, (byte)0xA0} gives "1FA0"; null gives null. */
	public static String convertByteArrayToHexString(byte[] bytes)
	{
		if (bytes == null)
		{
			return null;
		}

		StringBuffer buffer = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++)
		{
			// The mask undoes sign extension: (byte)0xA0 >> 4 is -6, and & 0x0F makes it 10, which
			// is "A".
			buffer.append(HEX_CHARS[(bytes[i] >> 4) & 0x0F]);
			buffer.append(HEX_CHARS[bytes[i] & 0x0F]);
		}
		return buffer.toString();
	}

	/**
	 * The bytes of a hex string (either case), e.g. "1fA0" gives {0x1F, (byte)0xA0}. Returns null,
	 * never throwing, when the text is null, empty, of odd length or has a non-hex character.
	 */
	public static byte[] convertHexStringToByteArray(String hex)
	{
		// Odd length is rejected before any parsing, so "ABC" gives null rather than a partial
		// result.
		if (hex == null || hex.length() == 0 || hex.length() % 2 != 0)
		{
			return null;
		}

		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++)
		{
			int high = hexValue(hex.charAt(i * 2));
			int low = hexValue(hex.charAt(i * 2 + 1));
			if (high == -1 || low == -1)
			{
				return null;
			}
			// "A0" gives (10 << 4) | 0 = 160, stored as the byte -96.
			result[i] = (byte)((high << 4) | low);
		}
		return result;
	}

	/** 0-15 for an ASCII hex digit, -1 for anything else. */
	private static int hexValue(char c)
	{
		if (c >= '0' && c <= '9')
		{
			return c - '0';
		}
		if (c >= 'A' && c <= 'F')
		{
			return c - 'A' + 10;
		}
		if (c >= 'a' && c <= 'f')
		{
			return c - 'a' + 10;
		}
		return -1;
	}
}
