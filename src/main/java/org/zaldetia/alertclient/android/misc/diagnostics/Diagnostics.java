/*
 * Collects a snapshot of app, device, queue and battery state through setters and setMiscInfo,
 * then renders it in three forms: a short separator-joined string of app version and numeric
 * binary id, a UTF-8 XML diagnostics document headed by a stylesheet instruction, or a Vector of
 * display rows grouped under one-element header rows. The XML and row forms combine this object's
 * fields with the Settings passed in and hand each part to the attribute coders.
 * PermissionAttributes handles the permissions map in both of those forms.
 */
package org.zaldetia.alertclient.android.misc.diagnostics;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.Utils;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.misc.settings.coding.AccountInfoCoding;
import org.zaldetia.alertclient.android.misc.settings.coding.AlertSettingAttributes;
import org.zaldetia.alertclient.android.misc.settings.coding.ClientAttributes;
import org.zaldetia.alertclient.android.misc.settings.coding.EnabledServiceAttributes;
import org.zaldetia.alertclient.android.misc.settings.coding.NotificationAttributes;
import org.zaldetia.alertclient.android.misc.settings.coding.RestrictionAttributes;
import org.zaldetia.alertclient.android.misc.settings.coding.StatusTypesCoding;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

public class Diagnostics
{
    /**
     * Element names shared with PermissionAttributes for the permissions and permission tags.
     */
    public final static String ELEMENT_DIAGNOSTICS = "diagnostics";
    public final static String ELEMENT_LOGS = "logs";
    public final static String ELEMENT_LOG = "log";
    public final static String ELEMENT_BATTERY_LEVELS = "battery-levels";
    public final static String ELEMENT_BATTERY_LEVEL = "battery-level";
    public final static String ELEMENT_PERMISSIONS = "permissions";
    public final static String ELEMENT_PERMISSION = "permission";
    public final static String ELEMENT_ACCURACY_LEVELS = "accuracy-levels";

    /**
     * Render types for encodeDiagnostics; only TECH_SUPPORT adds battery levels, and
     * getDiagnosticValues always uses CUSTOMER.
     */
    public final static int DIAGNOSTICS_TECH_SUPPORT = 0;
    public final static int DIAGNOSTICS_CUSTOMER = 1;

    private String m_sUserId;
    private String m_sSerialNo;
    private String m_sAppSwVersion;
    private String m_sDeviceSwVersion;
    private String m_sManufacturer;
    private String m_sDevice;
    private String m_sServerPath;
    /**
     * The string and int binary ids are set separately by the two setBinaryId overloads;
     * encodeDiagnosticsShort reads only the int one.
     */
    private String m_sBinaryId;
    private int m_iBinaryId;
    private int m_iBatteryLevel;
    private String m_sSimCardIMSI;
    private String m_sMobileNetwork;
    private String installerPackage;
    private long m_lAppStartTime;
    private long m_lDeviceTime;
    private long m_lLastConnectionResetTime;
    private long m_lLastSettingsLoadTime;
    private long m_lLastStatusTypesLoadTime;
    private int m_iCurrentScreen;
    private int m_iHttpQueueSize;
    private int m_iSmsQueueSize;
    private int m_iEmailQueueSize;
    /**
     * Passed as is to BatteryLevelAttributes; null leaves battery levels out of the XML.
     */
    private long[] m_lBatteryLevels;
    /**
     * Maps a permission name to its granted flag; null or empty produces no permission output in
     * either render.
     */
    private Hashtable<String, Boolean> permissions;
    private boolean batteryOptimised;

    public Diagnostics() {}

    public String getServerPath()
    {
        // Null reads as empty, so the stylesheet link then becomes the relative path
        // /xsl/diagnostics.xsl.
        return m_sServerPath == null ? "" : m_sServerPath;
    }

    public void setServerPath(String sServerPath)
    {
        m_sServerPath = sServerPath;
    }

    public int getCurrentScreen() {
        return m_iCurrentScreen;
    }

    public void setCurrentScreen(int iCurrentScreen) {
        this.m_iCurrentScreen = iCurrentScreen;
    }

    public int getHttpQueueSize() {
        return m_iHttpQueueSize;
    }

    public void setHttpQueueSize(int iHttpQueueSize) {
        this.m_iHttpQueueSize = iHttpQueueSize;
    }

    public int getSmsQueueSize() {
        return m_iSmsQueueSize;
    }

    public void setSmsQueueSize(int iSmsQueueSize) {
        this.m_iSmsQueueSize = iSmsQueueSize;
    }

    public int getEmailQueueSize() {
        return m_iEmailQueueSize;
    }

    public void setEmailQueueSize(int iEmailQueueSize) {
        this.m_iEmailQueueSize = iEmailQueueSize;
    }

