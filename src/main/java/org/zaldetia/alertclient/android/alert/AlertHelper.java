package org.zaldetia.alertclient.android.alert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.zaldetia.alertclient.IApplicationListener;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.IOptionSelectionListener;
import org.zaldetia.alertclient.android.ClientIntent;
import org.zaldetia.alertclient.android.lockscreen.ILockScreen;
import org.zaldetia.alertclient.android.lockscreen.ILockScreenListener;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.message.AlertMessage;
import org.zaldetia.alertclient.android.message.AmberSyncMessage;
import org.zaldetia.alertclient.android.message.ReportMessage;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.notification.NotifyCode;
import org.zaldetia.alertclient.android.screen.alert.IAlertHelper;
import org.zaldetia.alertclient.android.screen.alert.IAlertScreenHelper;
import org.zaldetia.alertclient.android.sensor.ISensorProvider;
import org.zaldetia.alertclient.android.server.IServerTaskListener;

/**
 *
 * Handles alert reporting and cancellation
 */
public class AlertHelper implements IAlertHelper, IServerTaskListener, IRedButtonListener, Serializable, ILockScreenListener {
  /**
   * Guards the alert state, the expiry time and reminder scheduling across broadcasts and server
   * callbacks.
   */
  private final Object m_lockObject = new Object();

  protected IClientListener clientListener;
  private Settings settings;

  protected RedButtonHelper m_redButtonHelper;
  protected RedCallHelper m_redCallHelper;
  protected SensorAlertHelper m_sensorHelper;

  private IAlertScreenHelper m_IAlertScreenHelper;

  // dates/times
  private int m_iCurrentAlertState;

  private long m_lAmberExpiryTime;
  private boolean m_bAmberExpiryReminderGiven;
  private long m_lNextAmberReminderRepeatTime;

  private long lastStatusUpdate;

  AlarmManager amberDelayManager;
  AlarmManager amberCheckManager;

  /**
   * A separate lock for the amber button paint timer only.
   */
  private final Object lockAmberTimer = new Object();
  private Timer timerAmberButtonPaint;
  private long amberButtonPaintPeriod;

  AlertMessage m_lastAlertMessageReport;

  private ILockScreen lockScreen;

  /**
   * Indexes of alert reports already handled, used so that a repeated completion is ignored.
   */
  private Vector<Integer> handledMessages = new Vector<Integer>();;

  public AlertHelper(IClientListener clientListener,
                     IApplicationListener applicationListener)
  {
    this.clientListener = clientListener;

    settings = clientListener.getSettings();

    m_redButtonHelper = new RedButtonHelper(this, applicationListener, clientListener);
    m_redCallHelper = new RedCallHelper(clientListener);
    m_sensorHelper = new SensorAlertHelper(clientListener);

    // A state of -1 means unknown; 1 means amber is active.
    m_iCurrentAlertState = -1; // unknown, at least until sync

    // Both broadcast receivers are registered before any alarm can fire, and startAmberCheck also
    // schedules the first check one second ahead.
    startAmberSyncDelay();
    startAmberCheck();
  }

  public void setLockScreen(ILockScreen lockScreen)
  {
    this.lockScreen = lockScreen;
  }

