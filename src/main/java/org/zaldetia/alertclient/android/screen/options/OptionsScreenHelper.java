/*
 * Drives an options screen that edits client settings through a GUI listener, keeping each field's
 * metadata in parallel static arrays indexed by the field constants. The constructor fills those
 * arrays and caches the Settings object obtained from the client listener. initFields registers
 * every field with the GUI. updateFields lays out the visible fields and copies the current
 * setting values and lock states into them. saveOptions reads the fields back, validates and
 * stores them, saves the user settings and returns to the screen recorded by setPreviousScreen
 * unless a validation error occurred, while getOptionsMenuItems wires Save, Cancel, reload and
 * proxy-password commands to these methods.
 */
package org.zaldetia.alertclient.android.screen.options;

import java.util.Vector;

import org.zaldetia.alertclient.IApplicationListener;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.menu.IMenuCommandListener;
import org.zaldetia.alertclient.android.menu.MenuSeparator;
import org.zaldetia.alertclient.android.menu.ScreenMenuItem;
import org.zaldetia.alertclient.android.misc.GeneralAppInfo;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;
import org.zaldetia.alertclient.android.misc.settings.ClientInfo;
import org.zaldetia.alertclient.android.misc.settings.Settings;

/**
 * Has no widgets of its own: every visible effect goes through the GUI listener and every setting
 * change goes through the shared Settings object.
 */