    public void setBatteryLevels(long [] lBatteryLevels)
    {
        // Stores the caller's array reference, so later changes to that array show up in the next
        // XML render.
        this.m_lBatteryLevels = lBatteryLevels;
    }

    public void setPermissions(Hashtable<String, Boolean> permissions)
    {
        this.permissions = permissions;
    }

    /**
     * Sets the device, network, user, installer and battery optimisation info.
     */
    public void setMiscInfo(Context context)
    {
        setMobileNetwork(GeneralDeviceInfo.getNetworkName());

        setManufacturer(GeneralDeviceInfo.getManufacturerName());
        setDevice(GeneralDeviceInfo.getDeviceName());
        setDeviceSwVersion(GeneralDeviceInfo.getSoftwareVersion());

        setUserId(GeneralDeviceInfo.getUserInfo());
        setSimCardIMSI(GeneralDeviceInfo.getIMSI());
        setSerialNo(GeneralDeviceInfo.getDeviceId());
        setInstallerPackage(GeneralUtils.getInstaller());

        // The context is needed only for the battery optimisation check; the other values come
        // from static device and utility lookups, and each call overwrites the earlier values.
        setBatteryOptimised(Utils.isBatteryOptimised(context));
    }

    public int getBinaryId()
    {
        return m_iBinaryId;
    }

    public void setBinaryId(int iBinaryId)
    {
        m_iBinaryId = iBinaryId;
    }

    public String getBinaryIdString()
    {
        return m_sBinaryId;
    }

    public void setBinaryId(String sBinaryId)
    {
        m_sBinaryId = sBinaryId;
    }

    public long getLastConnectionResetTime()
    {
        return m_lLastConnectionResetTime;
    }

    public void setLastConnectionResetTime(long lLastConnectionResetTime)
    {
        m_lLastConnectionResetTime = lLastConnectionResetTime;
    }

    public String getUserId()
    {
        return m_sUserId;
    }

    public void setUserId(String sUserId)
    {
        m_sUserId = sUserId;
    }

    public String getSerialNo()
    {
        return m_sSerialNo;
    }

    public void setSerialNo(String sSerialNo)
    {
        m_sSerialNo = sSerialNo;
    }

    public int getBatteryLevel()
    {
        return m_iBatteryLevel;
    }

    public void setBatteryLevel(int iBatteryLevel)
    {
        m_iBatteryLevel = iBatteryLevel;
    }

    public long getAppStartTime()
    {
        return m_lAppStartTime;
    }

    public void setAppStartTime(long lAppStartTime)
    {
        m_lAppStartTime = lAppStartTime;
    }

    public long getDeviceTime()
    {
        return m_lDeviceTime;
    }

    public void setDeviceTime(long lDeviceTime)
    {
        m_lDeviceTime = lDeviceTime;
    }

    public long getLastSettingsLoadTime()
    {
        return m_lLastSettingsLoadTime;
    }

    public void setLastSettingsLoadTime(long lLastSettingsLoadTime)
    {
        m_lLastSettingsLoadTime = lLastSettingsLoadTime;
    }

    public long getLastStatusTypesLoadTime()
    {
        return m_lLastStatusTypesLoadTime;
    }

    public void setLastStatusTypesLoadTime(long lLastStatusTypesLoadTime)
    {
        m_lLastStatusTypesLoadTime = lLastStatusTypesLoadTime;
    }

    public String getSimCardIMSI()
    {
        return m_sSimCardIMSI;
    }

    public void setSimCardIMSI(String sSimCardIMSI)
    {
        this.m_sSimCardIMSI = sSimCardIMSI;
    }

    public String getMobileNetwork()
    {
        return m_sMobileNetwork;
    }

    public void setMobileNetwork(String sMobileNetwork)
    {
        m_sMobileNetwork = sMobileNetwork;
    }

    public String getInstallerPackage() {
        // Null reads as empty, as in getServerPath.
        return installerPackage == null ? "" : installerPackage;
    }

    public void setInstallerPackage(String installerPackage) {
        this.installerPackage = installerPackage;
    }

    public boolean isBatteryOptimised() {
        return batteryOptimised;
    }

    public void setBatteryOptimised(boolean batteryOptimised) {
        this.batteryOptimised = batteryOptimised;
    }

    public String getDevice()
    {
        return m_sDevice;
    }

    public void setDevice(String sDevice)
    {
        m_sDevice = sDevice;
    }

    public String getManufacturer()
    {
        return m_sManufacturer;
    }

    public void setManufacturer(String sManufacturer)
    {
        m_sManufacturer = sManufacturer;
    }

    public String getDeviceSwVersion()
    {
        return m_sDeviceSwVersion;
    }

