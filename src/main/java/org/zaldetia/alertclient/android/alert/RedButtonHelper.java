package org.zaldetia.alertclient.android.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import org.zaldetia.alertclient.IAndroidListener;
import org.zaldetia.alertclient.IApplicationListener;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.ClientIntent;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.screen.alert.IAlertHelper;

/**
 * When a Red Button key is detected by the Client, a flag is set which is
 * periodically polled by a timer-task (started upon receiving the first
 * button-down message). If the button is held for long enough, an Alert is
 * signalled.
 */
public class RedButtonHelper {

    /** Local copy of the Android Client reference. */
    IAlertHelper m_IAlertHelper;

    /**
     * When we have discovered a Red Button event (held long enough), we need
     * to notify this class.
     */
    IClientListener m_ITrackaPhoneACPListener;

    /** This application's Client Listener. */
    IApplicationListener applicationListener;

    /**
     * Dedicated SOS key broadcasts. Key-down arms a 3000 ms hold, and key-up cancels it if it has
     * not fired yet.
     */
    public static final String INTENT_ACTION_SOS_KEY_DOWN = "com.sonim.intent.action.SOS_KEY_DOWN";
    public static final String INTENT_ACTION_SOS_KEY_UP = "com.sonim.intent.action.SOS_KEY_UP";
    /** Flag indicates whether Red Button functionality is enabled. */
    private boolean m_bIsEnabled;

    /** If <code>true</code> the Red Alert button is being held down. */
    private boolean m_bRedButtonDown;

    /**
     * Used by the timer task to detect that the key was released. We can't
     * use m_bRedButtonDown for this purpose, because that is reset when a
     * key-up message comes in.
     */
    private long m_lRedButtonRepeatTime;