public class OptionsScreenHelper
{
	/**
	 * Type codes passed to initField. A field whose OPTION_FIELD_TYPES entry is never set keeps
	 * the default 0 and so is a text field, as are the amber timing, phone number, server and
	 * proxy username fields.
	 */
	public static final int OPTION_FIELD_TYPE_TEXT                    = 0;          
	public static final int OPTION_FIELD_TYPE_CHOICE                  = 1;          
	public static final int OPTION_FIELD_TYPE_CHECKBOX                = 2; 
	public static final int OPTION_FIELD_TYPE_PASSWORD                = 3;          		
	/**
	 * Group codes. initLayout emits a separator when a visible field's group differs from that of
	 * its reference field.
	 */
	public static final int OPTION_FIELD_GROUP_GPS                    = 0;
	public static final int OPTION_FIELD_GROUP_AMBER   	              = 1;
	public static final int OPTION_FIELD_GROUP_RED			          = 2;
	public static final int OPTION_FIELD_GROUP_DEBUG                  = 3;
	public static final int OPTION_FIELD_GROUP_PROXY                  = 4;                        
	/**
	 * Indices into OPTION_FIELDS and every parallel array. They are not in declaration order
	 * (AMBER_EXPIRY_REMINDER_FREQ is 14, the last label), so a new field must take the next free
	 * index with its label at that position.
	 */
	public static final int GPS_PERFORMANCE                           = 0;
	public static final int AMBER_EXPIRY_NOTIFICATION                 = 1;
	public static final int AMBER_EXPIRY_REMINDER                     = 2;
	public static final int AMBER_EXPIRY_REMINDER_FREQ                = 14;
	public static final int AMBER_DURATION_CHOICES                    = 3;
	public static final int DELAY_DURATION_CHOICES                    = 6;
	public static final int PHONE_RED_NO_ON_RED_ALERT                 = 4;
	public static final int PHONE_RED_NO_ON_AMBER_EXPIRY              = 5;
	public static final int RED_ALERT_PHONE_NO                        = 8;
	public static final int RECORD_AUDIO_ON_AMBER                     = 7;
	public static final int REPORT_ALWAYS_DUE                         = 9;                                          
	public static final int SERVER_PATH                               = 10;                                          
	public static final int SERVER_MSISDN                             = 11; 
	public static final int PROXY_USERNAME                            = 12;                        
	public static final int PROXY_PASSWORD                            = 13;    
	/**
	 * Labels by field index. The array's length sizes every parallel array below, so each label
	 * must sit at the value of its constant.
	 */
	public static final String[] OPTION_FIELDS                        = 
	{
		"GPS Performance",
		"Amber Expiry Notification",
	    "Amber Expiry Reminder",								
		"Amber Duration Choices (e.g. 10,20,30)",		
		"Phone Red No. On Red Alert",
		"Phone Red No. On Amber Expiry",
		"Delay Duration Choices (e.g. 5,10,15)",
		"Record Audio On Amber",
		"Red Alert Phone No.",				
		"Report Always Due",		
		"Server Path",
		"Server MSISDN",
		"Proxy Username",
		"Proxy Password",
		"Amber Reminder Frequency (secs)"
	};  	
	/**
	 * Visibility flags read by isFieldRequired: a true entry hides the field unless its condition
	 * holds (debug mode, GPS hardware, service 3 or service 0). These arrays are static and filled
	 * only by the constructor, so they stay all false until an instance exists.
	 */
	public static final boolean[] OPTION_DEBUG_FIELDS                 = new boolean[OPTION_FIELDS.length];
	public static final boolean[] OPTION_GPS_FIELDS                   = new boolean[OPTION_FIELDS.length];
    public static final boolean[] OPTION_VOICE_FIELDS                 = new boolean[OPTION_FIELDS.length];  
	public static final boolean[] OPTION_ALERT_FIELDS                 = new boolean[OPTION_FIELDS.length];
	/**
	 * Per-field editable state applied by initLayout. updateFields later overrides it for fields
	 * subject to user restrictions.
	 */
	public static final boolean[] OPTION_FIELDS_EDITABLE              = new boolean[OPTION_FIELDS.length];
	/**
	 * Entries left unset stay 0, which is OPTION_FIELD_TYPE_TEXT.
	 */
	public static final int[] OPTION_FIELD_TYPES                      = new int[OPTION_FIELDS.length];
	public static final int[] OPTION_FIELD_ORDER                      = new int[OPTION_FIELDS.length];
	public static final int[] OPTION_FIELD_GROUPS                     = new int[OPTION_FIELDS.length];   
	/**
	 * Collaborators passed to the constructor. The client listener must be non-null because the
	 * constructor reads the settings from it straight away.
	 */
	private IOptionsScreenListener m_IOptionsScreenListener           = null;
	private IOptionsScreenGUIListener m_IOptionsScreenGUIListener     = null;
	private IClientListener m_ITrackaPhoneACPListener      	      = null;
	private IApplicationListener m_IApplicationListener               = null;
	/**
	 * Screen index that Save and Cancel return to; it stays 0 unless setPreviousScreen is called
	 * first.
	 */
	private int m_iPreviousScreen                                     = 0;
	/**
	 * Settings cached once at construction. All reads and writes go to this object, and
	 * saveOptions saves only its userInfo part.
	 */
	private Settings settings                                  		  = null;	

