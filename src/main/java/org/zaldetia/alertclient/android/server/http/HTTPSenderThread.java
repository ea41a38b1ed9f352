/*
 * Base for report senders that post to an HTTP server: sendMessage checks data coverage, resolves
 * the server URL, hands the request to the subclass's sendMessageHttp, and counts failures until a
 * failure mode starts cycling mobile data. When WiFi control is on, a broadcast receiver records
 * the user's own WiFi choices, and handleConnectionFailure switches WiFi off for a time; a Handler
 * timer switches it back on. checkConnection forces a close of any connection whose start time is
 * over four minutes old. Static helpers build multipart form bodies and read whole responses.
 */
package org.zaldetia.alertclient.android.server.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import org.zaldetia.alertclient.IAndroidListener;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.message.FileMessageItem;
import org.zaldetia.alertclient.android.message.ReportMessage;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.server.ReportSenderThread;

public abstract class HTTPSenderThread extends ReportSenderThread
{
    /**
     * Milliseconds (15 s), returned by getRetryTime.
     */
    final int RETRY_TIME = 15 * 1000;

    /**
     * Failure mode lasts until more than this many seconds have passed since it began;
     * determineHttpFailureState then clears it.
     */
    final int HTTP_FAILURE_MODE_DURATION = 120;
    /**
     * Failure mode starts after this many consecutive failures, or after HTTP_FAILURE_MODE_TIMEOUT
     * seconds since the first failure of the run, whichever comes first.
     */
    final int HTTP_FAILURE_MODE_COUNT = 1000;
    final int HTTP_FAILURE_MODE_TIMEOUT = 120;


    boolean m_bSecureConn;
    private boolean connectionFailureMode;
    private int connectionFailureCount;
    /**
     * Stamped by sendMessage when an attempt starts with a zero failure count; 0 means no run of
     * failures is being timed.
     */
    private long connectionFailureCheckStart;
    private long connectionFailureModeStart;
    /**
     * Set each time checkConnection forces a close.
     */
    private long m_lLastConnectionResetTime;
    protected long m_lConnectionStartTime;
    /**
     * Multipart boundary text; getParameterData takes its boundary as a parameter.
     */
    protected String m_sFormBoundary = "---------------------------7d226f700d0";
    protected boolean m_bCertificateError;


    public HTTPSenderThread(String sName, boolean wifiControl, Context oContext, IClientListener oClientListener, IAndroidListener oAndroidListener)
    {
        super(sName, oContext, oClientListener, oAndroidListener);
        // Runs after super because it reads clientListener and context.
        initialiseWifiControl(wifiControl);
    }

    /**
     * ignoreWifiChange marks that the next final WiFi state broadcast was caused by
     * setWifiEnabled, so it is not saved as the user's choice; wifiControl gates all WiFi
     * handling.
     */
    private boolean ignoreWifiChange, wifiControl;
    /**
     * Despite the name, set on every ENABLED or DISABLED broadcast; handleConnectionFailure waits
     * a buffer time after it before switching WiFi off again.
     */
    private long lastWifiDisabledTime;

