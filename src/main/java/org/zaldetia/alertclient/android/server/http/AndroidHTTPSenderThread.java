/*
 * Sends report messages to a server as multipart form POSTs over an HTTPS-capable connection on
 * Android. A 45-second wake-up alarm serves as a stale-connection check. sendMessageHttp arms that
 * alarm and records a start time before connecting, then writes the encoded parameters and reads
 * the response into the message. Its finally block cancels the alarm, clears the start time and
 * closes the streams. The open connection lives in the shared field m_hc, which
 * closeNetworkConnection disconnects and clears, and the alarm's broadcast reaches checkConnection
 * through a receiver registered at construction.
 */
package org.zaldetia.alertclient.android.server.http;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.zaldetia.alertclient.IAndroidListener;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.message.AlertMessage;
import org.zaldetia.alertclient.android.message.LocationMessage;
import org.zaldetia.alertclient.android.message.ReportMessage;
import org.zaldetia.alertclient.android.message.TestMessage;
import org.zaldetia.alertclient.android.misc.Base64;

public class AndroidHTTPSenderThread extends HTTPSenderThread{

    public AndroidHTTPSenderThread(Context context, String serverURL, boolean missingMessagesOnStart, IClientListener clientListener,
            IAndroidListener androidListener)
    {
       super(serverURL,missingMessagesOnStart, context,  clientListener, androidListener);
       // Queues a test message straight away and registers the alarm receiver, so the check exists
       // before any send can arm the alarm.
       addMessage(new TestMessage(), true);
       initialiseStaleConnectionCheck();
    }