	public OptionsScreenHelper(IOptionsScreenListener _IOptionsScreenListener,
                               IOptionsScreenGUIListener _IOptionsScreenGUIListener,			   
 		                       IClientListener _ITrackaPhoneACPListener,
						       IApplicationListener _IApplicationListener)
	{
		m_IOptionsScreenListener  = _IOptionsScreenListener;
		m_IOptionsScreenGUIListener = _IOptionsScreenGUIListener;
		m_ITrackaPhoneACPListener   = _ITrackaPhoneACPListener;
		m_IApplicationListener      = _IApplicationListener;
		settings                   	  = m_ITrackaPhoneACPListener.getSettings();
		// Rewrites the shared static tables; each construction writes the same values, so
		// instances never disagree.
		OPTION_FIELD_GROUPS[GPS_PERFORMANCE]                   = OPTION_FIELD_GROUP_GPS;		
		OPTION_FIELD_GROUPS[AMBER_EXPIRY_NOTIFICATION]         = OPTION_FIELD_GROUP_AMBER;
		OPTION_FIELD_GROUPS[AMBER_EXPIRY_REMINDER]             = OPTION_FIELD_GROUP_AMBER;
		OPTION_FIELD_GROUPS[AMBER_EXPIRY_REMINDER_FREQ]        = OPTION_FIELD_GROUP_AMBER;
		OPTION_FIELD_GROUPS[AMBER_DURATION_CHOICES]            = OPTION_FIELD_GROUP_AMBER;
		OPTION_FIELD_GROUPS[PHONE_RED_NO_ON_RED_ALERT]         = OPTION_FIELD_GROUP_RED;
		OPTION_FIELD_GROUPS[PHONE_RED_NO_ON_AMBER_EXPIRY]      = OPTION_FIELD_GROUP_RED;
		OPTION_FIELD_GROUPS[DELAY_DURATION_CHOICES]            = OPTION_FIELD_GROUP_AMBER;
		OPTION_FIELD_GROUPS[RECORD_AUDIO_ON_AMBER]             = OPTION_FIELD_GROUP_AMBER;
		OPTION_FIELD_GROUPS[RED_ALERT_PHONE_NO]                = OPTION_FIELD_GROUP_RED;
		OPTION_FIELD_GROUPS[REPORT_ALWAYS_DUE]                 = OPTION_FIELD_GROUP_DEBUG; 		
		OPTION_FIELD_GROUPS[SERVER_PATH]                       = OPTION_FIELD_GROUP_DEBUG;	
		OPTION_FIELD_GROUPS[SERVER_MSISDN]                     = OPTION_FIELD_GROUP_DEBUG;
		OPTION_FIELD_GROUPS[PROXY_USERNAME]                    = OPTION_FIELD_GROUP_PROXY;
		OPTION_FIELD_GROUPS[PROXY_PASSWORD]                    = OPTION_FIELD_GROUP_PROXY;      
		// Display position -> field index
		OPTION_FIELD_ORDER[GPS_PERFORMANCE]                    = 0;
		OPTION_FIELD_ORDER[AMBER_EXPIRY_NOTIFICATION]          = 3;
		OPTION_FIELD_ORDER[AMBER_EXPIRY_REMINDER]              = 2;
		OPTION_FIELD_ORDER[AMBER_EXPIRY_REMINDER_FREQ]         = 13;
		OPTION_FIELD_ORDER[AMBER_DURATION_CHOICES]             = 14;
		OPTION_FIELD_ORDER[PHONE_RED_NO_ON_RED_ALERT]          = 1;
		OPTION_FIELD_ORDER[PHONE_RED_NO_ON_AMBER_EXPIRY]       = 6;
		OPTION_FIELD_ORDER[DELAY_DURATION_CHOICES]             = 7;
		OPTION_FIELD_ORDER[RECORD_AUDIO_ON_AMBER]              = 8;
		OPTION_FIELD_ORDER[RED_ALERT_PHONE_NO]                 = 4;                
		OPTION_FIELD_ORDER[REPORT_ALWAYS_DUE]                  = 5;
		OPTION_FIELD_ORDER[SERVER_PATH]                        = 9;
		OPTION_FIELD_ORDER[SERVER_MSISDN]                      = 10;
		OPTION_FIELD_ORDER[PROXY_USERNAME]                     = 11;
		OPTION_FIELD_ORDER[PROXY_PASSWORD]                     = 12;
		// saveOptions reads choice fields as numeric text and parses them with Integer.parseInt.
		OPTION_FIELD_TYPES[PHONE_RED_NO_ON_RED_ALERT]          = OPTION_FIELD_TYPE_CHOICE;	
		OPTION_FIELD_TYPES[PHONE_RED_NO_ON_AMBER_EXPIRY]       = OPTION_FIELD_TYPE_CHOICE;			
		OPTION_FIELD_TYPES[RECORD_AUDIO_ON_AMBER]              = OPTION_FIELD_TYPE_CHOICE;
		OPTION_FIELD_TYPES[AMBER_EXPIRY_NOTIFICATION]          = OPTION_FIELD_TYPE_CHOICE;		
		OPTION_FIELD_TYPES[GPS_PERFORMANCE]                    = OPTION_FIELD_TYPE_CHOICE;
		OPTION_FIELD_TYPES[PROXY_PASSWORD]                     = OPTION_FIELD_TYPE_PASSWORD;
		OPTION_FIELD_TYPES[REPORT_ALWAYS_DUE]                  = OPTION_FIELD_TYPE_CHECKBOX;	
		// Fields shown only while service 0 is enabled, the same condition under which saveOptions
		// stores them.
		OPTION_ALERT_FIELDS[AMBER_EXPIRY_NOTIFICATION]         = true;
		OPTION_ALERT_FIELDS[AMBER_EXPIRY_REMINDER]             = true;
		OPTION_ALERT_FIELDS[AMBER_DURATION_CHOICES]            = true;
		OPTION_ALERT_FIELDS[PHONE_RED_NO_ON_RED_ALERT]         = true;
		OPTION_ALERT_FIELDS[PHONE_RED_NO_ON_AMBER_EXPIRY]      = true;
		OPTION_ALERT_FIELDS[DELAY_DURATION_CHOICES]            = true;
		OPTION_ALERT_FIELDS[RECORD_AUDIO_ON_AMBER]             = true;
		OPTION_ALERT_FIELDS[RED_ALERT_PHONE_NO]                = true;
		OPTION_ALERT_FIELDS[AMBER_EXPIRY_REMINDER_FREQ]        = true;     		
		// RECORD_AUDIO_ON_AMBER is flagged debug, voice and alert at once, so it appears only in
		// debug mode with services 0 and 3 both enabled.
		OPTION_DEBUG_FIELDS[RECORD_AUDIO_ON_AMBER]             = true;
		OPTION_DEBUG_FIELDS[REPORT_ALWAYS_DUE]                 = true;
		OPTION_DEBUG_FIELDS[SERVER_PATH]                       = true;
		OPTION_DEBUG_FIELDS[SERVER_MSISDN]                     = true;	
		OPTION_GPS_FIELDS[GPS_PERFORMANCE]                     = true;
		OPTION_VOICE_FIELDS[RECORD_AUDIO_ON_AMBER]             = true;    
		OPTION_VOICE_FIELDS[RED_ALERT_PHONE_NO]                = true;    		
		OPTION_VOICE_FIELDS[PHONE_RED_NO_ON_RED_ALERT]         = true;    
		OPTION_VOICE_FIELDS[PHONE_RED_NO_ON_AMBER_EXPIRY]      = true;    		
		// Every field starts editable and only the red alert phone number is fixed read-only;
		// updateFields adds the restriction-based locks.
		for (int iField = 0; iField < OPTION_FIELDS_EDITABLE.length; ++iField)
		{
			OPTION_FIELDS_EDITABLE[iField] = true;
		}
		OPTION_FIELDS_EDITABLE[RED_ALERT_PHONE_NO]             = false;
	}	