  protected void startAmberSyncDelay()
  {
    Logger.logCall();

    BroadcastReceiver receiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        Logger.trace("Received broadcast",
                    "action", intent != null ? intent.getAction() : "null");
        synchroniseAmber(false);
      }
    };
    IntentFilter filter = new IntentFilter("org.zaldetia.alertclient.android.DELAY_AMBER_SYNC");
    clientListener.context().registerReceiver(receiver, filter);
  }

  protected void setAmberSyncDelay(int secondsToDelay)
  {
    Logger.trace("Set amber sync delay",
                 "secondsToDelay", secondsToDelay);

    Intent intent = new Intent("org.zaldetia.alertclient.android.DELAY_AMBER_SYNC");
    // FLAG_UPDATE_CURRENT with a fixed request code reuses one PendingIntent, so each call
    // replaces the earlier pending delay instead of adding another alarm.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(clientListener.context(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    if (amberDelayManager == null)
      amberDelayManager = (AlarmManager)clientListener.context().getSystemService(Context.ALARM_SERVICE);

    // The delay is in seconds, so 60 schedules the sync one minute ahead. RTC_WAKEUP lets the sync
    // run while the device sleeps.
    amberDelayManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + secondsToDelay * 1000, pendingIntent);
  }

  public boolean isShakeAlertSupported()
  {
    return m_sensorHelper.isShakeAlertSupported();
  }

  public boolean isMandownAlertSupported()
  {
    return m_sensorHelper.isMandownAlertSupported();
  }

  /**
   * Enable/disable shake-to-alert
   * @param enableShake
   */
  public void setShakeEnabled(boolean enableShake)
  {
    // Shake and man-down share one motion sensor, so it is switched on when either is wanted. A
    // false flag passed in does not stop the sensor while the other feature is still enabled.
    boolean enableMandown = enableShake || isMandownEnabled();

    updateMotionSensor(enableMandown);
  }

  public void setMandownEnabled(boolean enableMandown)
  {
    // Like setShakeEnabled, the shared motion sensor stays on while shake is still enabled.
    boolean enableShake = enableMandown || isShakeEnabled();

    updateMotionSensor(enableShake);
  }

  private void updateMotionSensor(boolean enable)
  {
    if (enable)
      m_sensorHelper.startMotionSensor();
    else
      m_sensorHelper.stopMotionSensor();
  }

  @Override
  public boolean isShakeEnabled()
  {
    if (!settings.userInfo.isShakeAlertEnabled())
      return false;

    // With amber-only mode set, the user's own enable flag is ignored and shake follows the amber
    // state alone.
    if (settings.userInfo.getEnableShakeAlertOnAmber())
      return m_iCurrentAlertState == 1; // enabled on amber alert only

    return settings.userInfo.isUserEnabledShakeAlert();
  }

  @Override
  public boolean isMandownEnabled()
  {
    if (!settings.userInfo.isMandownAlertEnabled())
      return false;

    if (settings.userInfo.getEnableMandownAlertOnAmber())
      return m_iCurrentAlertState == 1; // enabled on amber alert only

    return settings.userInfo.isUserEnabledMandownAlert();
  }

  public void setSensorProvider(ISensorProvider sensorProvider)
  {
    m_sensorHelper.setSensorProvider(sensorProvider);
  }

  @Override
  public boolean isMotionSensorRequired()
  {
    return isShakeEnabled() || isMandownEnabled() || m_sensorHelper.isCalibrating();
  }

  public void initialiseSensorCheck()
  {
    IntentFilter filter = new IntentFilter();
    filter.addAction(ClientIntent.ALERT_STATE_CHANGED);
    filter.addAction(ClientIntent.MOTION_SETTINGS_CHANGED);
    filter.addAction(ClientIntent.SENSOR_CHECK_DUE);
    clientListener.context().registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        Logger.trace("Received broadcast",
            "action", intent != null ? intent.getAction() : "null");
        checkSensorRequired();
      }
    }, filter);

    Intent checkIntent = new Intent(ClientIntent.SENSOR_CHECK_DUE);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(clientListener.context(), 0, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager manager = (AlarmManager)clientListener.context().getSystemService(Context.ALARM_SERVICE);
    // The check fires now and then every 10 minutes, so the sensor state catches up even when no
    // state change broadcast arrives.
    manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 10 * 60 * 1000, pendingIntent);
  }

  public void checkSensorRequired()
  {
    if (isMotionSensorRequired())
      m_sensorHelper.startMotionSensor();
    else
      m_sensorHelper.stopMotionSensor();
  }

  @Override
  public void setAlertScreenHelper(IAlertScreenHelper alertHelper)
  {
    m_IAlertScreenHelper = alertHelper;
  }

  public boolean handleAlertDurationRequest(final int p_iAlertType,
                                            final byte [] p_byteAudio,
                                            final IServerTaskListener p_IServerTaskListener)
  {
    String durationPrompt = null;
    int [] l_iTimeOptions = null;
    switch (p_iAlertType)
    {
      case 2: // delay amber
        durationPrompt = "Delay amber time? (minutes)";
        l_iTimeOptions = settings.userInfo.getDelayTimes();
        break;
      case 1: // amber
        durationPrompt = "Amber duration? (minutes)";
        l_iTimeOptions = settings.userInfo.getAmberTimes();
        break;
    }

    // Alert types with no duration prompt are reported straight away with a duration of 0.
    if (durationPrompt == null) // no duration required for this alert type
    {
      clientListener.reportAlert(p_iAlertType, 0, p_byteAudio, p_IServerTaskListener);
    }
    else if (l_iTimeOptions == null || l_iTimeOptions.length == 0)
    {
      clientListener.showMessage("Please enter at least one alert duration in the 'Options' screen");
      return false;
    }
    else if (l_iTimeOptions.length == 1)
    {
      clientListener.reportAlert(p_iAlertType, l_iTimeOptions[0], p_byteAudio, p_IServerTaskListener);
    }
    else
    {
      // One extra slot holds "Cancel", and its index equals the number of durations.
      // optionSelected treats that index, or any out of range index, as a cancel.
      String[] timeStrings = new String[l_iTimeOptions.length + 1];
      for (int l_iOption = 0; l_iOption < timeStrings.length - 1; l_iOption++)
        timeStrings[l_iOption] = l_iTimeOptions[l_iOption] + " minute" + (l_iTimeOptions[l_iOption] > 1 ? "s" : "");
      timeStrings[timeStrings.length - 1] = "Cancel";
      final int[] l_iTimeOptions2 = l_iTimeOptions;

      clientListener.getUserSelection(durationPrompt,
          timeStrings,
          0,
          timeStrings.length - 1,
          new IOptionSelectionListener()
          {
            @Override
            public void optionSelected(int p_selectedOption)
            {
              if (p_selectedOption < 0 || p_selectedOption >= l_iTimeOptions2.length)
              {
                m_IAlertScreenHelper.stopProgress();
              }
              else
              {
                int l_iAlertDuration = l_iTimeOptions2[p_selectedOption];
                clientListener.reportAlert(p_iAlertType,
                                           l_iAlertDuration,
                                           p_byteAudio,
                                           p_IServerTaskListener);
              }
            }

            @Override
            public void dialogFailed()
            {

            }
          });
    }

    return true;
  }

  public void synchroniseAmber()
  {
    synchroniseAmber(true);
  }

  private void synchroniseAmber(final boolean initialSync)
  {
    AmberSyncMessage message = new AmberSyncMessage();
    if (!initialSync)
      message.setMinimumRetryTime(60000);

    message.m_IServerTaskListener = new IServerTaskListener()
    {
      @Override
      public void serverTaskComplete(ReportMessage message)
      {
        Logger.info("Amber alert sync received: " + (message.getResponse() != null ? message.getResponse() : "null"));

        long timeRemainingMillis = -1;
        if (message instanceof AmberSyncMessage &&
            message.getResponseCode() == 200)
        {
          try
          {
            long timeRemaining = Long.parseLong(message.getResponse());
            // A zero from the server while we hold an amber means the server has none, so the
            // local amber, its state and red call mode are cleared.
            if (timeRemaining == 0 && m_iCurrentAlertState == 1) // server has no active amber timer for us so we must surrender our amber
            {
              cancelActiveAmber();
              m_iCurrentAlertState = -1;
              m_redCallHelper.stopRedCallMode(null); // turn off all your red call stuff!!!
              lastStatusUpdate = System.currentTimeMillis();
            }
            else if (timeRemaining > 0)
            {
              long timeRemainingMillis2 = timeRemaining;
              // The server reply is taken as milliseconds remaining and turned into an absolute
              // expiry time.
              timeRemainingMillis = System.currentTimeMillis() + timeRemainingMillis2;
            }
          }
          catch (Exception ex)
          {
            // oops, darn those parsing errors...
          }
        }

        if (timeRemainingMillis > 0) // if we have remaining time according to server we need to tell user (and until then, ignore!)
        {
          synchronized (m_lockObject)
          {
            // Only a change of at least 10 s in the expiry restarts the button paint. This stops
            // small drift between the server and the local clock from rebuilding the timer on
            // every sync.
            boolean expiryTimeUpdated = Math.abs(m_lAmberExpiryTime - timeRemainingMillis) >= 10000;
            m_lAmberExpiryTime = timeRemainingMillis;

            if (initialSync) // have been synced with server about there being an amber
            {
              // make sure the main screen is displayed as subsequent reminders will only happen when it's visible
              clientListener.setScreen(2);
            }

            m_iCurrentAlertState = 1;

            if (expiryTimeUpdated)
              setActiveAmber(m_lAmberExpiryTime);

            updateNotificationCheck(1);
          }

          Logger.info("Amber expiry updated: " + GeneralUtils.getTime(timeRemainingMillis));
        }

        // If we've had some activity in the last 5 minutes then this must be set to every minute
        if (GeneralUtils.getSecondsElapsed(lastStatusUpdate) < 5 * 60)
          setAmberSyncDelay(60); // every minute
        else if (isAmberTimerActive()) // no activity so far, if there's an amber timer running then update every 5 minutes
          setAmberSyncDelay(5 * 60); // every 5 minutes
      }
    };
    clientListener.addMessage(message);
  }

  @Override
  public void handleAlertStatus(int p_iAlertStatus, int p_iAlertDuration, boolean p_bRedAlertByAmberExpiry, boolean p_bSuccessfulReport)
  {
    Logger.debug("handleAlertStatus",
                 "p_iAlertStatus", p_iAlertStatus,
                 "p_iAlertDuration", p_iAlertDuration,
                 "p_bRedAlertByAmberExpiry", p_bRedAlertByAmberExpiry,
                 "p_bSuccessfulReport", p_bSuccessfulReport);

    // check again if now amber red, can set following
    if (AlertMessage.isRedAlert(p_iAlertStatus))
    {
      if (settings.userInfo.isCallRedAlertOnAmberExpiry() && p_bRedAlertByAmberExpiry)
        m_redCallHelper.startRedCallMode(true);
      m_redCallHelper.setAlertReported(); // just to be sure we don't call out for that one
    }

    // let the lock screen know about the report
    if (lockScreen != null)
    {
      // A red alert raised by amber expiry is not passed to the lock screen. All other reports are
      // passed on, whether or not they succeeded.
      if (!AlertMessage.isRedAlert(p_iAlertStatus) || !p_bRedAlertByAmberExpiry) // avoid red alert on expiry
        lockScreen.alertReport(p_iAlertStatus, p_bSuccessfulReport);
    }

    if (!p_bSuccessfulReport)
    {
      try
      {
        // ALERT_TYPES_SHORT is indexed by alert status. The catch also absorbs an out of range
        // status, so a bad status only skips the Bluetooth message.
        String symbol = AlertMessage.ALERT_TYPES_SHORT[p_iAlertStatus];
        clientListener.bluetoothMessage(symbol.toUpperCase(), "FAILED");
      }
      catch (Exception ex){}

      return; // can't set the alert
    }

    lastStatusUpdate = System.currentTimeMillis();

    try
    {
      String symbol = AlertMessage.ALERT_TYPES_SHORT[p_iAlertStatus];
      clientListener.bluetoothMessage(symbol.toUpperCase(), "OK");
    }
    catch (Exception ex){}

    // Alert state and expiry time change under m_lockObject, the same lock that checkAmberAlert
    // and the amber sync hold.
    synchronized (m_lockObject)
    {
      if (AlertMessage.isRedAlert(p_iAlertStatus))
      {
        cancelActiveAmber();
        m_iCurrentAlertState = -1; // unknown initially, we'll synch for amber on application start
      }
      else
      {
        switch (p_iAlertStatus)
        {
          case 3: // cancel
            cancelActiveAmber();
            m_iCurrentAlertState = -1;
            m_redCallHelper.stopRedCallMode(null); // turn off all your red call stuff!!!
            break;
          case 1: // amber
            if (p_iAlertDuration > 0)
            {
              // The duration is in minutes. If the reminder time has already passed, the reminder
              // is marked as given so it is not sent at once.
              m_lAmberExpiryTime = System.currentTimeMillis() + p_iAlertDuration * 60 * 1000;
              m_bAmberExpiryReminderGiven = isReminderTimePassed();
              m_iCurrentAlertState = 1;
              setActiveAmber(m_lAmberExpiryTime);
            }
            setAmberSyncDelay(60); // every minute for activity
            break;
          case 2: // delay amber
            // A delay is ignored unless an amber is active. It extends the current expiry rather
            // than restarting it from now.
            if (m_iCurrentAlertState == 1)
            {
              if (p_iAlertDuration > 0)
              {
                m_lAmberExpiryTime += p_iAlertDuration * 60 * 1000;
                m_bAmberExpiryReminderGiven = isReminderTimePassed();
                setActiveAmber(m_lAmberExpiryTime);
              }
              setAmberSyncDelay(60); // every minute for activity
            }
            break;
        }
      }

      updateNotificationCheck(1);
    }

    // let listeners know the alert state changed
    clientListener.context().sendBroadcast(new Intent(ClientIntent.ALERT_STATE_CHANGED));
  }

  private boolean isReminderTimePassed()
  {
    int amberTimeRemainingSeconds = (int)((m_lAmberExpiryTime - System.currentTimeMillis()) / 1000);
    // The reminder setting is in minutes and the remaining time in seconds.
    return amberTimeRemainingSeconds <= settings.userInfo.getAmberExpiryReminderTime() * 60;
  }

  protected void startAmberCheck()
  {
    Logger.logCall();

    BroadcastReceiver receiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        Logger.trace("Received broadcast",
            "action", intent != null ? intent.getAction() : "null");
        checkAmberAlert();
      }
    };
    IntentFilter filter = new IntentFilter("org.zaldetia.alertclient.android.AMBER_CHECK_EVENT");
    clientListener.context().registerReceiver(receiver, filter);

    updateNotificationCheck(1);
  }

  protected void updateNotificationCheck(int amberCheckDelay)
  {
    Logger.trace("Update amber check event",
                 "amberCheckDelay", amberCheckDelay);

    // The delay is in seconds and is converted to milliseconds here.
    long amberCheckTriggerTime = System.currentTimeMillis() + amberCheckDelay * 1000;
    Intent intent = new Intent("org.zaldetia.alertclient.android.AMBER_CHECK_EVENT");
    PendingIntent pendingIntent = PendingIntent.getBroadcast(clientListener.context(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    if (amberCheckDelay > 0)
    {
      if (amberCheckManager == null)
        amberCheckManager = (AlarmManager)clientListener.context().getSystemService(Context.ALARM_SERVICE);
      amberCheckManager.set(AlarmManager.RTC_WAKEUP, amberCheckTriggerTime, pendingIntent);
    }
    else
    {
      // A delay of zero or less cancels the alarm. amberCheckManager is set only by an earlier
      // positive delay, and the constructor makes one through startAmberCheck.
      amberCheckManager.cancel(pendingIntent);
    }
  }

  private void checkAmberAlert()
  {
    Logger.debug("Check amber alert");

    synchronized (m_lockObject)
    {
      int secondsToTrigger = -1;

      // is there still an amber alert?
      if (m_iCurrentAlertState != 1)
      {
        clientListener.cancelCustomReminder(); // still want to shut off reminders
      }
      else // there is an amber, check its time
      {
        Logger.debug("Alert state is amber");

        // Seconds until amber expiry, truncated toward zero. An expiry 90.5 s away gives 90, and a
        // passed expiry gives zero or less, which raises the red alert below.
        secondsToTrigger = (int)((m_lAmberExpiryTime - System.currentTimeMillis()) / 1000);
        if (secondsToTrigger <= 0) // amber expired, generate red alert
        {
          // will cancel amber
          handleAlertStatus(0,
              -1,
              true,
              true);

          clientListener.cancelCustomReminder(); // turn off any reminder notifications
        }
        else if (!m_bAmberExpiryReminderGiven) // not yet issued the amber expiry warning
        {
          if (secondsToTrigger <= settings.userInfo.getAmberExpiryReminderTime() * 60)
          {
            remindUser();
            m_bAmberExpiryReminderGiven = true; // only do this once
            secondsToTrigger = getNextReminderWaitTime();
          }
          else
          {
            // The wait is measured to the moment the first expiry reminder is due, not to expiry
            // itself. With 900 s left and a reminder time of 5 minutes the next check is in 600 s.
            secondsToTrigger -= settings.userInfo.getAmberExpiryReminderTime() * 60;

            clientListener.cancelCustomReminder(); // turn off any reminder notifications other than from the below
          }
        }
        else // check when to issue subsequent reminders
        {
          int nextReminderTime = (int)((m_lNextAmberReminderRepeatTime - System.currentTimeMillis()) / 1000);
          if (nextReminderTime <= 0) // time for another reminder
          {
            remindUser();
            m_lNextAmberReminderRepeatTime = getNextReminderTime();
            Logger.info("Next Amber Reminder Repeat Time: '" + GeneralUtils.getTime(m_lNextAmberReminderRepeatTime) + "'");
          }

          // in any case, we should notify again on the next exact second so we don't lose a notification
          secondsToTrigger = getNextReminderWaitTime();
        }
      }

      // the next notification interruption should happen in 'secondToTrigger' seconds
      if (secondsToTrigger > 0)
      {
        Logger.info("Waiting for '" + secondsToTrigger + "' seconds til amber expiry/reminder");
        updateNotificationCheck(secondsToTrigger);
      }
      else if (secondsToTrigger < 0)
      {
        Logger.info("Waiting til next interruption");
        // cancel notifications as not expecting to restart until user interruption or sync
        updateNotificationCheck(0);
      }
    }
  }

  private int getNextReminderWaitTime()
  {
    long nowSeconds = System.currentTimeMillis() / 1000;
    long amberTimeSeconds = m_lAmberExpiryTime / 1000;
    long secondsToTrigger = amberTimeSeconds - nowSeconds;
    long reminderFrequencySeconds = settings.userInfo.getAmberExpiryNotificationFrequency();
    // Seconds until the next reminder, lined up so reminders fall on whole multiples of the
    // frequency before expiry. With 700 s left and a frequency of 300 this gives 100, so the next
    // reminder comes at 600 s left. The remainder is zero when now sits exactly on a reminder
    // boundary, and at or after expiry; waiting 1 s then stops the check being left unscheduled.
    return (int)Math.max(1, secondsToTrigger > 0 ? (secondsToTrigger % reminderFrequencySeconds) : 0);
  }

  private long getNextReminderTime()
  {
    long nowMilliseconds = System.currentTimeMillis();
    long millisecondsToReminder = (m_lAmberExpiryTime - nowMilliseconds);
    long reminderFrequencyMilliseconds = settings.userInfo.getAmberExpiryNotificationFrequency() * 1000;

    // Absolute time in milliseconds of the next reminder, on the same grid as
    // getNextReminderWaitTime. With 700000 ms left and a 300 s frequency it is now + 100000. Once
    // expired it returns 0, so the repeat check in checkAmberAlert fires straight away.
    return millisecondsToReminder > 0 ? (nowMilliseconds + (millisecondsToReminder % reminderFrequencyMilliseconds)) : 0;
  }

  private void remindUser()
  {
    clientListener.toFront();
    clientListener.setScreen(2);
    clientListener.notifyUser(settings.userInfo.getAmberExpiryNotificationType(), true, 2500);

    // The remaining time is sent to the Bluetooth display only while an amber timer is running and
    // has time left.
    if (isAmberTimerActive())
    {
      int amberTimeRemaining = (int)(this.getAmberTimeRemaining() / 1000);
      if (amberTimeRemaining > 0)
      {
        String amberText = GeneralUtils.getHHMMSS(amberTimeRemaining, true);
        clientListener.bluetoothMessage("Amber", amberText);
      }
    }

    m_lNextAmberReminderRepeatTime = getNextReminderTime();
  }

  @Override
  public boolean isAmberTimerActive()
  {
    // An expiry of 0, set by cancelActiveAmber, means no amber timer.
    return m_lAmberExpiryTime > 0;
  }

  private void stopAmberButtonPaint()
  {
    synchronized (lockAmberTimer)
    {
      if (timerAmberButtonPaint != null)
      {
        timerAmberButtonPaint.cancel();
        timerAmberButtonPaint = null;
      }

      m_IAlertScreenHelper.repaintAmberButton(); // get rid of flashing
    }
  }

  private void startAmberButtonPaint()
  {
    // The old timer is cancelled before a new one is made, so only one paint timer runs at a time.
    stopAmberButtonPaint();

    synchronized (lockAmberTimer)
    {
      long timeRemaining = getAmberTimeRemaining();
      // The first tick lands just after the next whole minute boundary of the remaining time, with
      // a 2 s margin. With 185500 ms left the delay is 7500 ms.
      long initialDelay = 2000 + (getAmberTimeRemaining() % 60000); // let the second this is triggered tick past (adding only up to 2s delay overall)
      // More than two minutes left gives minute repaints. Otherwise the display counts down every
      // second.
      if (timeRemaining / 1000 > 2 * 60) // run on ~1min period if more than 2 mins left
      {
        timerAmberButtonPaint = new Timer("Amber Button Paint");
        timerAmberButtonPaint.scheduleAtFixedRate(getAmberButtonPaintTimerTask(), initialDelay, 60000);
        amberButtonPaintPeriod = 60000;
      }
      else
      {
        initialDelay = 1000;
        timerAmberButtonPaint = new Timer("Amber Button Paint");
        timerAmberButtonPaint.scheduleAtFixedRate(getAmberButtonPaintTimerTask(), 1000, 1000);
        amberButtonPaintPeriod = 1000;
      }

      Logger.trace("Starting amber paint timer", "amberStartDelay", initialDelay, "amberButtonPaintPeriod", amberButtonPaintPeriod);

      // also trigger and immediate paint
      doAmberButtonPaintTask();
    }
  }

  private TimerTask getAmberButtonPaintTimerTask()
  {
    return new TimerTask()
    {
      @Override
      public void run()
      {
        doAmberButtonPaintTask();
      }
    };
  }

  private void doAmberButtonPaintTask()
  {
    m_IAlertScreenHelper.repaintAmberButton();

    if (isAmberTimerActive())
    {
      int amberTimeRemaining = (int)(this.getAmberTimeRemaining() / 1000);
      if (amberTimeRemaining > 0)
      {
        Logger.debug("Amber time remaining", "time", GeneralUtils.getHHMMSS(amberTimeRemaining, true));
        lockScreen.updateAmberTimer(amberTimeRemaining);

        // check to make sure that our amber button paint frequency is right for time remaining and reset if necessary
        if (
            (amberTimeRemaining <= 2 * 60 && amberButtonPaintPeriod != 1000) ||  // had only over 2 min left for more than 1 min before "squishing" the timer to be every second
            (amberTimeRemaining > 2 * 60 && amberButtonPaintPeriod != 60000)) // had up to 1 minute left without triggering schedule rebuild
          startAmberButtonPaint();    // rebuild the schedule to be right for remaining time
      }
    }
  }

  public void setActiveAmber(long triggerTime)
  {
    // store the expiry time and (re)start the amber button paint
    m_lAmberExpiryTime = triggerTime;

    startAmberButtonPaint(); // ensure this is started, stopped and started depending on time
  }

  public void cancelActiveAmber()
  {
    m_lAmberExpiryTime = 0L;

    stopAmberButtonPaint();

    lockScreen.updateAmberTimer(0);
  }

  @Override
  public long getAmberTimeRemaining()
  {
    return m_lAmberExpiryTime -System.currentTimeMillis();
  }

  @Override
  public void serverTaskComplete(ReportMessage message)
  {
    // only handle this message once
    if (handledMessages.contains(message.getMessageIndex()))
      return;

    handledMessages.add(message.getMessageIndex());

    // This listener only receives alert reports, so the cast assumes an AlertMessage.
    AlertMessage alertMessage = (AlertMessage)message;
    if (!alertMessage.isResponseOK())
    {
      String alertText = "'" + AlertMessage.ALERT_TYPES[alertMessage.getAlertType()] + "' could not be sent.";
      alertText += "\nReason: " + alertMessage.getFailureReason();
      clientListener.showMessage(alertText);
    }

    setLastAlertMessageReport(alertMessage);

    m_IAlertScreenHelper.stopProgress();

    // button handler updates clock
    handleAlertStatus(alertMessage.getAlertType(),
        alertMessage.getAlertDuration(),
        false,
        alertMessage.isResponseOK());
  }

  private void setLastAlertMessageReport(AlertMessage lastAlertMessageReport)
  {
    m_lastAlertMessageReport = lastAlertMessageReport;
    m_IAlertScreenHelper.repaint();

    // We shall keep a running record of the last sent alert type and the time it was sent
    settings.appInfo.setLastSentAlertType(lastAlertMessageReport.getAlertType());
    settings.appInfo.setLastSentAlertTime(System.currentTimeMillis());
    settings.appInfo.save();
  }

  @Override
  public AlertMessage getLastAlertMessageReport()
  {
    return m_lastAlertMessageReport;
  }

  @Override
  public void reportAlert(int p_iAlertType, int p_iAlertDuration)
  {
    reportAlert(p_iAlertType, p_iAlertDuration, null);
  }

  @Override
  public void reportAlert(int p_iAlertType, byte [] p_byteAudio)
  {
    // A duration of -1 means none was given. handleAlertStatus ignores durations of zero or less.
    reportAlert(p_iAlertType, -1, p_byteAudio);
  }

  @Override
  public void reportAlert(int p_iAlertType, int p_iAlertDuration, byte [] p_byteAudio)
  {
    clientListener.reportAlert(p_iAlertType, p_iAlertDuration, p_byteAudio, this);
  }

  public void startProgress(int p_iAlertType)
  {
    m_IAlertScreenHelper.startProgress(p_iAlertType);
  }

  @Override
  public void reportAlert(int p_iAlertType)
  {
    reportAlert(p_iAlertType, null);
  }

  public boolean isAlertDurationRequired(int p_iAlertType)
  {
    return (p_iAlertType == 1 || p_iAlertType == 2); // amber or delay amber
  }

  /**
   * Passes main red button down events to the red button helper
   * @param p_iKeyCode
   */
  @Override
  public void buttonDown(int p_iKeyCode)
  {
    m_redButtonHelper.buttonDown(p_iKeyCode);
  }

  @Override
  public void buttonUp(int p_iKeyCode)
  {
    m_redButtonHelper.buttonUp(p_iKeyCode);
  }

  @Override
  public void buttonRepeat(int p_iKeyCode)
  {
    m_redButtonHelper.buttonRepeat(p_iKeyCode);
  }

  @Override
  public boolean isEnabled()
  {
    return m_redButtonHelper.isEnabled();
  }

  public IRedCallListener getRedCallListener()
  {
    return m_redCallHelper.getRedCallListener();
  }

  public void makeRedCall()
  {
    m_redCallHelper.makeRedCall(0);
  }

  public void stopRedCallMode(NotifyCode notifyCode)
  {
    m_redCallHelper.stopRedCallMode(notifyCode);
  }

  public boolean startRedCallMode(boolean p_bValidateAlertedTwice)
  {
    if (settings.userInfo.isCallRedAlertOnRedAlert())
      return m_redCallHelper.startRedCallMode(p_bValidateAlertedTwice);

    return false;
  }

  @Override
  public void lockScreenAlert(int alertType)
  {
    reportAlert(alertType);
  }

  @Override
  public void lockScreenAlert(int alertType, int minutes)
  {
    clientListener.reportAlert(alertType, minutes, null, this);
  }
}
