/*
 * Static Android helpers for battery-optimisation checks and the system request to lift them,
 * phone-number normalisation, clipboard copying and a mailto intent pre-filled with device
 * details. They share no state, and each reads what it needs from its arguments or from
 * GeneralDeviceInfo.
 */
package org.zaldetia.alertclient.android.misc;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

public class Utils {
	/**
	 * Returns null rather than false below API level 23, where isIgnoringBatteryOptimizations is
	 * unavailable, so callers must handle three outcomes.
	 */
	public static Boolean isBatteryOptimised(Context context) {
		if (Build.VERSION.SDK_INT >= 23) {
			PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		    return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
		}
		return null;
	}
	
	/**
	 * Starts the settings request only while the app is still optimised. The result is false on
	 * every path, so it never reports what the user chose. FLAG_ACTIVITY_NEW_TASK lets a
	 * non-activity context start the screen.
	 */
	public static boolean setNotBatteryOptimised(Context context) {
		if (Build.VERSION.SDK_INT >= 23) {
			String packageName = context.getPackageName();
			PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		    if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
		        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		        intent.setData(Uri.parse("package:" + packageName));
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(intent);
		    }
		}
		return false;
	}
	
	/**
	 * Keeps the digits outside bracketed parts and prefixes '+' unless the result starts with '0'.
	 * For example, "+44 (0) 20 1234" becomes "+44201234", and "0123" stays "0123". An empty digit
	 * string still gets '+', and null gives "".
	 */
	public static String cleanPhoneNumber(String sPhone) {
		StringBuffer sbPhone = new StringBuffer();
		boolean bParsing	= false;
		
		if (sPhone == null) return "";
		
		for (int i=0; i<sPhone.length(); i++) {
			char c = sPhone.charAt(i);
			
			if (c == '(') {
				bParsing = true;
				continue;
			}
			if (c == ')') {
				bParsing = false;
				continue;
			}
			if (!bParsing && Character.isDigit(c)) {
				sbPhone.append(c);
			}
		}
		if (sbPhone.indexOf("0") != 0) {
			sbPhone.insert(0, '+');
		}
		return sbPhone.toString();
	}
	
	public static void copyToClipboard(Context context, String tag, String text) {
	    ClipboardManager clipboard = (ClipboardManager)
	    		context.getSystemService(Context.CLIPBOARD_SERVICE);
	    
	    ClipData clip = ClipData.newPlainText(tag, text);
	    clipboard.setPrimaryClip(clip);
	}
	
	public static Intent createSupportEmail(String email) {
		final String BR = "\n";
		Intent intent = new Intent(Intent.ACTION_VIEW);		

		StringBuffer bodyBuf = new StringBuffer();
		// Builds the separator by padding the newline to 30 characters with spaces and turning
		// those spaces into dashes, which gives 29 dashes and a newline.
		bodyBuf.append(BR).append(BR).append(BR).append(String.format("%30s", BR).replaceAll(" ", "-"));
		bodyBuf.append("[Device Id] \t").append(GeneralDeviceInfo.getDeviceId()).append(BR);
		bodyBuf.append("[Handset] \t").append(GeneralDeviceInfo.getManufacturerName()).append(" ").append(GeneralDeviceInfo.getDeviceName()).append(BR);
		bodyBuf.append("[Network] \t").append(GeneralDeviceInfo.getNetworkName()).append(BR);
		bodyBuf.append(String.format("%30s", BR).replaceAll(" ", "-")).append(BR).append(BR).append(BR);
		
		intent.setData(Uri.parse(String.format("mailto:%s?subject=%s&body=%s", 
				email, "[Alert Client] Support Request", bodyBuf.toString()))); 
		
		return intent;
	}
}