	/**
	 * Registers all fields in index order, visible or not, with type, label and choice list (null
	 * for non-choice fields). Visibility is decided later by initLayout.
	 */
	public void initFields()
	{
		for (int iField = 0; iField < OPTION_FIELDS.length; ++iField)
		{			
			m_IOptionsScreenGUIListener.initField(iField, OPTION_FIELD_TYPES[iField], OPTION_FIELDS[iField], getFieldChoices(iField));
		}
	}

	/**
	 * Walks the fields in display order, adding each visible one with its static editable flag. A
	 * separator and groupComplete for the reference field's group come before the first visible
	 * field of a different group.
	 */
	public void initLayout()
	{
		m_IOptionsScreenGUIListener.startLayout();
		// Holds the field index (not a group code) of the reference field, or -1 when there is
		// none. Its group is looked up through OPTION_FIELD_GROUPS.
		int iLastFieldGroup = -1;
		for (int iField = 0; iField < OPTION_FIELD_ORDER.length; ++iField)
		{
			int iFieldIndex = OPTION_FIELD_ORDER[iField];
			if (isFieldRequired(iFieldIndex))
			{
				if (iLastFieldGroup < 0)
				{
					iLastFieldGroup = iFieldIndex;           
				}
				else
				{
					// After a boundary the marker is cleared rather than set to the current field,
					// so the next visible field becomes the reference. Trace with debug off and
					// everything else enabled: GPS (0) seeds the marker, and amber duration (3)
					// differs, which yields a separator and groupComplete(GPS). Amber reminder (2)
					// then re-seeds the marker, fields 14, 1 and 6 match it, and the phone number
					// (8) closes the amber group.
					if (OPTION_FIELD_GROUPS[iFieldIndex] != OPTION_FIELD_GROUPS[iLastFieldGroup])
					{
						m_IOptionsScreenGUIListener.addSeparator();
						m_IOptionsScreenGUIListener.groupComplete(OPTION_FIELD_GROUPS[iLastFieldGroup]);
						
						iLastFieldGroup = -1;
					}
				}
				m_IOptionsScreenGUIListener.addField(iFieldIndex);
				m_IOptionsScreenGUIListener.setFieldEditable(iFieldIndex, OPTION_FIELDS_EDITABLE[iFieldIndex]);
			}
		}	
		// groupComplete is sent only at a boundary, so the last visible group reaches finishLayout
		// without one.
		m_IOptionsScreenGUIListener.finishLayout();
	}

