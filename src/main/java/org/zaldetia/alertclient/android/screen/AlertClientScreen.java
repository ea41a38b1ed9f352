package org.zaldetia.alertclient.android.screen;

/**
 * Screen indexes are positions in SCREEN_TYPES and SCREEN_ENABLED, so a new constant needs an
 * entry in both arrays at the same position.
 */
public class AlertClientScreen {
	//////////////// Screen types
	
	public static final int SCREEN_APP_STATUS			    = 0;
	public static final int SCREEN_OPTIONS					= 1;
	public static final int SCREEN_ALERTS					= 2;
	public static final int SCREEN_REPORT_STATUS			= 3;
	public static final int SCREEN_TEXT						= 4;
	public static final int SCREEN_MESSAGE					= 5;
	public static final int SCREEN_LOG						= 6;
	public static final int SCREEN_PROGRESS					= 7;
	public static final int SCREEN_MOTION_SETTINGS			= 8;
	public static final int SCREEN_BLUETOOTH_TAG			= 9;
	public static final int SCREEN_MOBILE_DETAILS_EDITOR    = 10;
	public static final int SCREEN_SUPPORT               	= 11;
	
	//////////////// Screen indexes (the same values as the screen types above)

	public static final int INDEX_APPSTATUS					= SCREEN_APP_STATUS;
	public static final int INDEX_OPTIONS					= SCREEN_OPTIONS;
	public static final int INDEX_ALERTS					= SCREEN_ALERTS;
	public static final int INDEX_REPORTSTATUS				= SCREEN_REPORT_STATUS;
	public static final int INDEX_TEXTENTRY					= SCREEN_TEXT;
	public static final int INDEX_LOG						= SCREEN_LOG;
	public static final int INDEX_BLUETOOTHTAG				= SCREEN_BLUETOOTH_TAG;
	public static final int INDEX_SUPPORT					= SCREEN_SUPPORT;
	
	
	//////////////// Screen descriptive data

	private static final String[] SCREEN_TYPES =
	{
		"Status",
		"Options",
		"Alerts",
		"Report Status",
		"Text",
		"Message",
		"Log",
		"Progress",
		"Motion Settings",
		"Bluetooth Tag",
		"Update Details",
		"Support"
	};

	// Flag an entry as true (i.e. enabled) to include the screen in the client interface
	private static boolean[] SCREEN_ENABLED =
	{
		true, // SCREEN_APP_STATUS
		true, // SCREEN_OPTIONS
		true, // SCREEN_ALERTS
		true, // SCREEN_REPORT_STATUS
		true, // SCREEN_TEXT
		true, // SCREEN_MESSAGE
		true, // SCREEN_LOG
		true, // SCREEN_PROGRESS
		true, // SCREEN_MOTION_SETTINGS
		true,  // SCREEN_BLUETOOTH_TAG
    	true, // SCREEN_MOBILE_DETAILS_EDITOR
        true // SCREEN_SUPPORT
	};

	// Returns the number of screen types we have
	public static int getScreenCount()
	{
		// The count comes from the description array, so it only matches the enabled flags while
		// both arrays stay the same length.
		return SCREEN_TYPES.length;
	}

	// Check the screen index is valid
	public static boolean isValidScreenIndex(int screen)
	{
		// Valid indexes run from 0 to getScreenCount() - 1, which is 0 to 11 with the current
		// table.
		return ( (screen >= 0) && (screen < SCREEN_TYPES.length) );
	}
	
	// Get the description for a type of screen
	public static String getScreenType(int screen)
	{
		// Out-of-range indexes get "-" instead of throwing.
		String type = "-";

		if ( (screen >= 0) && (screen < SCREEN_TYPES.length) )
		{
			type = SCREEN_TYPES[screen];
		}
		return type;
	}
	
	// Check if the screen is enabled
	public static boolean isScreenEnabled(int screen)
	{
		// Out-of-range indexes read as disabled.
		boolean enabled = false;
		
		if ( (screen >= 0) && (screen < SCREEN_ENABLED.length) )
		{
			enabled = SCREEN_ENABLED[screen];
		}
		
		return enabled;
	}
	
	// Flag the screen as enabled (to be included in the interface)
	public static void setScreenEnabled(int screen, boolean enabled)
	{
		// Changes a shared static flag for the whole process; out-of-range indexes are ignored.
		if ( (screen >= 0) && (screen < SCREEN_ENABLED.length) )
		{
			SCREEN_ENABLED[screen] = enabled;
		}
	}
}