    public void setDeviceSwVersion(String sDeviceSwVersion)
    {
        m_sDeviceSwVersion = sDeviceSwVersion;
    }

    public String getAppSwVersion()
    {
        return m_sAppSwVersion;
    }

    public void setAppSwVersion(String sAppSwVersion)
    {
        m_sAppSwVersion = sAppSwVersion;
    }

    public String encodeDiagnosticsShort()
    {
        // The app version must be set first, since encodeShortField reads its length. For example,
        // version 2.1 and binary id 7 give 2.1;7, while version a;b gives a;;b;7.
        return new StringBuffer()
                .append(encodeShortField(getAppSwVersion()))
                .append(';')
                .append(encodeShortField(Integer.toString(getBinaryId())))
                .toString();
    }

    /**
     * Pads a leading or trailing separator with a space and doubles every separator.
     */
    private String encodeShortField(String sValue)
    {
        // An empty value becomes one space, so every field has at least one character.
        if (sValue.length() == 0) return " ";
        // Padding an edge separator keeps its doubled form from merging with the joining
        // separator: a; becomes "a; " and then "a;; ", so the result reads "a;; ;7" rather than a
        // run of three separators.
        if (sValue.charAt(0) == ';') sValue = " " + sValue;
        if (sValue.charAt(sValue.length() - 1) == ';') sValue = sValue + " ";
        return GeneralUtils.replaceAll(sValue, ";", ";;");
    }

    /**
     * Builds "diagnostics" XML.
     */
    public String encodeDiagnostics(int iDiagnosticsType, Settings settings)
    {
        // Output is buffered in memory and decoded with the same UTF-8 charset the serializer was
        // given.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        KXmlSerializer s = new KXmlSerializer();
        try
        {
            s.setOutput(out, "UTF-8");
            s.startDocument("UTF-8", null);
            String sXslUrl = getServerPath() + "/xsl/diagnostics.xsl";
            // The stylesheet instruction is written before the root element, so it precedes the
            // diagnostics element in the document.
            s.processingInstruction("xml-stylesheet type=\"text/xsl\" href=\"" + sXslUrl + "\"");
            encodeDiagnostics(s, iDiagnosticsType, settings);
            s.endDocument();
            return new String(out.toByteArray(), "UTF-8");
        }
        catch (Exception e)
        {
            // Any failure is printed and turns into null, so callers must handle a null result.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds "diagnostics" XML.
     */
    private void encodeDiagnostics(KXmlSerializer s, int iDiagnosticsType, Settings settings) throws Exception
    {
        s.startTag(null, ELEMENT_DIAGNOSTICS);
        // Attributes are written right after the start tag and before any child element, as the
        // serializer accepts attributes only there; the child sections then follow in a fixed
        // order.
        ClientAttributes.setElementAttributes(s, new DiagnosticAttributes(this, iDiagnosticsType, settings));
        StatusTypesCoding.encodeStatusInfo(s, settings.statusInfo);
        EnabledServiceAttributes.encodeEnabledServices(s, settings.accountInfo);
        RestrictionAttributes.encodeRestrictions(s, settings.accountInfo);
        NotificationAttributes.encodeNotifications(s, settings.accountInfo);
        AlertSettingAttributes.encodeAlertSettings(s, settings.userInfo);

        // Writes nothing when permissions is null or empty.
        PermissionAttributes.encode(s, this.permissions);

        // Battery history goes only into technical support reports, and only once setBatteryLevels
        // has supplied a non-null array.
        if (iDiagnosticsType == DIAGNOSTICS_TECH_SUPPORT && m_lBatteryLevels != null)
        {
            BatteryLevelAttributes.encodeBatteryLevels(s, m_lBatteryLevels);
        }

        s.endTag(null, Diagnostics.ELEMENT_DIAGNOSTICS);
    }

    public Vector<String[]> getDiagnosticValues(Settings settings) throws Exception
    {
        // Each section starts with a one-element header row, followed by the rows the helpers
        // append; permission rows are {name, Allowed or DENIED}.
        Vector<String[]> values = new Vector<String[]>();

        values.add(new String[] {"Permissions"});
        PermissionAttributes.encode(values, this.permissions);

        values.add(new String[] {"Device Info"});
        // Device info always uses the customer render type here.
        ClientAttributes.getValues(values, new DiagnosticAttributes(this, DIAGNOSTICS_CUSTOMER, settings));

        values.add(new String[] {"Account Settings"});
        ClientAttributes.getValues(values, new AccountInfoCoding(settings.accountInfo));

        values.add(new String[] {"Alert Settings"});
        ClientAttributes.getValues(values, new AlertSettingAttributes(settings.userInfo));

        // Exceptions from the helpers propagate to the caller rather than being caught as in
        // encodeDiagnostics.
        return values;
    }
}