	/**
	 * Rebuilds the layout before pushing values, so each call re-checks visibility against the
	 * current debug mode, GPS and service flags.
	 */
	public void updateFields()
	{	
		initLayout();
		// Values are pushed even to fields initLayout may have hidden.
		m_IOptionsScreenGUIListener.updateFieldValue(SERVER_PATH, settings.accountInfo.getServerPath());
		m_IOptionsScreenGUIListener.updateFieldValue(SERVER_MSISDN, settings.accountInfo.getServerMSISDN());  
		m_IOptionsScreenGUIListener.updateFieldValue(PROXY_USERNAME, settings.userInfo.getProxyUsername());
		m_IOptionsScreenGUIListener.updateFieldValue(PROXY_PASSWORD, settings.userInfo.getProxyPassword());   
		m_IOptionsScreenGUIListener.updateFieldValue(GPS_PERFORMANCE, settings.userInfo.getGPSPerformance());
		// Time lists become comma-separated text via getCSVForTimes, the form that
		// validateCSVTimes reads back in saveOptions.
		m_IOptionsScreenGUIListener.updateFieldValue(AMBER_DURATION_CHOICES, ClientInfo.getCSVForTimes(settings.userInfo.getAmberTimes()));		
		m_IOptionsScreenGUIListener.updateFieldValue(DELAY_DURATION_CHOICES, ClientInfo.getCSVForTimes(settings.userInfo.getDelayTimes()));		
		m_IOptionsScreenGUIListener.updateFieldValue(RED_ALERT_PHONE_NO, settings.userInfo.getRedAlertNo());
		// Reminder settings are numbers and are sent as their decimal text.
		m_IOptionsScreenGUIListener.updateFieldValue(AMBER_EXPIRY_REMINDER, Integer.toString(settings.userInfo.getAmberExpiryReminderTime()));
		m_IOptionsScreenGUIListener.updateFieldValue(AMBER_EXPIRY_REMINDER_FREQ, Integer.toString(settings.userInfo.getAmberExpiryNotificationFrequency()));
		m_IOptionsScreenGUIListener.updateFieldValue(AMBER_EXPIRY_NOTIFICATION, settings.userInfo.getAmberExpiryNotificationType());
		m_IOptionsScreenGUIListener.updateFieldValue(RECORD_AUDIO_ON_AMBER, settings.userInfo.getRecordAmberAudio());       
		// Yes/no choices: index 0 is "yes"
		m_IOptionsScreenGUIListener.updateFieldValue(PHONE_RED_NO_ON_RED_ALERT, !settings.userInfo.isCallRedAlertOnRedAlert() ? 1 : 0);		
		m_IOptionsScreenGUIListener.updateFieldValue(PHONE_RED_NO_ON_AMBER_EXPIRY, !settings.userInfo.isCallRedAlertOnAmberExpiry() ? 1 : 0);		
		// These calls run after initLayout, so they override its static flags. Restriction 3 locks
		// all four amber timing fields together, matching the single check around them in
		// saveOptions. AMBER_EXPIRY_NOTIFICATION is not named here and keeps its initLayout state.
		m_IOptionsScreenGUIListener.setFieldEditable(RED_ALERT_PHONE_NO, false);
		m_IOptionsScreenGUIListener.setFieldEditable(GPS_PERFORMANCE, !settings.accountInfo.getUserRestriction(0));
		m_IOptionsScreenGUIListener.setFieldEditable(AMBER_DURATION_CHOICES, !settings.accountInfo.getUserRestriction(3));
		m_IOptionsScreenGUIListener.setFieldEditable(DELAY_DURATION_CHOICES, !settings.accountInfo.getUserRestriction(3));		
		m_IOptionsScreenGUIListener.setFieldEditable(AMBER_EXPIRY_REMINDER, !settings.accountInfo.getUserRestriction(3));		
		m_IOptionsScreenGUIListener.setFieldEditable(AMBER_EXPIRY_REMINDER_FREQ, !settings.accountInfo.getUserRestriction(3));
		m_IOptionsScreenGUIListener.setFieldEditable(RECORD_AUDIO_ON_AMBER, !settings.accountInfo.getUserRestriction(2));
		m_IOptionsScreenGUIListener.setFieldEditable(PHONE_RED_NO_ON_RED_ALERT, !settings.accountInfo.getUserRestriction(4));
		m_IOptionsScreenGUIListener.setFieldEditable(PHONE_RED_NO_ON_AMBER_EXPIRY, !settings.accountInfo.getUserRestriction(4));		                                     
	}

