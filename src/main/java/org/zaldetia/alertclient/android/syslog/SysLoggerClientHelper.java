/*
 * Links the client to the SysLogger server. It handles log requests that arrive as server requests
 * and sends the requested logs back over a dedicated HTTP sender thread. The constructor takes the
 * context and settings from the two listeners, then calls initialise, which starts the sender
 * thread and then creates the SysLogReportHelper. It then calls checkSysLogRequired, which starts
 * a report if settings already ask for one. Get-logs and cancel-logs requests update
 * settings.sysLogInfo, save it and queue a CommandResponseMessage. Every outgoing message passes
 * through addMessageToQueue, which only lets certain tx types onto the HTTP queue.
 */
package org.zaldetia.alertclient.android.syslog;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

import java.io.Serializable;
import java.util.Vector;

import org.zaldetia.alertclient.IAndroidListener;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.IOptionSelectionListener;
import org.zaldetia.alertclient.android.AlertClientActivity;
import org.zaldetia.alertclient.android.location.LocationCheckInf;
import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.menu.ScreenMenuItem;
import org.zaldetia.alertclient.android.message.CommandResponseMessage;
import org.zaldetia.alertclient.android.message.ReportMessage;
import org.zaldetia.alertclient.android.message.ServerCheckMessage;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.diagnostics.Diagnostics;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.sensor.ISensorProvider;
import org.zaldetia.alertclient.android.server.IServerTaskListener;
import org.zaldetia.alertclient.android.server.ServerRequest;
import org.zaldetia.alertclient.android.server.http.AndroidHTTPSenderThread;
import org.zaldetia.alertclient.android.server.http.HTTPSenderThread;
import org.zaldetia.alertclient.android.status.StatusInf;

/**
 * This class provides a linkage between the client and the SysLogger server.
 *
 * It handles log requests received from the SysLogger server via the AlertClient connection, and initiates reporting to the
 * server of the requested logs.
 */
public class SysLoggerClientHelper implements Serializable, ISysLoggerListener
{
  // ---------------------------------------------------------------
  // Class Types
  // ---------------------------------------------------------------

  public static enum SosEvent
  {
    OutgoingCall("Outgoing Call"),
    SosBroadcast("SOS Broadcast"),
    SosLogEvent("SOS Log Event"),

    ;

    String label;

    SosEvent(String label)
    {
      this.label = label;
    }
  }

  // ---------------------------------------------------------------
  // Members
  // ---------------------------------------------------------------

  IClientListener clientListener;
  IAndroidListener androidListener;

  /**
   * Taken from androidListener in the constructor and passed to both the sender thread and the
   * report helper.
   */
  Context context;

  /**
   * Created in startHTTPServerConnectionThread; every message that passes the tx type filter in
   * addMessageToQueue is queued here.
   */
  private HTTPSenderThread m_httpSenderThread;

  /**
   * Taken from clientListener; its sysLogInfo section holds the report flag, the sender message
   * and the index range that the request handlers write and checkSysLogRequired reads.
   */
  protected Settings settings;

  /**
   * Created in initialise after the sender thread; checkSysLogRequired and isSysLogReportRunning
   * dereference it, so calling them before initialise throws a NullPointerException.
   */
  private SysLogReportHelper reportHelper;

  // ---------------------------------------------------------------
  // Methods
  // ---------------------------------------------------------------

  public SysLoggerClientHelper(IClientListener clientListener, IAndroidListener androidListener)
  {
    this.clientListener = clientListener;
    this.androidListener = androidListener;

    // Both values must be set before initialise, because the sender thread and the report helper
    // are built from them.
    this.context = androidListener.getAndroidContext();
    this.settings = clientListener.getSettings();

    // start up the HTTP Server Connection thread
    initialise();

    // Runs after initialise so reportHelper exists; a log request saved to settings earlier
    // resumes reporting as soon as this helper is built.
    checkSysLogRequired();
  }

  private void toast(final String msg, int iDuration)
  {
    final Toast t = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
    t.show();
    // duration is in seconds, convert to ms
    new CountDownTimer(iDuration * 1000, 1000)
    {
      public void onTick(long millisUntilFinished)
      {
        t.show();
      }

      public void onFinish()
      {
        t.show();
      }
    }.start();
  }

  /**
   * The sender thread is created first because the report helper gets this object as its listener,
   * and any message it adds reaches that thread through addMessageToQueue.
   */
  public void initialise()
  {
    startHTTPServerConnectionThread();

    reportHelper = new SysLogReportHelper(clientListener, this, context);
  }