    /** Holds a reference to the currently-running timer task, if any. */
    private Thread m_tTimer;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this helper must
     * be built on a thread with a Looper. Delayed alerts then run on that thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // 999 is the message code posted on SOS key-down and removed on key-up; both uses must
            // match.
            if (msg.what == 999) {
                redButtonAlert();
            }
        };
    };

    private Settings settings;

    /**
     * Constructor saves references to the alert helper and the listeners,
     * and registers for SOS button broadcasts.
     *
     * @param androidClient      A reference to the Android Client
     * @param applicationListener A reference to our Application Interface
     * @param tpACP              Client listener
     */
    public RedButtonHelper(IAlertHelper androidClient, IApplicationListener applicationListener, IClientListener tpACP) {
        m_IAlertHelper = androidClient;
        m_ITrackaPhoneACPListener = tpACP;
        this.applicationListener = applicationListener;
        // Settings are read once here, and every later check uses this reference. Key handling
        // below dereferences it without a null check.
        this.settings = m_ITrackaPhoneACPListener.getSettings();
        initialiseSosButton();
    }

    private void initialiseSosButton() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SOS_BUTTON");
        filter.addAction(ClientIntent.BT_SOS_ALERT);
        filter.addAction(ClientIntent.BT_AMBER_ALERT);
        filter.addAction(INTENT_ACTION_SOS_KEY_DOWN);
        filter.addAction(INTENT_ACTION_SOS_KEY_UP);
        // applicationListener must also implement IAndroidListener, otherwise this cast throws
        // ClassCastException. Each instance registers its own receiver.
        Context context = ((IAndroidListener) applicationListener).getAndroidContext();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.trace("Received broadcast", new Object[]{"action", intent != null ? intent.getAction() : "null"});
                // We need to decide if the red/amber button is enabled before attempting alert
                if (settings != null && settings.accountInfo.getRedButtonEnabled()) {
                    // Hold to alert: the alert fires 3000 ms after key-down unless key-up removes
                    // the pending message first.
                    if (INTENT_ACTION_SOS_KEY_DOWN.equals(intent.getAction())) {
                        Message msg = handler.obtainMessage();
                        msg.what = 999;
                        handler.sendMessageDelayed(msg, 3000);
                    } else if (INTENT_ACTION_SOS_KEY_UP.equals(intent.getAction())) {
                        handler.removeMessages(999);
                    } else if (ClientIntent.BT_SOS_ALERT.equals(intent.getAction()) || "android.intent.action.SOS_BUTTON".equals(intent.getAction())) {
                        redButtonAlert();
                    } else if (ClientIntent.BT_AMBER_ALERT.equals(intent.getAction())) {
                        amberButtonAlert();
                    }
                }
            }
        }, filter);
    }

    /**
     * This flag is only reported through isEnabled(); key handling here is gated by the account
     * settings instead.
     */
    public void setEnabled(boolean enabled) {
        m_bIsEnabled = enabled;
    }

    /**
     * @return <code>true</code> if the Red Button is usable on this handset,
     *         <code>false</code> otherwise
     */
    public boolean isEnabled() {
        return m_bIsEnabled;
    }

    /**
     * This method is called whenever Android reports that a physical button
     * has been pressed. If we determine that this is the Red Alert button
     * being pressed, we start our monitoring timer.
     *
     * @param keyCode The Android code for the button that was pressed
     */
    public void buttonDown(int keyCode) {
        // No timer is started when the red button is disabled, no keys are configured, or the
        // press duration is not positive.
        if (!isRedButtonSettingsOK()) {
            return;
        }

        if (!isRedButton(keyCode)) {
            return;
        }
        // A second key-down restarts the hold from zero, because startTimer first stops any
        // running timer.
        startTimer();
    }

    /**
     * This method is called whenever Android reports that a physical button
     * has been released. If the red button has been released, then any Alert
     * processing ceases immediately.
     *
     * @param keyCode The Android code for the button that was released
     */
    public void buttonUp(int keyCode) {
        if (!isRedButton(keyCode)) {
            return;
        }
        // A key-up with no active hold is ignored.
        if (!m_bRedButtonDown) {
            return;
        }
        m_bRedButtonDown = false;
        // stopTimer joins the timer thread, so the caller waits until the loop sees the cleared
        // flag, normally within one 100 ms sleep.
        stopTimer();
    }

    /**
     * Notifies us that the key is still held down, so the Red Button timer
     * task can stop automatically once the repeats stop.
     *
     * @param keyCode The Android code for the button that had a key repeat
     *                notification
     */
    public void buttonRepeat(int keyCode) {
        if (!isRedButton(keyCode)) {
            return;
        }
        if (!m_bRedButtonDown) {
            return;
        }
        // Refreshes the heartbeat that timerTask uses to detect release. Repeats outside an active
        // hold are ignored.
        m_lRedButtonRepeatTime = System.currentTimeMillis();
    }

    // ---------------
    // Private Methods
    // ---------------

    /**
     * Start the timer task that monitors the Red Button, stopping any
     * previously running one first.
     */
    private void startTimer() {
        // stopTimer clears m_bRedButtonDown, so the flag must be set again after this call.
        stopTimer();

        m_bRedButtonDown = true;
        // We need at least one valid reference for the first check in the
        // timer task
        m_lRedButtonRepeatTime = System.currentTimeMillis();

        m_tTimer = new Thread(new Runnable() {
            @Override
            public void run() {
                timerTask();
            }
        }, "Red Button Timer");
        m_tTimer.start();
    }

    /**
     * Call this method to stop any currently-running timer task. If the Red
     * Button timer is not running, nothing is done.
     */
    private void stopTimer() {
        // Force the timer task to end
        m_bRedButtonDown = false;
        // Read once into a local so the null check and the join act on the same thread.
        Thread timer = m_tTimer;
        if (timer == null) {
            return;
        }

        try {
            // Interruption is swallowed, and the reference is cleared either way.
            timer.join();
        } catch (InterruptedException e) {
        }
        // Don't create a memory leak
        m_tTimer = null;
    }

    /**
     * Report a Red Button alert and notify the user.
     */
    private void redButtonAlert() {
        m_IAlertHelper.reportAlert(0);
        m_ITrackaPhoneACPListener.notifyUser(settings.accountInfo.getRedButtonAlertNotif(), true, 2500);
        if (settings.accountInfo.getRedButtonDisplayClient()) {
            m_ITrackaPhoneACPListener.toFront();
            m_ITrackaPhoneACPListener.setScreen(2);
        }

        // Clearing the flag ends any running timer loop, so one hold yields at most one alert.
        m_bRedButtonDown = false;
    }

    private void amberButtonAlert() {
        m_IAlertHelper.reportAlert(1, 0);
        // Same flow as redButtonAlert, but it calls reportAlert(1, 0) and passes 1000 instead of
        // 2500 to notifyUser.
        m_ITrackaPhoneACPListener.notifyUser(settings.accountInfo.getRedButtonAlertNotif(), true, 1000);
        if (settings.accountInfo.getRedButtonDisplayClient()) {
            m_ITrackaPhoneACPListener.toFront();
            m_ITrackaPhoneACPListener.setScreen(2);
        }

        m_bRedButtonDown = false;
    }

    /**
     * Monitor the Red Button and generate an Alert when the Red Button
     * has been held down for long enough.
     */
    private void timerTask() {
        // The hold is measured from when this thread starts running, not from the key event
        // itself.
        long lButtonDownTime = System.currentTimeMillis();

        // The pulse clock starts at button-down, so the first pulse arrives once a whole second
        // has elapsed.
        long lNextPulseTime = lButtonDownTime;

        while (m_bRedButtonDown) {
            // If no key-repeat events have been received in half a second,
            // assume that the key has been let go.
            if (GeneralUtils.getMillisecondsElapsed(m_lRedButtonRepeatTime) >= 500) {
                // If no repeat arrives for 500 ms, the key counts as released. Clearing the flag
                // also lets a pending join in stopTimer return.
                m_bRedButtonDown = false;
                break;
            }

            // Otherwise, create the initial Alert once the button has been
            // held for the required length of time
            if (GeneralUtils.getSecondsElapsed(lButtonDownTime) >= settings.accountInfo.getRedButtonPressDuration()) {
                // Example: with a press duration of 3, the alert fires at about 3 s. This check
                // runs after the repeat check, so the key must keep repeating for the whole hold.
                redButtonAlert();
                break;
            }

            // Pulse a notification to the user about once a second
            if (GeneralUtils.getSecondsElapsed(lNextPulseTime) > 0) {
                lNextPulseTime = System.currentTimeMillis();
                m_ITrackaPhoneACPListener.notifyUser(settings.accountInfo.getRedButtonPulseNotif(), false, 250);
            }
            // The 100 ms poll bounds how late release detection, pulses and the alert can be.
            GeneralUtils.sleep(100);
        }
    }

    /** @return <code>true</code> if the Red Button settings appears to be OK, <code>false</code> otherwise */
    private boolean isRedButtonSettingsOK() {
        if (!settings.accountInfo.getRedButtonEnabled()) {
            return false;
        }
        // An empty key list disables the feature, just like a null one.
        if ((settings.accountInfo.getRedButtonKeys() == null) || (settings.accountInfo.getRedButtonKeys().length <= 0)) {
            return false;
        }
        // A zero or negative duration is rejected, because it would alert on the very first poll.
        return (settings.accountInfo.getRedButtonPressDuration() > 0);
    }

    /**
     * @param keyCode The Android code for the button that was pressed
     * @return <code>true</code> if the keyCode is one of our device's Red
     *         Alert keys, <code>false</code> otherwise
     */
    private boolean isRedButton(int keyCode) {
        // Linear scan over the configured key codes. A null list matches nothing.
        if (settings.accountInfo.getRedButtonKeys() != null) {
            for (int i = 0; i < settings.accountInfo.getRedButtonKeys().length; i++) {
                if (keyCode == settings.accountInfo.getRedButtonKeys()[i]) {
                    return true;
                }
            }
        }
        return false;
    }
}