	/**
	 * Each flag can only add a condition, so a field with no flags, such as the proxy fields, is
	 * shown whenever its index is in range. SERVER_PATH, for example, is hidden whenever
	 * isDebugMode is false. Out-of-range indices give false.
	 */
	private boolean isFieldRequired(int iFieldIndex)
	{
		if ((iFieldIndex >= 0) && (iFieldIndex < OPTION_FIELDS.length))
		{
			return (!OPTION_DEBUG_FIELDS[iFieldIndex] || settings.appInfo.isDebugMode()) &&
			    (!OPTION_GPS_FIELDS[iFieldIndex] || GeneralDeviceInfo.hasGPS()) &&
			    (!OPTION_VOICE_FIELDS[iFieldIndex] || settings.accountInfo.isServiceEnabled(3)) &&
			    (!OPTION_ALERT_FIELDS[iFieldIndex] || settings.accountInfo.isServiceEnabled(0)); 		
		}
		else
		{
			return false;
		}		
	}

	/**
	 * Returns the ClientInfo arrays themselves. REPORT_ALWAYS_DUE, although typed as a checkbox,
	 * also gets the yes/no list, while text and password fields get null.
	 */
	public String[] getFieldChoices(int iFieldIndex)
	{
		switch (iFieldIndex)
		{
			case GPS_PERFORMANCE:
				return ClientInfo.GPS_PERFORMANCE_CHOICES;
			case AMBER_EXPIRY_NOTIFICATION:
				return ClientInfo.USER_NOTIFICATION_CHOICES;
			case RECORD_AUDIO_ON_AMBER:
				return ClientInfo.RECORD_AMBER_CHOICES;
			case REPORT_ALWAYS_DUE:					
				return ClientInfo.YES_NO_CHOICES;
			case PHONE_RED_NO_ON_RED_ALERT:	
				return ClientInfo.YES_NO_CHOICES;
			case PHONE_RED_NO_ON_AMBER_EXPIRY:	
				return ClientInfo.YES_NO_CHOICES;					
			default:
				return null;
		}	
	}

