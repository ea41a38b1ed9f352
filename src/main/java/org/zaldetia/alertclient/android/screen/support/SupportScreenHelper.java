/*
 * Fills a support screen through ISupportScreenGUIListener: update() takes an AccountInfo and, for
 * four field groups (documents, contacts, diagnostics, software update), sets each group's
 * visibility, each field's label and value text, and the click and long-click handlers. Fields are
 * addressed by a group index plus a field index, and the index constants below are positions in
 * the matching name arrays. The handlers open links or fall back to a download, start the dialer
 * or an email, copy to the clipboard, launch the log submission activity, or broadcast update
 * intents through the IClientListener context. Plain clicks on the diagnostics field also feed a
 * short timestamp history that toggles debug mode.
 */
package org.zaldetia.alertclient.android.screen.support;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.util.Vector;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.ClientIntent;
import org.zaldetia.alertclient.android.activity.support.SubmitLogFilesActivity;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.misc.FileUtils;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.Utils;
import org.zaldetia.alertclient.android.misc.settings.AccountInfo;
import org.zaldetia.alertclient.android.misc.settings.Settings;

public class SupportScreenHelper
{
    /**
     * Number of recent clicks on the Submit Logs field kept in submitLogsClickHistory; this many
     * within the period below toggles debug mode.
     */
    private static final int DEBUG_MODE_CLICK_COUNT = 3;
    private static final int DEBUG_MODE_CLICK_PERIOD = 2000;
    
    /**
     * Display names of the documents group's fields; an entry's array index is its field index for
     * the GUI listener, so DOCS_FIELD_VIDEO (0) is "Video" and DOCS_FIELD_PDF_VIEWER (5) is "User
     * Guide Viewer".
     */
    public static final String[] DOCS_FIELDS = new String[]{"Video", "Video Layout", "Video Player", "User Guide", "User Guide Layout", "User Guide Viewer"};
    /**
     * Two blocks of seven names; each second-contact index is the matching first-contact index
     * plus 7, so phone 1 at 1 becomes phone 2 at 8.
     */
    public static final String[] CONTACT_FIELDS = new String[]{"Contact 1 Name", "Contact 1 Phone", "Contact 1 Phone Layout", "Contact 1 Phone Dialler", "Contact 1 Email", "Contact 1 Email Layout", "Contact 1 Email Open",
                                                               "Contact 2 Name", "Contact 2 Phone", "Contact 2 Phone Layout", "Contact 2 Phone Dialler", "Contact 2 Email", "Contact 2 Email Layout","Contact 2 Email Open"};
    public static final String[] LOGS_FIELDS = new String[]{"Submit Logs", "Submit Logs Open"};
    public static final String[] SW_UPDATE_FIELDS = new String[]{"S/W Update", "S/W Update Open"};

    /**
     * Group indices in the order update fills them; update passes the literals 0, 1 and 2 for the
     * first three groups instead of these names, so the values must stay as they are.
     */
    public static final int FIELD_GROUP_DOCS            = 0;
    public static final int FIELD_GROUP_CONTACT         = 1;
    public static final int FIELD_GROUP_LOGS            = 2;
    public static final int FIELD_GROUP_SW_UPDATE       = 3;
    
    /**
     * Each document link has a text field (0 or 3), a layout field (1 or 4) that only receives a
     * visibility flag, and an opener field (2 or 5) that only receives a click handler.
     */
    public static final int DOCS_FIELD_VIDEO_LAYOUT           = 1;
    public static final int DOCS_FIELD_VIDEO_PLAYER           = 2;
    
    public static final int DOCS_FIELD_PDF_LAYOUT            = 4;
    public static final int DOCS_FIELD_PDF_VIEWER             = 5;
    
    public static final int DOCS_FIELD_VIDEO                = 0;
    public static final int DOCS_FIELD_PDF                  = 3;
    