    protected void initialiseStaleConnectionCheck(){
        // Whenever the alarm broadcast with CONN_CHECK_ACTION arrives, the receiver calls
        // checkConnection on this sender.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                checkConnection();
            }
        }, new IntentFilter(CONN_CHECK_ACTION));
    }
    
    /**
     * The same action string builds both the receiver's IntentFilter and the alarm's Intent, so
     * the two must stay identical for the alarm to reach the receiver.
     */
    final String CONN_CHECK_ACTION = "org.zaldetia.tecsos.android.core.STALE_CONN_CHECK";

    private PendingIntent getConnectionCheckIntent()
    {
        final Intent intent = new Intent(CONN_CHECK_ACTION);
        // Request code 0 and the same action yield a matching PendingIntent on every call, which
        // is what lets cancel find the alarm that set registered.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    AlarmManager connCheckManager;
    
    /**
     * Acts only after setConnectionCheckTime has created the manager; it fetches the AlarmManager
     * service again and cancels the pending broadcast.
     */
    private void cancelConnectionCheck(){
        if (connCheckManager != null)
        {
            connCheckManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            connCheckManager.cancel(getConnectionCheckIntent());
        }
    }

    private void setConnectionCheckTime(){
        if (connCheckManager == null)
        {
            connCheckManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            
        }
        // RTC_WAKEUP fires even while the device sleeps, 45000 ms (45 s) from now; setting the
        // same PendingIntent again replaces any earlier alarm.
        connCheckManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 45000L, getConnectionCheckIntent());
    }
    

    @Override
    protected void closeNetworkConnection()
    {
        // Returns early when no send has opened a connection, or when an earlier close has already
        // cleared it.
        if (m_hc == null)
        {
            Logger.info("Null conn");
            return;
        }
        
        try
        {
            m_hc.disconnect();
            // Clearing the field makes a second close log "Null conn" instead of disconnecting
            // twice.
            m_hc = null;
            Logger.info("Closed conn");
        }
        catch (Throwable t)
        {
            Logger.info("Conn close exception: " + t.getMessage());
        }
    }

    /**
     * Current connection, shared between sendMessageHttp and closeNetworkConnection.
     */
    HttpURLConnection m_hc = null;
    
    @Override
    protected boolean sendMessageHttp(ReportMessage message, String localServerURL)
    {
        // Codes in the final log: 1 means a 200 status with a rejected response, 2 an IOException,
        // 3 any other Throwable, 4 a non-200 status.
        int failureCode = 1;

        int sent = 0;
        int received = 0;

        OutputStream os = null;
        InputStream is = null;
        m_hc = null;

        try {
            // Set the timeout check first
            setConnectionCheckTime();
            // Send start time; the finally block resets it to 0.
            m_lConnectionStartTime = System.currentTimeMillis();

            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null arguments make the TLS context use the platform's default key managers, trust
            // managers and randomness source.
            ctx.init((KeyManager []) null, (TrustManager []) null, (SecureRandom) null);
            SSLSocketFactory factory = ctx.getSocketFactory();
            SSLSocketFactory wrappedFactory = new NoSSLv3SocketFactory(factory);

            // This default is static and process-wide, so every later HttpsURLConnection in the
            // app uses the wrapped factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(wrappedFactory);

            Logger.info("Connecting to server..." + ((settings.appInfo.isDebugMode()) ? (" '" + localServerURL + "'") : ""));

            // openConnection only creates the connection object; the network contact happens when
            // the streams are requested, so the next log line comes first.
            m_hc = (HttpURLConnection)new URL(localServerURL).openConnection();

            Logger.info("Connected to server.");

            // Connect and read timeouts of 30 s each fit inside the 45 s alarm window.
            m_hc.setConnectTimeout(30000);
            m_hc.setReadTimeout(30000);
            m_hc.setRequestMethod("POST");
            m_hc.setDoOutput(true);
            m_hc.setDoInput(true);

            // use proxy authentication if required
            if (settings.userInfo.getProxyUsername().length() > 0) {
                // Builds "user:password" for Basic auth, preferring the stored password over the
                // cached one; with both empty it sends "user:" alone.
                String auth = "";
                Logger.info("Proxy auth prop for " + settings.userInfo.getProxyUsername());
                auth += settings.userInfo.getProxyUsername() + ":";

                if (settings.userInfo.getProxyPassword().length() > 0) {
                    auth += settings.userInfo.getProxyPassword();
                } else if (settings.userInfo.getProxyPasswordCached().length() > 0) {
                    auth += settings.userInfo.getProxyPasswordCached();
                }

                String encodedAuth = Base64.encode(auth);
                m_hc.setRequestProperty("Authorization", "Basic " + encodedAuth);
            }

            if (settings.appInfo.isDebugMode()) {
                Logger.info("Setting Request Properties");
            }

            // set required properties and content type for form data
            m_hc.setRequestProperty("User-Agent", "Profile/MIDP-1.0, Configuration/CLDC-1.0");
            m_hc.setRequestProperty("Content-Language", "en-GB");
            // The boundary declared here must be the same m_sFormBoundary passed to
            // getParameterData below, or the server cannot split the body.
            m_hc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + m_sFormBoundary);

            if (message instanceof AlertMessage)
            {
                System.out.println();
            }

            // The accuracy category is set on the message before getMessageParameters is called.
            if (message instanceof LocationMessage) {
                if (((LocationMessage) message).getLocation() != null) {
                    ((LocationMessage) message).setAccuracyCategory(((LocationMessage) message).getLocation().getLocationAccuracyCategory(settings));
                }
            }

            Hashtable params = message.getMessageParameters();

            if (settings.appInfo.isDebugMode() && params != null)
            {
                Enumeration enumId = params.keys();

                while (enumId.hasMoreElements()) {
                    String key = enumId.nextElement().toString();
                    Logger.info("Param: " + key + " := " + params.get(key).toString());
                }
            }

            byte[] data = getParameterData(params, m_sFormBoundary);
            // Content-Length is the byte count of the encoded body, which is also added to the Tx
            // total.
            m_hc.setRequestProperty("Content-Length", Integer.toString(data.length));

            if (settings.appInfo.isDebugMode())
                Logger.info("Opening Streams");

            os = m_hc.getOutputStream();
            os.write(data);

            sent += data.length;

            is = m_hc.getInputStream();

            if (settings.appInfo.isDebugMode())
                Logger.info("Reading Response");
            
            byte[] response = readResponse(is);

            received = response.length;

            message.setResponse(response);
            // Defaults to -1 before the real status code is read.
            message.setResponseCode(-1);
            if (m_hc != null)
                message.setResponseCode(m_hc.getResponseCode());

            // A 200 marks the connection as working even when the application response is
            // rejected; the failure reason then comes from the body, or becomes "Response Code:
            // 200" if the body is blank.
            if (message.getResponseCode() == 200) {
                setLastConnectionOK(true);
                if (message.isResponseOK()) {
                    return true;
                }
                m_sFailureReason = message.getResponse();
                if (m_sFailureReason == null || m_sFailureReason.trim().length() == 0) {
                    m_sFailureReason = "Response Code: " + message.getResponseCode();
                }
            } else {
                // Other statuses report a reason such as "RC: 500: <body>", with the suffix only
                // when the body is non-blank.
                failureCode = 4;
                String response2 = message.getResponse();
                handleConnectionFailure(new Exception("RC: "
                        + message.getResponseCode()
                        + ((response2 != null && response2.trim().length() > 0) ?
                                (": " + response2) : ("")
                        )));
            }
        }
        catch (IOException e) {
            failureCode = 2;
            handleConnectionFailure(e);

            String msg = e.getMessage();
            // Only a message that starts with this certificate text sets the certificate-error
            // flag.
            if (msg != null && msg.indexOf("Certificate was issued by an unrecognized entity") == 0) {
                m_bCertificateError = true;
            }
        }
        catch (Throwable t) {
            failureCode = 3;
            handleConnectionFailure(t);
        }
        finally
        {
            try
            {
                // Cancelling the alarm first keeps the stale check from firing after this send has
                // finished, on success or failure.
                cancelConnectionCheck();
                m_lConnectionStartTime = 0;
                closeConnection(is, os, null);
                Logger.info("HTTP Data (Tx:Rx) - " + Integer.toString(sent) + ":" + Integer.toString(received) + " - " + message.getFriendlyName());
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }

        // Failure handling runs only when the last-connection flag is not set. A 200 status sets
        // it even when the message itself failed.
        if (!isLastConnectionOK()) {
            // mark the message as a failure
            handleRequestFailure(message.getFriendlyName());

            // insert a test message into the message queue (if required)
            if (message.isHighPriority() && isTestMessageRequired()) {
                // A new test message is queued only for high-priority messages, and only when
                // isTestMessageRequired agrees.
                clientListener.addMessage(new TestMessage());
            }
        }

        // Reached on every path except a 200 status whose response isResponseOK accepts.
        Logger.info("HTTP error (" + message.getFriendlyName() + "): " + m_sFailureReason + " (" + failureCode + ")");
        return false;
    }
}
