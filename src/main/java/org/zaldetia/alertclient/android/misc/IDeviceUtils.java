/*
 * Contract for device-specific time formatting, encoding, phone-number formatting and property
 * lookup, implemented by AndroidUtils.
 */
package org.zaldetia.alertclient.android.misc;

public interface IDeviceUtils
{

	String getTime(long lTime);

    /**
     * In AndroidUtils only "HH:mm" is honoured; other formats yield an empty string.
     */
    String getTime(long lDate, String sFormat);
	
	String getDateTime(long lDateTime, boolean bShowGMTOffset);
	
	byte[] encode(byte[] arrKey, String sInput);
	
	String decode(byte[] arrKey, byte[] arrInput);
	
	void resetLockTimer();
	
	String formatPhoneNo(String sPhoneNo);

    String getJadProperty(String sKey);
}