  protected void startHTTPServerConnectionThread()
  {
    boolean sendHeartbeats = false;

    // The listener handed to the thread does real work in only a few callbacks: addMessage,
    // messageSent, messageFailed, isRunning, getSettings and getAppStartTime forward to this
    // helper or to clientListener. Every other callback is a no-op or returns false, 0 or null,
    // including context() and activity().
    m_httpSenderThread = new AndroidHTTPSenderThread(context, "HTTP-syslog", sendHeartbeats, new IClientListener()
    {

      @Override
      public void initialisationComplete()
      {
      }

      @Override
      public void handleServerRequest(ServerRequest request)
      {
      }

      @Override
      public boolean isApplicationActive()
      {
        return false;
      }

      @Override
      public void applicationActive(boolean active)
      {
      }

      @Override
      public void addMessage(ReportMessage msg)
      {
        // Messages the thread hands back go through the outer tx type filter again instead of
        // straight onto the queue.
        addMessageToQueue(msg);
      }

      @Override
      public void messageSent(ReportMessage msg)
      {
        clientListener.messageSent(msg);
      }

      @Override
      public void messageFailed(ReportMessage msg)
      {
        // A failed message reaches clientListener the same way as a sent one, through the
        // messageSent callback above.
        messageSent(msg);
      }

      @Override
      public boolean isRunning()
      {
        return clientListener.isRunning();
      }

      @Override
      public void setScreen(int screen)
      {
      }

      @Override
      public Context context()
      {
        return null;
      }

      @Override
      public void finalizeApplication()
      {
      }

      @Override
      public void closeApplication()
      {
      }

      @Override
      public void stopProgress()
      {
      }

      @Override
      public void setStatus(String status, boolean shownow)
      {
      }

      @Override
      public boolean isStartupComplete()
      {
        return false;
      }

      public void doServerCheck(boolean isManualCheck)
      {
      }

      @SuppressWarnings("unchecked")
      @Override
      public void getGeneralMenuItems(Vector main)
      {
      }

      @Override
      public void toggleDebugMode()
      {
      }

      @Override
      public void closeUserSelection()
      {
      }

      @Override
      public void showMessage(String msg)
      {
      }

      @Override
      public int getCurrentScreenId()
      {
        return 0;
      }

      @Override
      public void setLocationMode(int locationMode, boolean sendReportNow)
      {
      }

      @Override
      public void doServerCheck(boolean force, boolean confirmNewConfig, boolean confirmNewSoftware)
      {
      }

      @Override
      public void doServerInitialisation(boolean force, boolean sendReport)
      {
      }

      @Override
      public void setLastScreen()
      {
      }

      @Override
      public void setStatus(String status)
      {
      }

      @Override
      public void requestProxyPassword(String proxy)
      {
      }

      @Override
      public void updateHTTPStatus(boolean enabled)
      {
      }

      @Override
      public void updateHTTPConnectingRoute(String routeInfo)
      {
      }

      @Override
      public void updateHTTPStatus(String proxyHost, String proxyPort, String proxyMsg)
      {
      }

      @Override
      public AlertClientActivity activity()
      {
        return null;
      }

      public void showMessage(String sTitle, String sMessage)
      {
      }

      @Override
      public void updatePort(String portmode)
      {
      }

      @Override
      public void updateInitialisationStatus()
      {
      }

      @Override
      public void updateInitialisationStatus(String status)
      {
      }

      public void stopLocationUpdate()
      {
      }

      @Override
      public void updateLocation(int locationMode)
      {
      }

      public void doBatteryLevelCheck()
      {
      }

      @Override
      public boolean isInitialising()
      {
        return false;
      }

      @Override
      public void getNavigationMenuItems(@SuppressWarnings("rawtypes") Vector main, int previousScreen)
      {
      }

      @Override
      public Settings getSettings()
      {
        return clientListener.getSettings();
      }

      @Override
      public void redCallModeStarted()
      {
      }

      @Override
      public void cameraStarted()
      {
      }

      @Override
      public void cameraStopped()
      {
      }

      @Override
      public void updateSensorStatus(String allStatus)
      {
      }

      @Override
      public void beepShort()
      {
      }

      @Override
      public Vector getLogMenu()
      {
        return null;
      }

      @Override
      public Vector getReportStatusMenu()
      {
        return null;
      }

      @Override
      public Diagnostics getDiagnostics()
      {
        return null;
      }

      @Override
      public void vibrate(int patternSelection)
      {
      }

      @Override
      public void beepLong()
      {
      }

      @Override
      public void updateServerCheckStatus(boolean serverOK, String serverCheck)
      {
      }

      @Override
      public void showSoftwareUpdateAvailable(String msg)
      {
      }

      public void processConfig(String taskId, ServerCheckMessage msg, boolean forceProcessing)
      {
      }

      @Override
      public void refreshOptions(boolean refreshOnly)
      {
      }

      @Override
      public void refreshStatusTypes(boolean refreshOnly)
      {
      }

      @Override
      public void bluetoothMessage(String macAddress, String message)
      {
      }

      @Override
      public void locationProviderInitialisationFailed(int locationType)
      {
      }

      @Override
      public void dialPhoneNo(String logonName)
      {
      }

      @Override
      public long getAppStartTime()
      {
       return clientListener.getAppStartTime();
      }

      @Override
      public void logToScreen(String msg)
      {
      }

      @Override
      public void getUserSelection(String title, String[] options, int xmlID, int completionItem,
          IOptionSelectionListener listener)
      {
      }

      @Override
      public void sendDiagnostics(int msgType, int msgCount)
      {
      }

      @Override
      public void reportStatus(StatusInf status, IServerTaskListener listener)
      {
      }

      public void reportLocation(LocationInf location, int reportType)
      {
      }

      @Override
      public void reportLocation(LocationInf location, int reportType, boolean sendNow)
      {
      }

      @Override
      public void cancelCustomReminder()
      {
      }

      @Override
      public void playCustomReminder()
      { 
      }

      @Override
      public void imageCaptured(byte[] imageBuffer)
      {
      }

      @Override
      public void enableReporting(boolean force)
      {
      }

      @Override
      public void updateForEnabledServices(boolean[] bLocationTypes)
      {
      }

      @Override
      public void locationUpdated(LocationInf location, LocationCheckInf check)
      {
      }

      @Override
      public boolean reportAlert(int alertType, int alertLevel, byte[] securityType_L, IServerTaskListener listener)
      {
        return false;
      }

      @Override
      public void dialRedPhoneNo(boolean processing)
      {
      }

      @Override
      public void toFront()
      {
      }

      public void toast(String msg)
      {
      }

      @Override
      public int getPreviousScreen()
      {
        return 0;
      }

      @Override
      public Vector getAlertsMenu()
      {
        return null;
      }

      @Override
      public Vector<ScreenMenuItem> getBluetoothTagMenu()
      {
        return null;
      }

      @Override
      public Vector<ScreenMenuItem> getAppStatusMenu()
      {
        return null;
      }

      @Override
      public ISensorProvider getSensorProvider()
      {
        return null;
      }

      @Override
      public void notifyUser(int type, boolean repeat, int count)
      {
      }

    }, androidListener);

    // The ordering is set before startQueue, so it applies from the first queued message.
    m_httpSenderThread.setMostRecentFirst(false);
    m_httpSenderThread.startQueue();
  }

