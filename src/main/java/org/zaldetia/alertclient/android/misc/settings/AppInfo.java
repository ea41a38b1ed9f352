package org.zaldetia.alertclient.android.misc.settings;

import org.zaldetia.alertclient.android.misc.settings.coding.AppInfoCoding;
import org.zaldetia.alertclient.android.misc.settings.persistence.IPersistentStore;
import org.zaldetia.alertclient.android.misc.settings.persistence.SettingHandler;
import org.zaldetia.alertclient.android.xml.KXmlParser;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

/**
 * Application state that SettingHandler persists through the store given to the constructor. The
 * fields are read and written as XML by AppInfoCoding, so a field added here is only persisted if
 * it is also added there.
 */
public class AppInfo extends SettingHandler
{
    /**
     * Status texts indexed by the INITIALISATION_STATUS_* constants. The order of this array must
     * match those constants, and its length is the upper bound checked by setInitialisationStatus
     * and getInitialisationStatusText.
     */
    public static final String[] INITIALISATION_STATUS =
    {
        "Initialising",
        "Initialised and checked",
        "Initialisation failed",
        "Initialisation required"
    };
    // initialisation status indexes
    public static final int INITIALISATION_STATUS_INITIALISING = 0;
    public static final int INITIALISATION_STATUS_OK = 1;
    public static final int INITIALISATION_STATUS_FAILED = 2;
    public static final int INITIALISATION_STATUS_REQUIRED = 3;
    // default screen to show
    public static final int DEFAULT_CURRENT_SCREEN = 0;
    
    /** app alive time */
    private long m_lAppAliveTime;
    /** are initialisation messages sent */
    private boolean m_bInitialisationSent;
    /** was server message heard back from, i.e. have we passed initialisation */
    private boolean m_bServerCheckPassed;
    /** do not ask for permissions */
    private boolean m_bPermissionsDontAsk;
    /** extra info returned when sending the initialisation message */
    private String m_sInitialisationTag = "";
    /** last connection failure */
    private String m_sLastConnectionFailure;
    /** initialisation status */
    private int m_iInitialisationStatus;
    /** reason for failed initialisation */
    private String m_sInitialisationFailure;
    /** device type index */
    private int deviceType = -1;
    /** indicator of whether or nor we are in test mode */
    private boolean m_bTestMode;
    /** indicator of whether or nor we are in debug mode */
    private boolean m_bDebugMode;
    /** port messages are send at */
    private int m_iSMSPort;
    /** is SiRFstudio registered */
    private boolean m_bSiRFstudioRegistered;
    /** first time in options screen */
    private boolean m_bIsFirstOptionsLoad = true;
    /** last processed status report reference */
    private int m_iLastStatusReport = -1;
    /** current screen */
    private int m_iCurrentScreen = DEFAULT_CURRENT_SCREEN;

    
    /**
     * These four fields have no field comments. They default to 0 until set.
     */
    private int lastSelectedAmberDuration;
    private int lastSelectedDelayDuration;
    private int lastSentAlertType;
    private long lastSentAlertTime;
    
    public AppInfo(IPersistentStore persistentStore, String logTag)
    {
        super(persistentStore, logTag);
    }
    
    public int getLastSelectedAmberDuration()
    {
        return lastSelectedAmberDuration;
    }

    public void setLastSelectedAmberDuration(int lastSelectedAmberDuration)
    {
        this.lastSelectedAmberDuration = lastSelectedAmberDuration;
    }

    public int getLastSelectedDelayDuration()
    {
        return lastSelectedDelayDuration;
    }

    public void setLastSelectedDelayDuration(int lastSelectedDelayDuration)
    {
        this.lastSelectedDelayDuration = lastSelectedDelayDuration;
    }

    /**
     * @return the lastSentAlertType
     */
    public int getLastSentAlertType()
    {
        return lastSentAlertType;
    }

    /**
     * @param lastSentAlertType the lastSentAlertType to set
     */
    public void setLastSentAlertType(int lastSentAlertType)
    {
        this.lastSentAlertType = lastSentAlertType;
    }

    /**
     * @return the lastSentAlertTime
     */
    public long getLastSentAlertTime()
    {
        return lastSentAlertTime;
    }

    /**
     * @param lastSentAlertTime the lastSentAlertTime to set
     */
    public void setLastSentAlertTime(long lastSentAlertTime)
    {
        this.lastSentAlertTime = lastSentAlertTime;
    }