    private void initialiseWifiControl(boolean wifiControl)
    {
        this.wifiControl = wifiControl;
        if (!wifiControl) return;

        // Brings WiFi back to the state last saved as the user's choice.
        if (clientListener.getSettings().userInfo.isWifiFailureControl()) {
            setWifiEnabled(clientListener.getSettings().userInfo.isWifiUserHasEnabled());
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                Boolean wifiUserHasEnabled = null;

                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {

                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

                    switch(wifiState) {
                        case WifiManager.WIFI_STATE_ENABLING:
                            Logger.info("WiFi is enabling");
                            break;
                        case WifiManager.WIFI_STATE_ENABLED:
                            Logger.info("WiFi has been enabled");
                            break;
                        case WifiManager.WIFI_STATE_DISABLING:
                            Logger.info("WiFi is disabling");
                            break;
                        case WifiManager.WIFI_STATE_DISABLED:
                            Logger.info("WiFi has been disabled");
                            break;
                        case WifiManager.WIFI_STATE_UNKNOWN:
                            Logger.info("WiFi state unknown");
                            break;
                    }

                    // Only final states change the stored choice; ENABLING, DISABLING and UNKNOWN
                    // are just logged.
                    if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        // Changes made by this class itself are not recorded as the user's choice
                        if (!ignoreWifiChange) {
                            wifiUserHasEnabled = wifiState == WifiManager.WIFI_STATE_ENABLED;
                        }
                        else {
                            // The flag is cleared by one final-state broadcast, so only the change
                            // this class requested is skipped.
                            ignoreWifiChange = false;
                        }

                        lastWifiDisabledTime = System.currentTimeMillis();
                    }
                }

                // Null means the broadcast was not a user change, so nothing is saved.
                if (wifiUserHasEnabled != null) {
                    Logger.info("Updating WiFi user choice", "enabled", wifiUserHasEnabled);

                    clientListener.getSettings().userInfo.setWifiUserHasEnabled(wifiUserHasEnabled);
                    clientListener.getSettings().userInfo.save();
                }
            }
        };

        context.registerReceiver(receiver, intentFilter);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, and
     * wifiExpired runs on that thread.
     */
    private final Handler wifiExpiryHandler = new Handler();
    private final Runnable wifiExpired = new WifiExpiredRunnable();

    /**
     * Posted by setWifiEnabled(false, timeout); it passes a zero timeout, so no new timer is set,
     * and it still respects the user's saved preference.
     */
    class WifiExpiredRunnable implements Runnable
    {
        @Override
        public void run() {
            try {
                Logger.info("WiFi disable expired. Re-enabling WiFi");
                HTTPSenderThread.this.setWifiEnabled(true, 0);
            }
            catch (Exception error) {
                Logger.error("Error re-enabling WiFi after expiry", error);
            }
        }
    }

    protected void setWifiEnabled(boolean enable) {
        setWifiEnabled(enable, 0);
    }

    /**
     * Returns early when WiFi control or failure control is off, when WiFi is already in the
     * wanted state, or when enabling would override a user who left WiFi off. For example, a
     * request to turn WiFi off while it is already off logs and exits without posting a timer.
     */
    protected void setWifiEnabled(boolean enable, long timeout) {
        if (!wifiControl) return;
        if (!clientListener.getSettings().userInfo.isWifiFailureControl()) return;

        boolean wifiEnabled = isWifiEnabled();

        if (enable == wifiEnabled) {
            Logger.info("WiFi already " + (!enable ? "OFF" : "ON"));
            return;
        }

        if (enable && !clientListener.getSettings().userInfo.isWifiUserHasEnabled()) {
            Logger.info("Not turning on WiFi due to user preference");
            return;
        }

        if (!enable && timeout > 0) {
            Logger.info("Registering WiFi expiry timeout", "timeout", timeout);
            // Removing first keeps a single pending re-enable, so a new failure pushes the expiry
            // out instead of stacking timers.
            try { wifiExpiryHandler.removeCallbacks(wifiExpired); }
            catch (Exception error) {
                Logger.error("Error removing WiFi expiry callbacks", error);
            }
            try { wifiExpiryHandler.postDelayed(wifiExpired, timeout); }
            catch (Exception error) {
                Logger.error("Error posting WiFi expiry callbacks", error);
            }
        }

        try {
            Logger.info("Turning WiFi " + (enable ? "ON" : "OFF"));
            // Set before the manager call so the broadcast it causes is not saved as the user's
            // choice.
            ignoreWifiChange = true;
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(enable);
        }
        catch (Exception error) {
            Logger.error("Error turning WiFi " + (!enable ? "OFF" : "ON"), error);
        }
    }

    private boolean isWifiEnabled() {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            return wifiManager.isWifiEnabled();
        }
        catch (Exception error) {
            Logger.error("Error checking WiFi state", error);
            // On error WiFi is treated as on, so setWifiEnabled(true) then exits as already ON.
            return true;
        }
    }

    public long getLastConnectionResetTime()
    {
        return m_lLastConnectionResetTime;
    }

    public void checkConnection()
    {
        long lElapsed = System.currentTimeMillis() - m_lConnectionStartTime;

        // A start time of 0 disables the check; for example, a start 240001 ms ago forces
        // closeNetworkConnection.
        if (m_lConnectionStartTime > 0
        &&  lElapsed > 4 * 60 * 1000)
        {
            m_lLastConnectionResetTime = System.currentTimeMillis();
            Logger.warn("Forcing closure of possible hung connection");
            closeNetworkConnection();
        }
    }

    public int getRetryTime()
    {
        return RETRY_TIME;
    }

    @Override
    public boolean sendMessage(ReportMessage oMessage, boolean bSecure)
    {
        boolean bResult = false;

        // Out of coverage goes through handleConnectionFailure and returns false without counting
        // a failure or timing a run.
        if (!GeneralDeviceInfo.isInDataCoverage()) {
            handleConnectionFailure(new Exception("Out of data coverage"));
        }
        else {
            String sURL = getURL(bSecure);

            if (sURL != null)
            {
                Logger.trace("URL is: " + sURL);

                if (connectionFailureCount == 0) {
                    connectionFailureCheckStart = System.currentTimeMillis();
                }

                bResult = sendMessageHttp( oMessage, sURL );

                // Any success clears the count and both timers, ending failure mode.
                if (bResult) {
                    resetConnectionFailures();
                }

                if (!bResult)
                {
                    connectionFailureCount++;
                    determineHttpFailureState();

                    // Cycle mobile data to try to recover the connection
                    if (connectionFailureMode) {
                        setMobileDataEnabled(false);
                        GeneralUtils.sleep(10 * 1000);
                        setMobileDataEnabled(true);
                    }
                }
            }
            else
            {
                Logger.error("Null URL");
                m_sFailureReason = "Valid connection not found";
            }
        }

        return bResult;
    }


    /**
     * Subclasses perform the request and return true on success.
     */
    abstract protected boolean sendMessageHttp(ReportMessage oMessage, String sURL);
    abstract protected void closeNetworkConnection();


    /**
     * Calls setMobileDataEnabled on the ConnectivityManager's runtime class through reflection;
     * any Throwable is logged, so callers never see a failure.
     */
    private void setMobileDataEnabled(boolean enable) {
        Logger.debug("Setting mobile data state", "enabled", enable);

        try {
            final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final Class<?> conmanClass = Class.forName(conman.getClass().getName());
            final Method setMobileDataEnabledMethod = conmanClass.getMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);
            setMobileDataEnabledMethod.invoke(conman, enable);

            Logger.info("Mobile data state changed", "enabled", enable);
        }
        catch (Throwable error) {
            Logger.error("Error setting mobile data state to: " + (!enable ? "disabled" : "enabled"), error);
        }
    }

    /**
     * Worked run: the first failure happens at t=0 s and failures keep coming. At t=130 s, 130 ≥
     * 120, so the mode start is stamped, the mode is not yet expired, and failure mode turns on.
     * At t=251 s, more than 120 s have passed since t=130, so the mode is cleared and every
     * counter resets. The next failure then starts a fresh run.
     */
    private void determineHttpFailureState() {

        Logger.trace();
        boolean maximumFailures = connectionFailureCount >= HTTP_FAILURE_MODE_COUNT;

        boolean failureModeTimeout = connectionFailureCheckStart > 0
                && GeneralUtils.getSecondsElapsed(connectionFailureCheckStart) >= HTTP_FAILURE_MODE_TIMEOUT;

        boolean inFailureMode = maximumFailures || failureModeTimeout;

        // Stamped only once per run, so the duration counts from when the mode first started.
        if (connectionFailureModeStart == 0 && inFailureMode) {
            connectionFailureModeStart = System.currentTimeMillis();
        }

        boolean inFailureModeTimeout = isHttpFailureModeExpired();

        if (inFailureMode && !inFailureModeTimeout) {
            Logger.debug("In HTTP failure mode");
        }

        connectionFailureMode = inFailureMode && !inFailureModeTimeout;

        // After expiry the state is wiped, so failure mode can only return after a new run reaches
        // a threshold.
        if (inFailureMode && inFailureModeTimeout) {
            resetConnectionFailures();
        }
    }

    private void resetConnectionFailures() {
        connectionFailureCount = 0;
        connectionFailureModeStart = 0;
        connectionFailureCheckStart = 0;
        connectionFailureMode = false;
    }

    private boolean isHttpFailureModeExpired() {
        long inFailureModeSeconds = GeneralUtils.getSecondsElapsed(connectionFailureModeStart);
        return inFailureModeSeconds > HTTP_FAILURE_MODE_DURATION;
    }

    /**
     * Re-evaluates before answering, so expiry applies even without new failures; this may reset
     * the counters as a side effect.
     */
    public boolean isInHttpFailureMode() {
        determineHttpFailureState();
        return connectionFailureMode;
    }

    @Override
    protected boolean isTestMessageRequired()
    {
        return false;
    }

    protected void handleRequestFailure(String sReason)
    {
        Logger.logCall();
    }


    /**
     * Returns the part after the last dot: "a.b.C" gives "C", a name with no dot is returned as
     * is, and null gives null.
     */
    protected String getClassName(String sClassName)
    {
        String sResult = null;

        if (sClassName != null)
        {
            int iIndex = sClassName.lastIndexOf('.');

            if (iIndex != -1)
            {
                sResult = sClassName.substring(iIndex + 1);
            }
            else
            {
                sResult = sClassName;
            }
        }

        return sResult;
    }


    protected void handleConnectionFailure(Throwable oError)
    {
        Logger.error("Connection failure", oError);

        // Uses the error message, or falls back to the error's simple class name when the message
        // is null.
        m_sFailureReason = oError.getMessage();

        if (m_sFailureReason == null)
        {
            m_sFailureReason = getClassName(oError.getClass().getName());
        }

        if (m_sFailureReason == null)
        {
            m_sFailureReason = getClassName(oError.getClass().toString());
        }

        setLastConnectionOK(false);

        // Temporarily turn WiFi off when a WiFi connection fails
        if (isWifiEnabled() && isWifiConnected()
        &&  GeneralUtils.getSecondsElapsed(lastWifiDisabledTime) >= clientListener.getSettings().userInfo.getWifiFailBufferTime()) {
            // The fail period is multiplied by 1000 to give Handler milliseconds; for example, 60
            // becomes 60000.
            setWifiEnabled(false, clientListener.getSettings().userInfo.getWifiFailPeriod() * 1000);
        }
    }

    private boolean isWifiConnected() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return info != null && info.isConnected();
        }
        catch (Exception error) {
            Logger.error("Error checking WiFi connectivity", error);
            // On error WiFi counts as connected, so a failure may still switch it off.
            return true;
        }
    }

    public String getServerPath()
    {
        String sResult = settings.accountInfo.getServerPath();

        // A null or empty configured path falls back to the built-in URL.
        if (sResult == null || sResult.length() == 0)
        {
            sResult = "https://alerts.example/callback/dweb2";
        }

        return sResult;
    }

    @Override
    public int getReportType()
    {
        return 0;
    }

    protected String getURL( boolean bSecure )
    {
        return getServerPath();
    }

    /**
     * Reads in 256-byte chunks until end of stream and returns every byte; the stream is left
     * open.
     */
    public static byte[] readResponse(InputStream oIn)
    throws IOException, Exception
    {
        ByteArrayOutputStream oOut = new ByteArrayOutputStream();
        BufferedInputStream oBIn = new BufferedInputStream(oIn);
        byte[] abData = new byte[256];
        int iRead;

        while((iRead = oBIn.read(abData, 0, abData.length)) != -1)
        {
            oOut.write(abData, 0, iRead);
        }

        return oOut.toByteArray();
    }


    /**
     * Builds a multipart/form-data body: each String value becomes a field and each
     * FileMessageItem becomes a file part, and any other value type is skipped. A null or empty
     * table gives an empty array. For one entry k="v" with boundary B the result is
     * "--B\r\ncontent-disposition: form-data; name=\"k\"\r\n\r\nv\r\n--B--\r\n".
     */
    public static byte[] getParameterData(Hashtable oParameters, String sFormBoundary)
    throws IOException, Exception
    {
        ByteArrayOutputStream oStream = new ByteArrayOutputStream();

        if (oParameters != null && oParameters.size() > 0)
        {
            String sKey;
            Object oData;
            Enumeration oKeys = oParameters.keys();

            oStream.write(("--" + sFormBoundary).getBytes());

            while (oKeys.hasMoreElements())
            {
                // Keys must be Strings or the cast throws; the order follows the Hashtable's
                // enumeration, not insertion order.
                sKey = (String)oKeys.nextElement();

                oData = oParameters.get(sKey);

                if (oData instanceof String)
                {
                    oStream.write(("\r\ncontent-disposition: form-data; name=\"" + sKey + "\"\r\n\r\n").getBytes());
                    // Only String values are encoded as UTF-8; the header text uses the platform
                    // default charset.
                    oStream.write(((String)oData).getBytes("UTF-8"));
                    oStream.write(("\r\n--" + sFormBoundary).getBytes());
                }
                else if (oData instanceof FileMessageItem)
                {
                    FileMessageItem oFileData = ((FileMessageItem)oData);
                    oStream.write(("\r\ncontent-disposition: form-data; name=\"" + sKey + "\"; filename=\"" + oFileData.getFilename() + "\"\r\n").getBytes());
                    oStream.write(("Content-Type: " + oFileData.getContentType() + "\r\n").getBytes());
                    oStream.write(("Content-Transfer-Encoding: " + oFileData.getContentEncoding() + "\r\n\r\n").getBytes());
                    oStream.write(oFileData.getContent());
                    oStream.write(new String("\r\n--" + sFormBoundary).getBytes());
                }
            }

            // Appended after the last boundary, this closes the body with "--".
            oStream.write(new String("--\r\n").getBytes());
        }

        return oStream.toByteArray();
    }


    protected void closeConnection(InputStream oIn, OutputStream oOut, ByteArrayOutputStream oBOut)
    {
        // The streams are not used; all closing is left to the subclass's closeNetworkConnection.
        closeNetworkConnection();
    }

    public static boolean isDataRoutable()
    {
        return !GeneralDeviceInfo.isOutOfCoverage();
    }
}