    /**
     * Per contact, in this order: name, phone value, phone layout, dialler, email value, email
     * layout, email open; layout fields only get visibility and the dialler and open fields only
     * get click handlers.
     */
    public static final int CONTACT_FIELD_CONTACT_1_NAME    = 0;
    public static final int CONTACT_FIELD_CONTACT_1_PHONE   = 1;
    public static final int CONTACT_FIELD_CONTACT_1_PHONE_LAYOUT  = 2;
    public static final int CONTACT_FIELD_CONTACT_1_PHONE_DIALLER   = 3;
    public static final int CONTACT_FIELD_CONTACT_1_EMAIL   = 4;
    public static final int CONTACT_FIELD_CONTACT_1_EMAIL_LAYOUT   = 5;
    public static final int CONTACT_FIELD_CONTACT_1_EMAIL_OPEN   = 6;
    public static final int CONTACT_FIELD_CONTACT_2_NAME    = 7;
    public static final int CONTACT_FIELD_CONTACT_2_PHONE   = 8;
    public static final int CONTACT_FIELD_CONTACT_2_PHONE_LAYOUT  = 9;
    public static final int CONTACT_FIELD_CONTACT_2_PHONE_DIALLER  = 10;
    public static final int CONTACT_FIELD_CONTACT_2_EMAIL   = 11;
    public static final int CONTACT_FIELD_CONTACT_2_EMAIL_LAYOUT   = 12;
    public static final int CONTACT_FIELD_CONTACT_2_EMAIL_OPEN  = 13;
    
    public static final int LOGS_FIELD_SUBMIT_LOGS          = 0;
    public static final int LOGS_FIELD_SUBMIT_LOGS_OPEN     = 1;

    public static final int SW_UPDATE_FIELD_SW_UPDATE       = 0;
    public static final int SW_UPDATE_FIELD_SW_UPDATE_OPEN  = 1;
    
    /**
     * Colour codes passed to updateFieldLabel; update uses COLOR_WHITE for visible labels and
     * passes -1 everywhere else.
     */
    public static final int COLOR_BLACK = 0;
    public static final int COLOR_GREEN = 1;
    public static final int COLOR_ORANGE = 2;
    public static final int COLOR_RED = 3;
    public static final int COLOR_BLUE = 4;
    public static final int COLOR_WHITE = 5;
    
    ISupportScreenListener m_ISupportScreenListener;
    ISupportScreenGUIListener m_ISupportScreenGUIListener;
    IClientListener clientListener;
    /**
     * Timestamps of the latest Submit Logs clicks, oldest first, capped at DEBUG_MODE_CLICK_COUNT
     * entries by handleSubmitLogsClick.
     */
    private final Vector<Long> submitLogsClickHistory;
    private Settings settings;
    
    public SupportScreenHelper(ISupportScreenListener m_ISupportScreenListener, ISupportScreenGUIListener m_ISupportScreenGUIListener, IClientListener clientListener) 
    {
        this.m_ISupportScreenListener = m_ISupportScreenListener;
        this.m_ISupportScreenGUIListener = m_ISupportScreenGUIListener;
        this.clientListener = clientListener;
        
        this.submitLogsClickHistory = new Vector<>();
        // Calls clientListener at once, so clientListener must not be null; update works from its
        // own AccountInfo argument, not from this field.
        this.settings = clientListener.getSettings();
    }
    
    public String getTitle() 
    {
        return "Support";
    }
    