    /**
     * @return the current screen
     */
    public int getCurrentScreen()
    {
        return m_iCurrentScreen;
    }

    /**
     * @param iCurrentScreen the current screen to set
     */
    public void setCurrentScreen(int iCurrentScreen)
    {
        m_iCurrentScreen = iCurrentScreen;
    }

    /**
     * @return the appAliveTime
     */
    public long getAppAliveTime()
    {
        return m_lAppAliveTime;
    }

    /**
     * @param lAppAliveTime the appAliveTime to set
     */
    public void setAppAliveTime(long lAppAliveTime)
    {
        this.m_lAppAliveTime = lAppAliveTime;
    }

    /**
     * @return the initialisationSent
     */
    public boolean getInitialisationSent()
    {
        return m_bInitialisationSent;
    }

    /**
     * @param bInitialisationSent the initialisationSent to set
     */
    public void setInitialisationSent(boolean bInitialisationSent)
    {
        this.m_bInitialisationSent = bInitialisationSent;
    }

    /**
     * @return the serverCheckPassed
     */
    public boolean getServerCheckPassed()
    {
        return m_bServerCheckPassed;
    }

    /**
     * @param bServerCheckPassed the serverCheckPassed to set
     */
    public void setServerCheckPassed(boolean bServerCheckPassed)
    {
        this.m_bServerCheckPassed = bServerCheckPassed;
    }

    /**
     * @return the permissionsDontAsk
     */
    public boolean getPermissionsDontAsk()
    {
        return m_bPermissionsDontAsk;
    }

    /**
     * @param bPermissionsDontAsk the permissionsDontAsk to set
     */
    public void setPermissionsDontAsk(boolean bPermissionsDontAsk)
    {
        this.m_bPermissionsDontAsk = bPermissionsDontAsk;
    }
    
    /**
     * @return the initialisationTag
     */
    public String getInitialisationTag()
    {
        // Null is mapped to an empty string so callers never receive null, even after
        // setInitialisationTag(null).
        return m_sInitialisationTag == null ? "" : m_sInitialisationTag;
    }

    /**
     * @param sInitialisationTag the initialisationTag to set
     */
    public void setInitialisationTag(String sInitialisationTag)
    {
        this.m_sInitialisationTag = sInitialisationTag;
    }

    /**
     * @return the lastConnectionFailure
     */
    public String getLastConnectionFailure()
    {
        // Same null-to-empty mapping as getInitialisationTag, because no failure has been recorded
        // until the setter is first called.
        return m_sLastConnectionFailure == null ? "" : m_sLastConnectionFailure;
    }

    /**
     * sets last connection failure reason
     * @param sLastConnectionFailure the last connection failure reason
     */
    public void setLastConnectionFailure(String sLastConnectionFailure)
    {
        this.m_sLastConnectionFailure = sLastConnectionFailure;
    }

    /**
     * @param iInitialisationStatus the initialisationStatus to set
     */
    public void setInitialisationStatus(int iInitialisationStatus)
    {
        // Out-of-range values are silently ignored, so a status of 4 or -1 leaves the previous
        // status in place rather than failing.
        if (iInitialisationStatus >= 0 && iInitialisationStatus < INITIALISATION_STATUS.length)
            this.m_iInitialisationStatus = iInitialisationStatus;
    }

    /**
     * @param bInitialising whether initialisation is in progress
     * @param sInitialisationFailure the initialisationFailure to set
     */
    public void updateInitialisationStatus(boolean bInitialising, String sInitialisationFailure)
    {
        // The failure text is stored even when the resulting status is not FAILED, so a stale
        // reason can remain and reappear on a later failure.
        this.m_sInitialisationFailure = sInitialisationFailure;
        
        // Order matters. Initialising wins over everything, then a server reply, then a sent but
        // unanswered message. With nothing sent and no reply, the status is REQUIRED. For example,
        // sent=true and passed=false gives FAILED (2).
        if (bInitialising)
            m_iInitialisationStatus = INITIALISATION_STATUS_INITIALISING;
        else if (m_bServerCheckPassed)//we have had a reply back from the server
            m_iInitialisationStatus = INITIALISATION_STATUS_OK;
        else if (m_bInitialisationSent)//we have not had a reply from the server
            m_iInitialisationStatus = INITIALISATION_STATUS_FAILED;
        else 
            m_iInitialisationStatus = INITIALISATION_STATUS_REQUIRED;
    }

    /**
     * @return the initialisationFailure
     */
    public String getInitialisationFailure()
    {
        return m_sInitialisationFailure;
    }