  @Override
  public boolean checkSysLogRequired()
  {
    // Returns true only when the stored flag is set and a report has been started; otherwise
    // nothing runs and it returns false.
    if(settings.sysLogInfo.isReportLocLogs())
    {
      reportHelper.doSysLogReport();
      return true;
    }

    return false;
  }

  @Override
  public void addMessage(ReportMessage msg)
  {
    addMessageToQueue(msg);
  }

  public void addMessageToQueue(ReportMessage msg)
  {
    // A null message is ignored without any log entry.
    if (msg != null)
    {
      int msgTxType = msg.getTxType();

      // Only tx types 0 and 2 are queued; a message with tx type 1, for example, is dropped
      // without notice.
      if (msgTxType == 0 || msgTxType == 2)
      {
        // add to the HTTP queue
        m_httpSenderThread.addMessage(msg, true);
      }
    }
  }

  public void finalizeApplication()
  {
    // Guards the case where the sender thread was never created, for example when an override of
    // startHTTPServerConnectionThread did not assign it.
    if (m_httpSenderThread != null) m_httpSenderThread.finalise();
  }

  // ---------------------------------------------------------------
  // Server Request Methods
  // ---------------------------------------------------------------

  public boolean handleServerRequest(ServerRequest serverRequest)
  {
    // Returns true for the two request types handled here and false for any other type, leaving
    // that request unhandled.
    int requestType = serverRequest.getRequestType();

    switch (requestType)
    {
      case 13:
      {
        handleGetLogsRequest(serverRequest.getRequestDetail());
        return true;
      }
      case 14:
      {
        handleCancelLogsRequest(serverRequest.getRequestDetail());
        return true;
      }
    }

    return false;
  }

