/*
 * Formats times, dates and phone numbers for the device, and delegates encoding and decoding to
 * SimpleCrypto. The time and date methods build their strings field by field from a Calendar in
 * the default time zone, padding each unit to two digits. Only getDateTime uses a SimpleDateFormat
 * pattern.
 */
package org.zaldetia.alertclient.android.misc;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AndroidUtils implements IDeviceUtils
{
	
	public String getTime(long ltime)
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(new Date(ltime));
		String f = padDateTimeUnit(calendar.get(Calendar.HOUR_OF_DAY)) + ":";
		f += padDateTimeUnit(calendar.get(Calendar.MINUTE)) + ":";
		f += padDateTimeUnit(calendar.get(Calendar.SECOND));
		return f;
		
	}

    private String getTimeHHmm(long ltime)
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(new Date(ltime));
		String f = padDateTimeUnit(calendar.get(Calendar.HOUR_OF_DAY)) + ":";
		f += padDateTimeUnit(calendar.get(Calendar.MINUTE));
		return f;

	}

	
	/**
	 * Gets the local date in the format dd/MM/yyyy
	 *
	 * @param date
	 *            Date/time represented as a long.
	 * @return Date in the format dd/MM/yyyy
	 */
	public String getDate(long date)
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(new Date(date));
		String f = padDateTimeUnit(calendar.get(Calendar.DAY_OF_MONTH)) + "/";
		// Calendar.MONTH is zero-based, so March (2) becomes "03".
		f += padDateTimeUnit(calendar.get(Calendar.MONTH) + 1) + "/";
		f += padDateTimeUnit(calendar.get(Calendar.YEAR));
		
		return f;
	}

    /**
     * Only the "HH:mm" pattern is recognised; any other format, including null, returns an empty
     * string.
     */
    public String getTime(long ltime, String sFormat)
    {
        if("HH:mm".equals(sFormat)) {
            return getTimeHHmm(ltime);
        }

        return "";
    }
	
	/**
	 * Adds a leading zero below 10, so 7 becomes "07" while 45 and 2024 pass through unchanged.
	 */
	private String padDateTimeUnit(int iTime)
	{
		if (iTime < 10) {
			
			return "0" + iTime;
		}
		return Integer.toString(iTime);
		
	}
	
	public String getDateTime(long lDateTime, boolean bShowGMTOffset)
	{
		String sFormat = "dd/MM/yyyy HH:mm:ss";
		
		if (bShowGMTOffset) {
			// The " z" suffix appends the time zone name of the default calendar.
			sFormat += " z";
		}
	 
		SimpleDateFormat sdf = new SimpleDateFormat(sFormat);
	    sdf.setCalendar(Calendar.getInstance());
	    String sDateTime = sdf.format(new Date(lDateTime));
	    
	    return sDateTime;
	}
	
		
	/**
	 * Only sInput reaches SimpleCrypto; any exception during encryption gives null rather than
	 * propagating.
	 */
	public byte[] encode(byte[] arrKey, String sInput)
	{
		try {
			byte[] arrHash = SimpleCrypto.encryptSimple(sInput);
			return arrHash;
		}
		catch (Exception ex) {
			return null;
		}
	}


	public String decode(byte[] arrKey, byte[] arrHash)
	{
		try {
			return SimpleCrypto.decryptSimple(arrHash);
		}
		catch (Exception ex) {
			return null;
		}
	}

	public void resetLockTimer()
	{
		
	}

	/**
	 * Keeps digits only and prefixes "tel:+", so "+1 (555) 010-9999" becomes "tel:+15550109999". A
	 * null input, or one with no digits, returns null.
	 */
	public String formatPhoneNo(String sPhoneNo)
	{
		String sValidFormat = "tel:+";
		
		if (sPhoneNo != null) {
			int iLength = sPhoneNo.length();
			String sNewNo = "";
			for (int i = 0; i < iLength; i++) {
				char cNext = sPhoneNo.charAt(i);
				if (Character.isDigit(cNext)) {
					sNewNo += cNext;
				}
			}
			if (sNewNo.length() > 0) {
				return sValidFormat + sNewNo;
			}
		}
		return null;
	}

    /**
     * No properties are available here, so every key yields null.
     */
    public String getJadProperty(String sKey)
    {
        return null;
    }
}