    /**
     * @param sInitialisationFailure the initialisationFailure to set
     */
    public void setInitialisationFailure(String sInitialisationFailure)
    {
        this.m_sInitialisationFailure = sInitialisationFailure;
    }

    /**
     * @return the initialisation status index
     */
    public int getInitialisationStatus()
    {
        return m_iInitialisationStatus;
    }

    /**
     * @return the initialisation status text
     */
    public String getInitialisationStatusText()
    {
        // update status on the fly if invalid
        if (m_iInitialisationStatus < 0 || m_iInitialisationStatus >= INITIALISATION_STATUS.length)
            updateInitialisationStatus(false, null);

        // Safe to index here because the check above repaired any out-of-range value. The field is
        // never set out of range by the setters, so in practice only a decoded value could trigger
        // that repair.
        String sStatus = INITIALISATION_STATUS[m_iInitialisationStatus];
        
        // The reason is appended only for FAILED and a non-null text. For example, a reason of
        // "timeout" gives "Initialisation failed - timeout".
        if (m_iInitialisationStatus == INITIALISATION_STATUS_FAILED && m_sInitialisationFailure != null)
            sStatus += " - " + m_sInitialisationFailure;
        
        return sStatus;
    }

    /**
     * @return the siRFstudioRegistered
     */
    public boolean isSiRFstudioRegistered()
    {
        return m_bSiRFstudioRegistered;
    }

    /**
     * @param bSiRFstudioRegistered the siRFstudioRegistered to set
     */
    public void setSiRFstudioRegistered(boolean bSiRFstudioRegistered)
    {
        // The compare before assigning has no other effect. The end state is the same as a plain
        // assignment.
        if (m_bSiRFstudioRegistered != bSiRFstudioRegistered)
        {        
            m_bSiRFstudioRegistered = bSiRFstudioRegistered;
        }
    }

    /**
     * @return the testMode
     */
    public boolean isTestMode()
    {
        return m_bTestMode;
    }

    /**
     * @param bTestMode the testMode to set
     */
    public void setTestMode(boolean bTestMode)
    {
        this.m_bTestMode = bTestMode;
    }

    /**
     * @return the debugMode
     */
    public boolean isDebugMode()
    {
        return m_bDebugMode;
    }

    /**
     * @param bDebugMode the debugMode to set
     */
    public void setDebugMode(boolean bDebugMode)
    {
        this.m_bDebugMode = bDebugMode;
    }

    /**
     * @return the lastStatusReport
     */
    public int getLastStatusReport()
    {
        return m_iLastStatusReport;
    }

    /**
     * @param iLastStatusReport the lastStatusReport to set
     */
    public void setLastStatusReport(int iLastStatusReport)
    {
        this.m_iLastStatusReport = iLastStatusReport;
    }

    /**
     * @return the m_iSMSPort
     */
    public int getSMSPort()
    {
        return m_iSMSPort;
    }

    /**
     * @param iSMSPort the m_iSMSPort to set
     */
    public void setSMSPort(int iSMSPort)
    {
        this.m_iSMSPort = iSMSPort;
    }

    /**
     * @return the IsFirstOptionsLoad
     */
    public boolean isFirstOptionsLoad()
    {
        return m_bIsFirstOptionsLoad;
    }

    /**
     * @param isFirstOptionsLoad the IsFirstOptionsLoad to set
     */
    public void setIsFirstOptionsLoad(boolean isFirstOptionsLoad)
    {
        m_bIsFirstOptionsLoad = isFirstOptionsLoad;
    }

    /**
     * @return the deviceType
     */
    public int getDeviceType()
    {
        return deviceType;
    }

    /**
     * @param deviceType the deviceType to set
     */
    public void setDeviceType(int deviceType)
    {
        this.deviceType = deviceType;
    }

    /**
     * Delegates to AppInfoCoding, which fills this object's fields from the parser. Exceptions
     * propagate to SettingHandler.
     */
    @Override
    protected void decodeInfo(KXmlParser parser) throws Exception
    {
        AppInfoCoding.decodeAppSettings(parser, this);
    }

    /**
     * Serialises the current field values through AppInfoCoding. It must stay symmetric with
     * decodeInfo so a saved state reloads unchanged.
     */
    @Override
    protected void encodeInfo(KXmlSerializer serializer) throws Exception
    {
        AppInfoCoding.encodeAppSettings(serializer, this);
    }

}