	public int getPreviousScreen()
	{
		return m_iPreviousScreen;
	}

	/**
	 * Called by the caller before the screen is shown; Save and Cancel both navigate to the stored
	 * index.
	 */
	public void setPreviousScreen(int _iScreenIndex)
	{
		m_iPreviousScreen = _iScreenIndex;
	}

	public String getTitle()
	{        
		return (GeneralAppInfo.getSoftwareName() + " - Options");
	}

	/**
	 * Stores each field independently. An invalid amber field shows a message and keeps the screen
	 * open, but the other fields are still stored and save() still runs, so valid edits persist
	 * while the user corrects the rest.
	 */
	public void saveOptions()
	{
		boolean bStayOnOptions = false;
		// Proxy credentials are written without any service or restriction check.
		settings.userInfo.setProxyUsername(m_IOptionsScreenGUIListener.getFieldValue(PROXY_USERNAME));
		settings.userInfo.setProxyPassword(m_IOptionsScreenGUIListener.getFieldValue(PROXY_PASSWORD));		
		// Written only when restriction 0 is off, matching the lock set in updateFields. If the
		// value is non-numeric, parseInt throws and the empty catch silently keeps the old
		// setting.
		if (!settings.accountInfo.getUserRestriction(0))
		{
			try
			{
				int iPerformance = Integer.parseInt(m_IOptionsScreenGUIListener.getFieldValue(GPS_PERFORMANCE));
				settings.userInfo.setGPSPerformance(iPerformance);
			}
			catch (Exception _exception)
			{}
		}		
		// Everything below requires service 0, the condition under which isFieldRequired shows the
		// alert fields.
		if (settings.accountInfo.isServiceEnabled(0))
		{			
			if (!settings.accountInfo.getUserRestriction(3))
			{
				try
				{
					// Any exception from validation or the setter counts as invalid input: the old
					// value stays, a message is shown and bStayOnOptions blocks navigation.
					settings.userInfo.setAmberTimes(ClientInfo.validateCSVTimes(m_IOptionsScreenGUIListener.getFieldValue(AMBER_DURATION_CHOICES)));
				}
				catch (Exception exception)
				{ 
					bStayOnOptions = true;
					m_ITrackaPhoneACPListener.showMessage("Please enter valid amber times. e.g. 20,10,30");
				}
				try
				{
					settings.userInfo.setDelayTimes(ClientInfo.validateCSVTimes(m_IOptionsScreenGUIListener.getFieldValue(DELAY_DURATION_CHOICES)));									
				}
				catch (Exception exception)
				{ 				
					bStayOnOptions = true;
					m_ITrackaPhoneACPListener.showMessage("Please enter valid amber delay times. e.g. 10,5,15");
				}
				try
				{
					settings.userInfo.setAmberExpiryNotificationFrequency(ClientInfo.validateAmberReminderFrequency(m_IOptionsScreenGUIListener.getFieldValue(AMBER_EXPIRY_REMINDER_FREQ)));				
				}
				catch (Exception exception)
				{ 				
					bStayOnOptions = true;
					m_ITrackaPhoneACPListener.showMessage("Please enter an amber expiry reminder frequency between 10 and 600 seconds");
				}
				try
				{
					settings.userInfo.setAmberExpiryReminderTime(ClientInfo.validateAmberReminderTime(m_IOptionsScreenGUIListener.getFieldValue(AMBER_EXPIRY_REMINDER)));	
				}
				catch (Exception exception)
				{ 
					bStayOnOptions = true;
					m_ITrackaPhoneACPListener.showMessage("Please enter a valid amber expiry reminder time between 1 and 30 mins");
				}	               
			}			
			// Stored whenever service 0 is on, regardless of restriction 3, just as updateFields
			// never locks this field.
			try
			{
				int iAmberNotificationType = Integer.parseInt(m_IOptionsScreenGUIListener.getFieldValue(AMBER_EXPIRY_NOTIFICATION));
				settings.userInfo.setAmberExpiryNotificationType(iAmberNotificationType);
			}
			catch (Exception _exception)
			{}
			// Nested inside the service 0 block, so voice settings need both services. Each
			// setting has its own restriction check, mirroring updateFields.
			if (settings.accountInfo.isServiceEnabled(3))
			{
				if (!settings.accountInfo.getUserRestriction(2))
				{
					try
					{
						int iRecordAudio = Integer.parseInt(m_IOptionsScreenGUIListener.getFieldValue(RECORD_AUDIO_ON_AMBER));
						settings.userInfo.setRecordAmberAudio(iRecordAudio);
					}
					catch (Exception _exception)
					{}
				}			
				if (!settings.accountInfo.getUserRestriction(4))
				{
					try
					{
						int iRedAlertChoice = Integer.parseInt(m_IOptionsScreenGUIListener.getFieldValue(PHONE_RED_NO_ON_RED_ALERT));
						// Only choice 0 means yes, so selecting index 1 stores false.
						settings.userInfo.setCallRedAlertOnRedAlert(iRedAlertChoice == 0);
					}
					catch (Exception _exception)
					{}
					try
					{
						int iRedAlertChoice = Integer.parseInt(m_IOptionsScreenGUIListener.getFieldValue(PHONE_RED_NO_ON_AMBER_EXPIRY));
						settings.userInfo.setCallRedAlertOnAmberExpiry(iRedAlertChoice == 0);
					}
					catch (Exception _exception)
					{}				
				}
			}
		}	
		// Runs even when bStayOnOptions is set, so fields that passed validation are kept.
		settings.userInfo.save();
		// Navigation happens only if every validated amber field was accepted.
		if (!bStayOnOptions)
		{
			m_ITrackaPhoneACPListener.setScreen(m_iPreviousScreen);
			// Prompts for a session password when a username is set but neither a stored nor a
			// cached password exists. For example, with a username, an empty stored password and a
			// non-empty cached one, no prompt appears.
			if ((settings.userInfo.getProxyUsername().length() > 0) &&
			    (settings.userInfo.getProxyPassword().length() == 0) &&
			    (settings.userInfo.getProxyPasswordCached().length() == 0))
			{
				m_ITrackaPhoneACPListener.requestProxyPassword(settings.userInfo.getProxyUsername());
			}
		}
	}    