    /**
     * Rebuilds all four groups from the given account info and may run repeatedly, each time
     * re-registering every handler and broadcasting a version check. A null argument returns early
     * and leaves the screen as it was; the string getters are used without null checks.
     */
    public void update(final AccountInfo settings) 
    {
        if (settings == null) return;

        String[] split;
        String linkToOpen;
        String linkTitle;
        int linkIndex;
        
        // The documents group shows when either link setting is non-empty.
        m_ISupportScreenGUIListener.updateFieldGroup(0,settings.getVideoTutorialLink().length()>0 || settings.getPdfUserGuideLink().length()>0);

        // Links are either "url" or "title|url"
        linkIndex = 0;
        split = settings.getVideoTutorialLink().split("\\|");
        linkTitle = split[linkIndex];
        linkToOpen = linkTitle;
        if(split.length==2) {
            linkToOpen = split[++linkIndex];
        }

        m_ISupportScreenGUIListener.updateFieldLabel(0, DOCS_FIELD_VIDEO, "Videos", COLOR_WHITE, linkToOpen.length() > 0);
        m_ISupportScreenGUIListener.updateFieldValue(0, DOCS_FIELD_VIDEO, linkTitle, -1, linkToOpen.length() > 0);
        m_ISupportScreenGUIListener.updateFieldValue(0, DOCS_FIELD_VIDEO_LAYOUT, null, -1, linkToOpen.length() > 0);
        
        // Copied into a final local so the handlers keep the video URL; linkToOpen is reassigned
        // for the PDF link below.
        final String videoURL = linkToOpen;
        m_ISupportScreenGUIListener.updateFieldOnClick(0, DOCS_FIELD_VIDEO_PLAYER, new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) 
            {
                handleFileView(videoURL);
            }
        });

        // Returning false leaves the long click unconsumed, so Android may still deliver a normal
        // click to the view afterwards; every long-click handler in this method does the same.
        m_ISupportScreenGUIListener.updateFieldOnLongClick(0, DOCS_FIELD_VIDEO, new View.OnLongClickListener () 
        {
            @Override
            public boolean onLongClick(View v) 
            {
                handleFileView(videoURL);
                return false;
            }
        });


        // Same title|url parsing as the video link, applied to the PDF guide setting.
        linkIndex = 0;
        split = settings.getPdfUserGuideLink().split("\\|");
        linkTitle = split[linkIndex];
        linkToOpen = linkTitle;
        if(split.length==2) {
            linkToOpen = split[++linkIndex];
        }

        m_ISupportScreenGUIListener.updateFieldLabel(0, DOCS_FIELD_PDF, "Documents", COLOR_WHITE, linkToOpen.length() > 0);
        m_ISupportScreenGUIListener.updateFieldValue(0, DOCS_FIELD_PDF, linkTitle, -1, linkToOpen.length() > 0);
        m_ISupportScreenGUIListener.updateFieldValue(0, DOCS_FIELD_PDF_LAYOUT, null, -1, linkToOpen.length() > 0);
        final String pdfURL = linkToOpen;
        m_ISupportScreenGUIListener.updateFieldOnClick(0, DOCS_FIELD_PDF_VIEWER, new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) 
            {
                handleFileView(pdfURL);
            }
        });
        m_ISupportScreenGUIListener.updateFieldOnLongClick(0, DOCS_FIELD_PDF, new View.OnLongClickListener () 
        {
            @Override
            public boolean onLongClick(View v) 
            {
                handleFileView(pdfURL);
                return false;
            }
        });
        
        
        // The contacts group shows only when at least one contact has a name; a phone or email
        // without a name does not show it.
        m_ISupportScreenGUIListener.updateFieldGroup(1,settings.getSupportContact1Name().length()>0 || settings.getSupportContact2Name().length()>0);

        boolean visible;
        
        // A contact's name gates all its fields: with an empty name its phone and email stay
        // hidden even when set. The name goes in the label with its value hidden, while phone and
        // email go in values with their labels hidden.
        visible = settings.getSupportContact1Name().length() > 0;
        m_ISupportScreenGUIListener.updateFieldLabel(1, CONTACT_FIELD_CONTACT_1_NAME, settings.getSupportContact1Name(), COLOR_WHITE, visible);
        m_ISupportScreenGUIListener.updateFieldValue(1, CONTACT_FIELD_CONTACT_1_NAME, "", -1, false);

        m_ISupportScreenGUIListener.updateFieldLabel(1, CONTACT_FIELD_CONTACT_1_PHONE, "", -1, false);
        m_ISupportScreenGUIListener.updateFieldValue(1, CONTACT_FIELD_CONTACT_1_PHONE, settings.getSupportContact1Phone(), -1, visible && settings.getSupportContact1Phone().length() > 0);
        
        m_ISupportScreenGUIListener.updateFieldLabel(1, CONTACT_FIELD_CONTACT_1_EMAIL, "", -1, false);
        m_ISupportScreenGUIListener.updateFieldValue(1, CONTACT_FIELD_CONTACT_1_EMAIL, settings.getSupportContact1Email(), -1, visible && settings.getSupportContact1Email().length() > 0);
        
        m_ISupportScreenGUIListener.updateFieldValue(1, CONTACT_FIELD_CONTACT_1_PHONE_LAYOUT, null, -1, visible && settings.getSupportContact1Phone().length() > 0);
        m_ISupportScreenGUIListener.updateFieldValue(1, CONTACT_FIELD_CONTACT_1_EMAIL_LAYOUT, null, -1, visible && settings.getSupportContact1Email().length() > 0);
        
        // The handlers read the phone and email from the captured AccountInfo when clicked, not
        // when registered. ACTION_DIAL opens the dialer with the number filled in and does not
        // place the call.
        m_ISupportScreenGUIListener.updateFieldOnClick(1, CONTACT_FIELD_CONTACT_1_PHONE_DIALLER, new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) 
            {
                m_ISupportScreenGUIListener.fragment().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", Utils.cleanPhoneNumber(settings.getSupportContact1Phone())))));
            }
        });
        
        m_ISupportScreenGUIListener.updateFieldOnLongClick(1, CONTACT_FIELD_CONTACT_1_PHONE, new View.OnLongClickListener () 
        {
            @Override
            public boolean onLongClick(View v) 
            {
                Utils.copyToClipboard(m_ISupportScreenGUIListener.fragment().getContext(),"Copied phone number", settings.getSupportContact1Phone());
                Toast.makeText(m_ISupportScreenGUIListener.fragment().getContext(), "Copied phone number", Toast.LENGTH_LONG).show();                
                return false;
            }
        });
        
        m_ISupportScreenGUIListener.updateFieldOnClick(1, CONTACT_FIELD_CONTACT_1_EMAIL_OPEN, new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) 
            {
                m_ISupportScreenGUIListener.fragment().startActivity(Utils.createSupportEmail(settings.getSupportContact1Email()));
            }
        });
        
        m_ISupportScreenGUIListener.updateFieldOnLongClick(1, CONTACT_FIELD_CONTACT_1_EMAIL, new View.OnLongClickListener () 
        {
            @Override
            public boolean onLongClick(View v) 
            {
                String str = "Copied email address";
                Utils.copyToClipboard(m_ISupportScreenGUIListener.fragment().getContext(), str, settings.getSupportContact1Email());
                Toast.makeText(m_ISupportScreenGUIListener.fragment().getContext(), str, Toast.LENGTH_LONG).show();
                return false;
            }
        });
        
        
        
        // The second contact repeats the first contact's steps with indices offset by 7.
        visible = settings.getSupportContact2Name().length() > 0;
        m_ISupportScreenGUIListener.updateFieldLabel(1, CONTACT_FIELD_CONTACT_2_NAME, settings.getSupportContact2Name(), COLOR_WHITE, visible);
        m_ISupportScreenGUIListener.updateFieldValue(1, CONTACT_FIELD_CONTACT_2_NAME, "", -1, false);
        
        m_ISupportScreenGUIListener.updateFieldLabel(1, CONTACT_FIELD_CONTACT_2_PHONE, "", -1, false);
        m_ISupportScreenGUIListener.updateFieldValue(1, CONTACT_FIELD_CONTACT_2_PHONE, settings.getSupportContact2Phone(), -1, visible && settings.getSupportContact2Phone().length() > 0);
        
        m_ISupportScreenGUIListener.updateFieldLabel(1, CONTACT_FIELD_CONTACT_2_EMAIL, "", -1, false);
        m_ISupportScreenGUIListener.updateFieldValue(1, CONTACT_FIELD_CONTACT_2_EMAIL, settings.getSupportContact2Email(), -1, visible && settings.getSupportContact2Email().length() > 0);
        
        m_ISupportScreenGUIListener.updateFieldValue(1, CONTACT_FIELD_CONTACT_2_PHONE_LAYOUT, null, -1, visible && settings.getSupportContact2Phone().length() > 0);
        m_ISupportScreenGUIListener.updateFieldValue(1, CONTACT_FIELD_CONTACT_2_EMAIL_LAYOUT, null, -1, visible && settings.getSupportContact2Email().length() > 0);
        
        m_ISupportScreenGUIListener.updateFieldOnClick(1, CONTACT_FIELD_CONTACT_2_PHONE_DIALLER, new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) 
            {
                m_ISupportScreenGUIListener.fragment().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", Utils.cleanPhoneNumber(settings.getSupportContact2Phone())))));
            }
        });
        
        m_ISupportScreenGUIListener.updateFieldOnLongClick(1, CONTACT_FIELD_CONTACT_2_PHONE, new View.OnLongClickListener () 
        {
            @Override
            public boolean onLongClick(View v) 
            {
                Utils.copyToClipboard(m_ISupportScreenGUIListener.fragment().getContext(),"Copied phone number", settings.getSupportContact2Phone());
                Toast.makeText(m_ISupportScreenGUIListener.fragment().getContext(), "Copied phone number", Toast.LENGTH_LONG).show();                
                return false;
            }
        });
        
        m_ISupportScreenGUIListener.updateFieldOnClick(1, CONTACT_FIELD_CONTACT_2_EMAIL_OPEN, new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) 
            {
                m_ISupportScreenGUIListener.fragment().startActivity(Utils.createSupportEmail(settings.getSupportContact2Email()));
            }
        });
        
        m_ISupportScreenGUIListener.updateFieldOnLongClick(1, CONTACT_FIELD_CONTACT_2_EMAIL, new View.OnLongClickListener () 
        {
            @Override
            public boolean onLongClick(View v) 
            {
                String str = "Copied email address";
                Utils.copyToClipboard(m_ISupportScreenGUIListener.fragment().getContext(), str, settings.getSupportContact2Email());
                Toast.makeText(m_ISupportScreenGUIListener.fragment().getContext(), str, Toast.LENGTH_LONG).show();
                return false;
            }
        });
        
        
        // The diagnostics group is always shown, whatever the account info holds.
        visible = true;
        m_ISupportScreenGUIListener.updateFieldGroup(2, visible);
        m_ISupportScreenGUIListener.updateFieldLabel(2, LOGS_FIELD_SUBMIT_LOGS, "Diagnostics", COLOR_WHITE, true);
        m_ISupportScreenGUIListener.updateFieldValue(2, LOGS_FIELD_SUBMIT_LOGS, "Submit Logs", -1, true);

        // Three handlers: the open field and a long click on the label field both start the log
        // activity, while a plain click on the label field only counts towards the debug-mode
        // toggle.
        m_ISupportScreenGUIListener.updateFieldOnClick(2, LOGS_FIELD_SUBMIT_LOGS_OPEN, new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) 
            {
                handleSubmitLogs();
            }
        });
        
        m_ISupportScreenGUIListener.updateFieldOnLongClick(2, LOGS_FIELD_SUBMIT_LOGS, new View.OnLongClickListener () 
        {
            @Override
            public boolean onLongClick(final View v) 
            {
                handleSubmitLogs();
                return false;
            }
        });
        
        // Registered on the same field as the long click above, so a long click may be followed by
        // this counted click.
        m_ISupportScreenGUIListener.updateFieldOnClick(2, LOGS_FIELD_SUBMIT_LOGS, new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) 
            {
                handleSubmitLogsClick();
            }
        });
        
        
        
        
        // The software update group follows isUpdateAvailable; its fields are always flagged
        // visible, so the group flag alone decides what the user sees.
        visible = settings.isUpdateAvailable();
        String s;
        
        m_ISupportScreenGUIListener.updateFieldGroup(FIELD_GROUP_SW_UPDATE, visible);
        
        settings.getSwUpdateAppURL();
        
        s = settings.getSwUpdateLatestVersion();
        final String swUpdateLatestVersion = s;
        m_ISupportScreenGUIListener.updateFieldLabel(FIELD_GROUP_SW_UPDATE, SW_UPDATE_FIELD_SW_UPDATE, "Software Update", COLOR_WHITE, true);
        // Shown as "Update v" plus the version, e.g. "Update v2.4" for "2.4".
        m_ISupportScreenGUIListener.updateFieldValue(FIELD_GROUP_SW_UPDATE, SW_UPDATE_FIELD_SW_UPDATE, String.format("Update v%s", swUpdateLatestVersion), -1, true);

        m_ISupportScreenGUIListener.updateFieldOnClick(FIELD_GROUP_SW_UPDATE, SW_UPDATE_FIELD_SW_UPDATE_OPEN, new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) 
            {
                // This handler only broadcasts ClientIntent.UPDATE_SOFTWARE through the client
                // context; the update happens wherever that broadcast is received.
                clientListener.context().sendBroadcast(new Intent(ClientIntent.UPDATE_SOFTWARE));
            }
        });
        
        m_ISupportScreenGUIListener.updateFieldOnLongClick(FIELD_GROUP_SW_UPDATE, SW_UPDATE_FIELD_SW_UPDATE, new View.OnLongClickListener () 
        {
            @Override
            public boolean onLongClick(View v) 
            {
                clientListener.context().sendBroadcast(new Intent(ClientIntent.UPDATE_SOFTWARE));
                return false;
            }
            
        });
        // Broadcast on every update call, after all four groups have been drawn from the current
        // account info.
        clientListener.context().sendBroadcast(new Intent(ClientIntent.CHECK_SOFTWARE_VERSION));

    }
    
    
    /**
     * Tries to open the URL with any app that handles ACTION_VIEW; if startActivity throws (for
     * instance ActivityNotFoundException when no app matches), the URL goes to
     * FileUtils.handleFileDownload instead, and only if that also throws does the user see the
     * second exception's message.
     */
    private void handleFileView(final String url) 
    {
        try
        {
            m_ISupportScreenGUIListener.fragment().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch(Exception ex)
        {
            try
            {
                FileUtils.handleFileDownload(clientListener.context(), url);
            }
            catch(Exception ex2)
            {
                clientListener.showMessage("Error opening file: " + ex2.getMessage());
            }
        }
    }
    
    private void handleSubmitLogs()
    {
        Logger.debug("Starting Submit Logs Activity");
        // Starts SubmitLogFilesActivity from the client context rather than from the fragment.
        Intent intent = new Intent(clientListener.context(), SubmitLogFilesActivity.class);
        {
            // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called on a context
            // that is not an Activity; without it that call throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        clientListener.context().startActivity(intent);     
        Logger.debug("Started Submit Logs Activity");
    }
    
    // Toggles debug mode when the field is clicked DEBUG_MODE_CLICK_COUNT times within DEBUG_MODE_CLICK_PERIOD ms
    private void handleSubmitLogsClick()
    {
        // Worked case with count 3 and period 2000 ms: clicks at 0, 800 and 1500 ms leave history
        // [0, 800, 1500], and the third click measures 1500 ms from the oldest and toggles. A
        // fourth click at 1900 drops 0, leaving [800, 1500, 1900], and toggles again because the
        // history is not cleared.
        this.submitLogsClickHistory.add(System.currentTimeMillis());
        // Trims to the newest entries so element 0 is the click made DEBUG_MODE_CLICK_COUNT clicks
        // back.
        while(this.submitLogsClickHistory.size()>DEBUG_MODE_CLICK_COUNT)
        {
            this.submitLogsClickHistory.remove(0);
        }
        
        // Fewer than three recorded clicks never toggle, and a gap of exactly
        // DEBUG_MODE_CLICK_PERIOD still counts.
        if(this.submitLogsClickHistory.size()>=DEBUG_MODE_CLICK_COUNT && GeneralUtils.getMillisecondsElapsed(this.submitLogsClickHistory.get(0)) <= DEBUG_MODE_CLICK_PERIOD)
        {
            clientListener.toggleDebugMode();
        }
    }
    
}