  protected void handleCancelLogsRequest(String requestDetail)
  {
    {
      // Clearing the flag and the message, saving, and setting the static cancel flag all happen
      // before the response is queued, so the cancellation is stored before the server hears back.
      Logger.info("Cancel Log request received", "requestDetail", requestDetail);

      settings.sysLogInfo.setReportLocLogs(false);

      //Set the string reported to the Server
      settings.sysLogInfo.setReportMessage("");

      settings.sysLogInfo.save();

      // The flag is static, so it affects every SysLogReportHelper in the process, not just this
      // helper's.
      SysLogReportHelper.setLogRequestsCancelled(true);

      addMessage(new CommandResponseMessage(31));
    }
  }

  protected void handleGetLogsRequest(String requestDetail)
  {
    // Delegates with an empty sender name, so a Locator request stored this way saves an empty
    // report message.
    handleGetLogsRequest(requestDetail, "");
  }

  public void handleGetLogsRequest(String requestDetail, String senderName)
  {
    {
      // A null requestDetail does nothing after this log line: no settings change and no response.
      Logger.info("Locator Log request received", "requestDetail", requestDetail);

      // Based on the parameter passed in the comm request, set the flag to enable reporting for that file.

      // Format of String is <Log Type>,<Start Index>,<End Index>

      if (requestDetail != null)
      {
        // Trim the string, which removes leading & trailing spaces.
        // Use split by comma to get a 3 parameters
        String result[] = requestDetail.trim().split(",");

        // Worked example: " 2,0,5 " trims to "2,0,5" and splits into three parts, giving
        // startIndex 0 and endIndex 5. "1, 2, 3" fails because Integer.parseInt does not trim "
        // 2". "1,2," splits into only two parts because split drops trailing empty strings. Every
        // such failure is caught below and logged, and no response is queued.
        try
        {
          // Check that we have received all 3 parameters
          if (result != null && result.length == 3)
          {
            // Any parse error in these three lines skips all settings changes and the response,
            // because control jumps to the catch.
            SysLogReportHelper.LogType iFileType = SysLogReportHelper.LogType.getLogType(Integer.parseInt(result[0]));
            int startIndex = Integer.parseInt(result[1]);
            int endIndex = Integer.parseInt(result[2]);

            Logger.info("Log request received", "logType", iFileType.name(), "startIndex", startIndex, "endIndex", endIndex);

            // is it a valid file type ??
            switch (iFileType)
            {
              // Only this type changes settings; it stores the flag, the sender name and the start
              // and end indices that the report helper reads.
              case Locator: 
              {
                //Flag to report Locator Logs
                settings.sysLogInfo.setReportLocLogs(true);

                //Set the string reported to the Server
                settings.sysLogInfo.setReportMessage(senderName);

                // Save the start & end index of files for reporting.
                settings.sysLogInfo.setReportLocLogsStartIndex(startIndex);
                settings.sysLogInfo.setReportLocLogsEndIndex(endIndex);

                break;
              }
              // For any other type, settings stay as they were, but the cancel flag is still
              // cleared, settings are saved and the response is queued. A Locator flag stored
              // earlier can then restart reporting below.
              default:
              {
                // other log types are not handled
              }
            }

            // Cleared on every well-formed request so that a cancel received earlier no longer
            // stops the new report.
            SysLogReportHelper.setLogRequestsCancelled(false);

            // Saved before the response and before reporting starts, so the flag and indices are
            // stored before the report helper reads them.
            settings.sysLogInfo.save();

            // wait briefly before sending the response
            GeneralUtils.sleep(1000);

            // report the response straight away
            addMessage(new CommandResponseMessage(30));

            // Start reporting
            if (!isSysLogReportRunning())
            {
              // Skipped while a report is running, so no second report starts; the new indices are
              // already saved in settings.
              checkSysLogRequired();
            }
          }
          else
          {
            // Reuses the catch below, so a wrong parameter count is logged the same way as a parse
            // error.
            throw new Exception("Invalid no. of params");
          }
        }
        catch (Throwable t)
        {
          // Catches Throwable, so a failure here never reaches handleServerRequest, which still
          // returns true for the request.
          Logger.error("Error request to send logs '" + requestDetail + "'", t);
        }
      }
    }
  }

  // ---------------------------------------------------------------
  // Other Methods
  // ---------------------------------------------------------------

  public Settings getSettings()
  {
    return settings;
  }

  public void vibrate(int patternSelection)
  {
  }

  @Override
  public boolean isSysLogReportRunning()
  {
    // Delegates to the report helper, which must already exist; initialise guarantees this once
    // the constructor has run.
    return reportHelper.isSysLogReportRunning();
  }

}