	/**
	 * Assembles the items and hands them to the application listener to build the menu. The proxy
	 * item depends on the username at build time, so a later change only shows up when this method
	 * runs again.
	 */
	public Vector getOptionsMenuItems()
	{
		Vector vItems = new Vector();
		vItems.addElement(new ScreenMenuItem(20, "Save", new IMenuCommandListener()
		{
			public void menuCommandSelected()
			{
				saveOptions();
			}
		}));
		// Cancel writes no settings and only returns to the previous screen.
		vItems.addElement(new ScreenMenuItem(21, "Cancel", new IMenuCommandListener()
		{
			public void menuCommandSelected()
			{
				m_ITrackaPhoneACPListener.setScreen(getPreviousScreen());				
			}
		}));
		vItems.addElement(new MenuSeparator());
		vItems.addElement(new ScreenMenuItem(22, "Reload From Server", new IMenuCommandListener()
		{
			public void menuCommandSelected()
			{
				// Delegates the reload to the client listener; this method does not refresh the
				// fields itself.
				m_ITrackaPhoneACPListener.refreshOptions(false);
			}
		}));
		if (settings.userInfo.getProxyUsername().length() > 0)
		{
			vItems.addElement(new MenuSeparator());
			vItems.addElement(new ScreenMenuItem(23, "Set Session Proxy Password", new IMenuCommandListener()
			{
				public void menuCommandSelected()
				{
					m_ITrackaPhoneACPListener.requestProxyPassword(settings.userInfo.getProxyUsername());
				}
			}));
		}
		return m_IApplicationListener.buildMenu(vItems);
	}	
}
