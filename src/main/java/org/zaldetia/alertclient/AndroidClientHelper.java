/*
 * Coordinates the Android alert client. initialise() builds settings, logging, the HTTP and SMS
 * sender queues, the alert helper, the screens, push notifications and the location service in a
 * fixed order, and the helper then acts as the hub that all of them call back into. Outgoing
 * reports enter through addMessage, which routes each ReportMessage to a sender queue by its
 * transmission type. Sender outcomes return through messageFailed and messageSent, and
 * server-driven commands arrive through handleServerRequest. An hourly wake-up alarm drives
 * periodic location, battery and server-refresh checks. Screens are held in m_IScreenListeners by
 * screen index, and many status updates cast a slot to its screen-specific interface, so those
 * screens must exist before the updates run.
 */
package org.zaldetia.alertclient;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Vector;

import org.zaldetia.alertclient.android.AlertClientActivity;
import org.zaldetia.alertclient.android.activity.lockscreen.LockScreenSettingsActivity;
import org.zaldetia.alertclient.android.activity.motion.MotionSettingsActivity;
import org.zaldetia.alertclient.android.alert.AlertHelper;
import org.zaldetia.alertclient.android.bluetooth.BluetoothTagHelper;
import org.zaldetia.alertclient.android.bluetooth.devices.BluetoothAccessoryNotSetException;
import org.zaldetia.alertclient.android.location.ILocationReportListener;
import org.zaldetia.alertclient.android.location.LocationCheckInf;
import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.location.LocationService;
import org.zaldetia.alertclient.android.location.behaviour.AndroidCriteriaBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.AndroidIntervalBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.AndroidLocationBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.AndroidModeBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.AndroidReportBehaviour;
import org.zaldetia.alertclient.android.location.behaviour.AndroidResetBehaviour;
import org.zaldetia.alertclient.android.lockscreen.LockScreenHelper;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.logger.TecSosLogger;
import org.zaldetia.alertclient.android.menu.IMenuCommandListener;
import org.zaldetia.alertclient.android.menu.MenuSeparator;
import org.zaldetia.alertclient.android.menu.ScreenMenuItem;
import org.zaldetia.alertclient.android.message.AlertMessage;
import org.zaldetia.alertclient.android.message.AndroidMessageReceiver;
import org.zaldetia.alertclient.android.message.CommandResponseMessage;
import org.zaldetia.alertclient.android.message.DiagnosticsMessage;
import org.zaldetia.alertclient.android.message.FileMessageItem;
import org.zaldetia.alertclient.android.message.ITextEntryListener;
import org.zaldetia.alertclient.android.message.InitialisationMessage;
import org.zaldetia.alertclient.android.message.KeepAliveMessage;
import org.zaldetia.alertclient.android.message.LocationMessage;
import org.zaldetia.alertclient.android.message.OptionsLoadMessage;
import org.zaldetia.alertclient.android.message.PictureMessage;
import org.zaldetia.alertclient.android.message.PushTokenMessage;
import org.zaldetia.alertclient.android.message.ReportMessage;
import org.zaldetia.alertclient.android.message.ServerCheckMessage;
import org.zaldetia.alertclient.android.message.StatusLoadMessage;
import org.zaldetia.alertclient.android.message.StatusMessage;
import org.zaldetia.alertclient.android.message.notification.SimChangeMessage;
import org.zaldetia.alertclient.android.message.receive.IPushNotification;
import org.zaldetia.alertclient.android.message.receive.MessageHelper;
import org.zaldetia.alertclient.android.message.receive.PushNotification;
import org.zaldetia.alertclient.android.misc.AndroidAppInfo;
import org.zaldetia.alertclient.android.misc.AndroidUtils;
import org.zaldetia.alertclient.android.misc.GeneralAppInfo;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.Utils;
import org.zaldetia.alertclient.android.misc.diagnostics.Diagnostics;
import org.zaldetia.alertclient.android.misc.settings.AccountInfo;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.misc.settings.options.OptionsXMLDecoder;
import org.zaldetia.alertclient.android.misc.settings.persistence.IPersistentStore;
import org.zaldetia.alertclient.android.notification.NotificationListener;
import org.zaldetia.alertclient.android.notification.NotifyCode;
import org.zaldetia.alertclient.android.permission.Permission;
import org.zaldetia.alertclient.android.persistence.AndroidPersistence;
import org.zaldetia.alertclient.android.screen.AlertClientScreen;
import org.zaldetia.alertclient.android.screen.IAndroidScreen;
import org.zaldetia.alertclient.android.screen.ILogScreenListener;
import org.zaldetia.alertclient.android.screen.IScreenListener;
import org.zaldetia.alertclient.android.screen.ITextScreenListener;
import org.zaldetia.alertclient.android.screen.alert.AlertScreen;
import org.zaldetia.alertclient.android.screen.appstatus.IAppStatusScreenListener;
import org.zaldetia.alertclient.android.screen.bluetoothtag.BluetoothTagScreen;
import org.zaldetia.alertclient.android.screen.bluetoothtag.IBluetoothTagScreenListener;
import org.zaldetia.alertclient.android.screen.log.LogScreen;
import org.zaldetia.alertclient.android.screen.options.IOptionsScreenListener;
import org.zaldetia.alertclient.android.screen.reportstatus.IReportStatusScreenListener;
import org.zaldetia.alertclient.android.screen.reportstatus.ReportStatusScreen;
import org.zaldetia.alertclient.android.screen.status.StatusScreen;
import org.zaldetia.alertclient.android.screen.support.ISubmitLogFiles;
import org.zaldetia.alertclient.android.screen.support.ISupportScreenListener;
import org.zaldetia.alertclient.android.screen.support.SupportScreen;
import org.zaldetia.alertclient.android.sensor.AndroidSensor;
import org.zaldetia.alertclient.android.sensor.ISensorProvider;
import org.zaldetia.alertclient.android.server.IServerTaskListener;
import org.zaldetia.alertclient.android.server.ServerRequest;
import org.zaldetia.alertclient.android.server.http.AndroidHTTPSenderThread;
import org.zaldetia.alertclient.android.server.http.HTTPSenderThread;
import org.zaldetia.alertclient.android.server.sms.AndroidTextSenderThread;
import org.zaldetia.alertclient.android.server.sms.TextSenderThread;
import org.zaldetia.alertclient.android.softwareupdate.SwUpdateHelper;
import org.zaldetia.alertclient.android.status.StatusCollections;
import org.zaldetia.alertclient.android.status.StatusInf;
import org.zaldetia.alertclient.android.status.StatusXMLDecoder;
import org.zaldetia.alertclient.android.syslog.SysLogReportHelper;
import org.zaldetia.alertclient.android.syslog.SysLoggerClientHelper;

/**
 * Implements Serializable, but m_alertHelper and keepAliveManager are marked transient, so Java
 * serialisation leaves them out of the stored state.
 */
public class AndroidClientHelper implements Serializable, IClientListener, IPushNotification, ISubmitLogFiles {

	private static final long serialVersionUID = 1l;

	/**
	 * Host callbacks: the Android context and activity, application close and menu building all
	 * come through this listener, so it must be set before anything that calls context().
	 */
	protected IAndroidListener m_IApplicationListener;
	/**
	 * One slot per screen index, sized from AlertClientScreen.getScreenCount(). Empty slots are
	 * null. Code that casts a slot to a screen interface either tests it for null first or relies
	 * on initialise() having already filled it.
	 */
	private IScreenListener[] m_IScreenListeners;
	private boolean m_bRun;
	private boolean m_bIsInitialising;
	/**
	 * Time of the last applicationActive(true) call in epoch milliseconds. It is reset to 0 on
	 * deactivation, which makes isApplicationActive() return false.
	 */
	private long m_lApplicationActive;
	private long m_lAppStartTime;
	/**
	 * Epoch-millisecond times when each daily background task last ran. Starting at 0 makes every
	 * task due on the first periodic check after a server check passes.
	 */
	private long m_lLastServerCheck;
	private long m_lLastOptionsLoad;
	private long m_lLastStatusTypesLoad;
	/**
	 * Success times are kept apart from the attempt times above and are read only when building
	 * diagnostics.
	 */
	private long m_lLastOptionsLoadSuccess;
	private long m_lLastStatusTypesLoadSuccess;
	private long m_lLastInitialServerMsisdn;
	private boolean m_bApplicationIsActive;
	private boolean isLocationPermitted;
	private boolean m_bIsStartupComplete;
	/**
	 * -1 means no screen has been shown yet; getScreen() returns null for it because of its range
	 * check.
	 */
	private int m_iCurrentScreen;
	private int m_iPreviousScreen;
	private boolean m_bAutoInitialiseCheckDone;
	/**
	 * One slot per battery percentage, at index level - 1, holding the first time that level was
	 * seen while discharging. For example, level 57 is stored at index 56. Every slot is cleared
	 * to 0 while charging or on external power.
	 */
	private long[] m_lBatteryLevelTimes = new long[100];
	/**
	 * Measured in seconds: the app counts as active for two minutes after the last interaction.
	 */
	private final int m_iActivePeriodAfterInteraction = 120;

	protected MessageHelper m_messageHelper;
	protected transient AlertHelper m_alertHelper;
	protected LocationService m_locationService;
	protected NotificationListener m_notificationListener;
	protected PushNotification pushNotification;

	protected Settings settings;

	private boolean m_bIsSoftwareUpdateDialogOpen = false;
	private boolean m_bIsLoadingServerOptions = false;
	/**
	 * Read by initialiseMessageReceiver() and passed to the MessageHelper constructor in
	 * initialise().
	 */
	private boolean m_bInitialiseMessageReceiver = true;

	protected HTTPSenderThread m_httpSenderThread;
	protected TextSenderThread m_textSenderThread;
	protected Vector m_vLocationReportListeners;

	LockScreenHelper lockScreenHelper;
	private SwUpdateHelper swUpdateHelper;
	BluetoothTagHelper bluetoothTagHelper;
	AndroidReportBehaviour reportBehaviour;
	SysLoggerClientHelper syslogHelper;
	private PhoneStateListener phoneStateListener;
	transient AlarmManager keepAliveManager;
	int keepAliveFrequency;
	/**
	 * Alarm period in seconds (one hour). updateKeepAlive() compares keepAliveFrequency with this
	 * value to decide whether the alarm must be set again.
	 */
	private int KEEP_ALIVE_FREQUENCY = 3600;
	private boolean screenOn;
	ISensorProvider sensorProvider;
	/**
	 * Throttles the informational sleep-prevention log line to once every 300 seconds.
	 */
	long lastSleepLog;

	AlertScreen m_scrAlerts;
	ReportStatusScreen m_scrReportStatus;
	StatusScreen m_scrStatus;
	LogScreen m_scrLog;
	SupportScreen m_scrSupport;
	BluetoothTagScreen m_scrBluetoothTag;

	/**
	 * Stores the listener before doing anything else, because AndroidAppInfo and GeneralAppInfo
	 * are built from its context. The rest of the setup waits for initialise().
	 */
	public AndroidClientHelper(IAndroidListener androidListener) {
		Logger.debug();
		m_IScreenListeners = new IScreenListener[AlertClientScreen.getScreenCount()];
		m_bRun = true;
		m_bIsInitialising = false;
		m_lApplicationActive = 0;
		m_lAppStartTime = 0;
		m_lLastServerCheck = 0;
		m_lLastOptionsLoad = 0;
		m_lLastStatusTypesLoad = 0;
		m_lLastOptionsLoadSuccess = 0;
		m_lLastStatusTypesLoadSuccess = 0;
		m_lLastInitialServerMsisdn = 0;
		isLocationPermitted = false;
		m_iCurrentScreen = -1;

		m_bApplicationIsActive = false;

		this.m_IApplicationListener = androidListener;
		AndroidAppInfo aai = new AndroidAppInfo(getAndroidListener().getAndroidContext());
		GeneralAppInfo.initialise(getAndroidListener().getAndroidContext(), aai);
		GeneralUtils.initialise(new AndroidUtils());
	}

	/**
	 * Registers a receiver for screen on and off broadcasts. It fans each one out to every
	 * non-null screen listener, passing true for ACTION_SCREEN_ON and false otherwise.
	 */
	public void initialiseScreenStateListener() {
		Logger.info("Initialising screen state listener");
		IntentFilter screenStateFilter = new IntentFilter();
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
		getAndroidListener().getAndroidContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.trace("Received broadcast", "action", intent != null ? intent.getAction() : "null");
				for (IScreenListener listener : m_IScreenListeners) {
					if (listener != null) {
						listener.screenStateChanged(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
					}
				}
			}
		}, screenStateFilter);

	}


	/**
	 * Order matters here. Settings must exist before the logger and before every later step that
	 * reads them. The sender threads must exist before anything queues a message. The alert helper
	 * must exist before the alert screen and the sensor provider. The app status screen must exist
	 * before updateInitialisationStatus() casts its slot. The location service must exist before
	 * its status is checked.
	 */
	public void initialise() {
		Logger.info("Initialising application");

		GeneralUtils.setInstaller(context());
		// The log screen is created first, ahead of the other screens.
		initialiseScreen(AlertClientScreen.INDEX_LOG);
		// Default accuracy levels for indexes 0, 1 and 2 are 30, 60 and 90. The same values are
		// written into the account settings later in this method.
		AccountInfo.setDefaultAccuracyLevel(0, 30);
		AccountInfo.setDefaultAccuracyLevel(1, 60);
		AccountInfo.setDefaultAccuracyLevel(2, 90);

		AlertClientScreen.setScreenEnabled(AlertClientScreen.INDEX_ALERTS, true);
		AlertClientScreen.setScreenEnabled(AlertClientScreen.INDEX_LOG, false);
		AlertClientScreen.setScreenEnabled(AlertClientScreen.INDEX_REPORTSTATUS, true);
		AlertClientScreen.setScreenEnabled(AlertClientScreen.INDEX_TEXTENTRY, false);
		AlertClientScreen.setScreenEnabled(AlertClientScreen.INDEX_OPTIONS, false);
		AlertClientScreen.setScreenEnabled(AlertClientScreen.INDEX_SUPPORT, true);

		setInitialiseMessageReceiver(true);
		// SMS ports are confined to the range 5000 to 5999 inclusive.
		MessageHelper.setDefaultSmsPort(5000);
		MessageHelper.setMaxSmsPort(5999);

		new GeneralDeviceInfo(this, getAndroidListener().getAndroidContext());

		// initialiseLogger() hands these settings to the logger, so this call has to come first.
		initialiseSettings();
		initialiseLogger();

		m_lAppStartTime = System.currentTimeMillis();

		Logger.info("Initialising HTTP connection");
		startHTTPServerConnectionThread();

		Logger.info("Initialising SMS connection");
		startTextServerConnectionThread();

		Logger.info("Initialising notification listener");
		initialiseNotificationListener();

		Logger.info("Initialising alert helper");
		// AlertScreen's constructor takes m_alertHelper, and getSensorProvider() synchronises on
		// it, so both steps must follow this line.
		m_alertHelper = new AlertHelper(this, m_IApplicationListener);
		applyRedButtonSettings();
		initialiseRedCallListener();
		m_alertHelper.setSensorProvider(getSensorProvider());
		m_alertHelper.initialiseSensorCheck();

		Logger.info("Initialising Screens");
		// Screens are built after the alert helper. They must also precede
		// updateInitialisationStatus(), which casts the app status slot without a null check.
		initialiseScreen(AlertClientScreen.INDEX_APPSTATUS);

		initialiseScreen(AlertClientScreen.INDEX_REPORTSTATUS);
		initialiseScreen(AlertClientScreen.INDEX_ALERTS);

		initialiseScreen(AlertClientScreen.INDEX_BLUETOOTHTAG);
		initialiseScreen(AlertClientScreen.INDEX_SUPPORT);

		Logger.info("Updating initialisation status");
		updateInitialisationStatus();

		Logger.info("Initialising message helper");
		m_messageHelper = new MessageHelper(this, m_alertHelper, m_IApplicationListener, initialiseMessageReceiver());

		Logger.info("Initialising push notification");
		pushNotification = new PushNotification(getAndroidListener().getAndroidContext(), this.settings);
		pushNotification.setPushNotification(this);
		pushNotification.start(getAndroidListener().getAndroidContext());

		Logger.info("Initialising location service");
		m_locationService = new LocationService(this);
		// The behaviours are wired before checkLocationServiceStatus() can start periodic updates.
		setLocationServiceBehaviours();
		checkLocationServiceStatus();

		if (m_IScreenListeners[AlertClientScreen.INDEX_REPORTSTATUS] != null) {
			((IReportStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_REPORTSTATUS]).addStatusTypes();
		}

		doImsiCheck();

		// Both indexes are reset to -1 so that the setScreen() call below treats this as the first
		// screen shown.
		m_iCurrentScreen = m_iPreviousScreen = -1;
		// A saved screen may no longer be valid, for example when its service has since been
		// disabled. In that case the app status screen is stored and used instead.
		if (!isValidStartupScreen(settings.appInfo.getCurrentScreen())) {
			settings.appInfo.setCurrentScreen(AlertClientScreen.INDEX_APPSTATUS);
			settings.appInfo.save();
		}

		Logger.info("Displaying screen");
		// Seeding the previous screen with the start screen means setLastScreen() returns there
		// even before any navigation.
		m_iPreviousScreen = settings.appInfo.getCurrentScreen();
		setScreen(settings.appInfo.getCurrentScreen());
		applicationActive(true);
		// Setting this flag releases the auto-initialisation thread, which polls it every three
		// seconds.
		m_bIsStartupComplete = true;

		// A background server check is only sent for a device that has already sent its
		// initialisation.
		if (settings.appInfo.getInitialisationSent()) {
			doServerCheck(false, true, true);
		}
		m_notificationListener.reportClientStarted();

		// Sync the Amber button state
		if (AlertClientScreen.isScreenEnabled(AlertClientScreen.INDEX_ALERTS) && settings.accountInfo.isServiceEnabled(0)){
			m_alertHelper.synchroniseAmber();
		}

		// Registers the keep-alive receiver and starts the repeating alarm that drives
		// doPeriodicChecks().
		startKeepAlive();
		updateGPSStatus();

		initialiseScreen(7);
		refreshMenuItems();
		// Overwrites any accuracy levels loaded from storage with 30, 60 and 90 on every start,
		// then saves them.
		settings.accountInfo.setAccuracyLevel(0, 30);
		settings.accountInfo.setAccuracyLevel(1, 60);
		settings.accountInfo.setAccuracyLevel(2, 90);
		settings.accountInfo.save();
		Logger.info("Initialise message receiver");
		// The receiver is built here because it needs the message helper created above.
		m_messageHelper.setMessageReceiver(new AndroidMessageReceiver(getAndroidListener().getAndroidContext(), this.settings, m_messageHelper));
		Logger.info("Initialise logger helper");
		syslogHelper = new SysLoggerClientHelper(this, (IAndroidListener) getAndroidListener());

		Logger.info("Initialise listeners");
		initialiseScreenStateListener();

		initialiseLocationSettingListener();
		Logger.info("Initialise Bluetooth Tag");
		// Comes after the screens because the Bluetooth tag helper is only created when the tag
		// screen slot is filled.
		initialiseBluetoothTag();
		// activated() also calls autoInitialise(), but its flag limits the check to one run per
		// helper.
		autoInitialise();

		((IAppStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS]).updateDeviceId(GeneralDeviceInfo.getDeviceId());
		swUpdateHelper = new SwUpdateHelper(this);

		// After a one-second delay, asks for the app to be excluded from battery optimisation if
		// it is currently optimised.
		new Thread(() -> {
			GeneralUtils.sleep(1000);
			if (Utils.isBatteryOptimised(context())) {
				Utils.setNotBatteryOptimised(context());
			}
		}, "Crash Thread").start();
	}

	/**
	 * Called separately with the hosting Service, after initialise(). The alert helper becomes the
	 * lock screen's listener and also receives the lock screen helper, so m_alertHelper must
	 * already exist.
	 */
	public void initialiseLockScreen(Service service) {
		Logger.info("Initialise Lock Screen");

		lockScreenHelper = new LockScreenHelper(this, service, context(), this.settings);
		lockScreenHelper.setLockScreenListener(m_alertHelper);
		lockScreenHelper.start(context());
		this.m_alertHelper.setLockScreen(this.lockScreenHelper);
	}

	/**
	 * If the tag screen was never registered, bluetoothTagHelper stays null.
	 */
	private void initialiseBluetoothTag() {
		if (m_IScreenListeners[AlertClientScreen.INDEX_BLUETOOTHTAG] != null) {
			bluetoothTagHelper = new BluetoothTagHelper(this.getAndroidListener().getAndroidContext(), this, (IBluetoothTagScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_BLUETOOTHTAG]);
		}
	}

	/**
	 * Sleep prevention is requested when the account setting asks for it, or when shake or
	 * man-down detection is enabled on the alert helper. The result goes out as a broadcast
	 * carrying an "enabled" extra.
	 */
	private void checkPreventSleeping() {
		Logger.trace("Check sleep prevention state");

		// The state is logged at most once every 300 seconds; the broadcast itself is sent on
		// every call.
		if (GeneralUtils.getSecondsElapsed(lastSleepLog) >= 300) {
			Logger.info("Check sleep prevention: " + this.settings.accountInfo.getPreventSleep());
			lastSleepLog = System.currentTimeMillis();
		}

		boolean enabled = this.settings.accountInfo.getPreventSleep();

		if (this.m_alertHelper.isShakeEnabled()) {
			enabled = true;
		}

		if (this.m_alertHelper.isMandownEnabled()) {
			enabled = true;
		}

		Intent intent = new Intent();
		intent.setAction("org.zaldetia.alertclient.android.SLEEP_PREVENTER");
		intent.putExtra("enabled", enabled);

		getAndroidListener().getAndroidContext().sendBroadcast(intent);
	}

	public boolean isRunning() {
		return m_bRun;
	}

	/**
	 * Marks the app active, refreshes the interaction timestamp, and gives auto-initialisation a
	 * chance to run if it has not yet done so.
	 */
	public void activated() {
		Logger.debug("Application activated");
		m_bApplicationIsActive = true;
		applicationActive(true);
		autoInitialise();
	}

	/**
	 * Runs at most once per helper instance. The work happens on a background thread so that
	 * callers are not blocked while startup finishes.
	 */
	protected void autoInitialise() {
		Logger.info("Check if auto-initialisation is required");
		if (!m_bAutoInitialiseCheckDone) {
			m_bAutoInitialiseCheckDone = true;

			new Thread(new Runnable() {

				@Override
				public void run() {
					// Waits in three-second steps until initialise() sets m_bIsStartupComplete,
					// because the settings and sender threads must exist first.
					while (m_bIsStartupComplete == false) {
						GeneralUtils.sleep(3000);
					}
					// Initialises when nothing was ever sent, or when the device type recorded at
					// the last run differs from the current one.
					if (settings.appInfo.getInitialisationSent() == false || GeneralAppInfo.getDeviceType() != settings.appInfo.getDeviceType()) {
						Logger.info("Starting auto-initialisation");
						doServerInitialisation(true, false);
					}
					// The current device type is saved whether or not initialisation ran, so the
					// next start compares against it.
					settings.appInfo.setDeviceType(GeneralAppInfo.getDeviceType());
					settings.appInfo.save();
				}
			}, "Auto-initialisation").start();
		}
	}

	/**
	 * Clears the active flag and zeroes the interaction timestamp, which makes
	 * isApplicationActive() false at once.
	 */
	public void deactivated() {
		Logger.debug("Application de-activated");
		m_bApplicationIsActive = false;
		applicationActive(false);
	}

	/**
	 * Reacts to a SIM change by comparing the current IMSI with the stored one.
	 */
	private void doImsiCheck() {

		Logger.info("Doing IMSI check");
		String sSimCardIMSI = GeneralDeviceInfo.getIMSI();

		// Acts only when both IMSIs are non-empty and differ. A first-ever IMSI, stored as empty,
		// therefore triggers nothing and is not saved here.
		if (sSimCardIMSI != null && sSimCardIMSI.length() > 0 && this.settings.deviceInfo.getSimCardIMSI() != null && this.settings.deviceInfo.getSimCardIMSI().length() > 0
			&& !sSimCardIMSI.equals(this.settings.deviceInfo.getSimCardIMSI())) {

			Logger.info("Resetting initialisation status. IMSI changed to " + sSimCardIMSI + " from " + (this.settings.deviceInfo.getSimCardIMSI() != null ? this.settings.deviceInfo.getSimCardIMSI() : "null"));

			// Builds two SimChangeMessage instances from the old and new IMSI that differ only in
			// their last argument, 1 and 0.
			SimChangeMessage simMessageSms = new SimChangeMessage(this.settings.deviceInfo.getSimCardIMSI(), sSimCardIMSI, 1);
			SimChangeMessage simMessageHttp = new SimChangeMessage(this.settings.deviceInfo.getSimCardIMSI(), sSimCardIMSI, 0);

			// Clears the initialisation and server-check state so the device has to initialise
			// again. The new IMSI is then stored and both settings groups are saved before the
			// messages are queued.
			this.settings.appInfo.setInitialisationSent(false);
			updateServerCheckStatus(false);
			this.settings.deviceInfo.setSimCardIMSI(sSimCardIMSI);

			this.settings.appInfo.save();
			this.settings.deviceInfo.save();

			addMessage(simMessageSms);
			addMessage(simMessageHttp);

			// Follows up with diagnostics of type 0 from source 2.
			sendDiagnostics(0, 2);
		}
	}

	/**
	 * Routes a message by its transmission type: 1 goes to the SMS queue, and 0 and 2 go to the
	 * HTTP queue. Any other type is not queued. A null message is ignored.
	 */
	public void addMessage(ReportMessage message) {
		if (message != null) {
			Logger.debug("Adding message to queue: " + message.getFriendlyName());

			switch (message.getTxType()) {
				case 1:
					m_textSenderThread.addMessage(message, true);
					break;
				case 2:
					m_httpSenderThread.addMessage(message, true);
					break;
				case 0:
					m_httpSenderThread.addMessage(message, true);
					break;
			}
			// Location messages are announced to the report listeners as soon as they are queued,
			// before any send result is known.
			if (message instanceof LocationMessage) {
				notifyLocationReported(((LocationMessage) message).getLocation());
			}
		}
	}

	/**
	 * True while fewer than 120 seconds have passed since the last applicationActive(true). For
	 * example, 90 seconds gives true and 150 seconds gives false.
	 */
	public boolean isApplicationActive() {
		if (GeneralUtils.getSecondsElapsed(m_lApplicationActive) < m_iActivePeriodAfterInteraction) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike addMessage(), this calls sendMessage on the HTTP sender directly and returns its
	 * result.
	 */
	public boolean sendHttpMessage(ReportMessage reportMessage) {
		Logger.debug("Send message by HTTP: " + (reportMessage != null ? reportMessage.getFriendlyName() : "null"));
		return m_httpSenderThread.sendMessage(reportMessage, true);
	}

	/**
	 * Installs the app's logger with the loaded settings at the most detailed Trace level, so
	 * settings must already be initialised.
	 */
	public void initialiseLogger() {
		Logger.info("Initialise logger");
		TecSosLogger tecSosLogger = new TecSosLogger(getAndroidListener().getAndroidContext());
		tecSosLogger.setSettings(settings);
		Logger.setLogLevel(Logger.Level.Trace);
		Logger.setLogger(tecSosLogger);
	}

	/**
	 * Text is dropped while the log screen is not registered.
	 */
	public void logToScreen(String s) {
		Logger.trace("Log to screen");
		if (m_IScreenListeners[AlertClientScreen.INDEX_LOG] != null) {
			((ILogScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_LOG]).addLogEvent(s);
		}
	}

	public void closeApplication() {
		Logger.info("Close application");
		m_IApplicationListener.closeApplication();
	}

	public boolean initialiseMessageReceiver() {
		return m_bInitialiseMessageReceiver;
	}

	public void setInitialiseMessageReceiver(boolean initialiseMessageReceiver) {
		Logger.debug("Set initialise message receiver", "initialiseMessageReceiver", initialiseMessageReceiver);
		m_bInitialiseMessageReceiver = initialiseMessageReceiver;
	}

	/**
	 * Indexes that AlertClientScreen does not accept as valid are ignored.
	 */
	public void initialiseScreenListener(int screenIndex, IScreenListener screenListener) {
		Logger.debug("Initialise screen listener", "screenIndex", screenIndex);
		if (AlertClientScreen.isValidScreenIndex(screenIndex)) {
			m_IScreenListeners[screenIndex] = screenListener;
		}
	}

	/**
	 * If loading fails, settings stays null, a message is shown, and a background thread exits the
	 * process after five seconds. No later step should be relied on in that case.
	 */
	private void initialiseSettings() {
		Logger.info("Initialise settings");

		try {
			settings = new Settings(getPersistentStore());
		} catch (Exception err) {
			Logger.error("Error initialising settings", err);

			showMessage("Error loading data: " + err.getMessage());
			new Thread(new Runnable() {
				@Override
				public void run() {
					GeneralUtils.sleep(5000);
					System.exit(0);
				}
			}).start();
		}

	}

	/**
	 * Does nothing while no activity is attached, for example when running from a background
	 * service.
	 */
	public void refreshMenuItems() {
		Logger.debug("Refresh menu items");
		AlertClientActivity activity = getAndroidListener().getAndroidActivity();
		if (activity != null) {
			activity.refreshNavigation();
		}
	}

	public IAndroidListener getAndroidListener() {
		return m_IApplicationListener;
	}

	/**
	 * Idempotent: a screen that already resolves through getScreen() is left alone. Indexes with
	 * no case below, such as options or text entry, create nothing.
	 */
	public void initialiseScreen(int screenIndex) {

		if (getScreen(screenIndex) != null) {
			return;
		}

		Logger.info("Initialising Screen Object: " + AlertClientScreen.getScreenType(screenIndex));

		switch (screenIndex) {
			case AlertClientScreen.INDEX_APPSTATUS:
				m_scrStatus = new StatusScreen(this);
				initialiseScreenListener(screenIndex, m_scrStatus);
				break;
			case AlertClientScreen.INDEX_ALERTS:
				m_scrAlerts = new AlertScreen(this, getAndroidListener(), m_alertHelper);
				initialiseScreenListener(screenIndex, m_scrAlerts);
				break;
			case AlertClientScreen.INDEX_REPORTSTATUS:
				m_scrReportStatus = new ReportStatusScreen(this);
				initialiseScreenListener(screenIndex, m_scrReportStatus);
				break;
			case AlertClientScreen.INDEX_LOG:
				m_scrLog = new LogScreen(this);
				initialiseScreenListener(screenIndex, m_scrLog);
				break;
			case AlertClientScreen.INDEX_SUPPORT:
				m_scrSupport = new SupportScreen(this);
				initialiseScreenListener(screenIndex, m_scrSupport);
				// The support screen is filled from the account settings immediately, instead of
				// waiting for the next options load.
				m_scrSupport.update(getSettings().accountInfo);
				break;
			case AlertClientScreen.INDEX_BLUETOOTHTAG:
				m_scrBluetoothTag = new BluetoothTagScreen(this);
				initialiseScreenListener(screenIndex, m_scrBluetoothTag);
				break;
		}
	}


	public void beepShort() {
		Logger.debug("Beep short");
		beep(1500);

	}

	public void beepLong() {
		Logger.debug("Beep long");
		beep(3000);
	}

	/**
	 * Plays the default notification sound once on the alarm stream. Playback is skipped when the
	 * alarm volume is zero, and any playback error is only logged.
	 */
	private void beep(int duration) {
		Logger.debug("Beep", "duration", duration);
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			MediaPlayer mp = new MediaPlayer();
			mp.setDataSource(getAndroidListener().getAndroidContext(), notification);
			AudioManager audioManager = (AudioManager) getAndroidListener().getAndroidContext().getSystemService(Context.AUDIO_SERVICE);
			int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
			if (currentVolume != 0) {
				mp.setAudioStreamType(AudioManager.STREAM_ALARM);
				mp.setLooping(false);
				mp.prepare();
				mp.start();
			}
		} catch (Throwable t) {
			Logger.error("Error playing beep", t);
		}
	}


	/**
	 * Places the call through TelecomManager. Any failure, including a number that
	 * GeneralUtils.formatPhoneNo() rejects with null, is reported to the server as
	 * CommandResponseMessage(11).
	 */
	public void dialPhoneNo(String sPhoneNo) {
		Logger.info("Dialling phone number", "phoneNo", sPhoneNo);
		try {
			String formattedPhone = GeneralUtils.formatPhoneNo(sPhoneNo);
			if (formattedPhone == null) {
				throw new Exception("Invalid phone number: " + sPhoneNo);
			}
			Uri uri = Uri.parse(formattedPhone);

			TelecomManager manager = (TelecomManager) context().getSystemService(Context.TELECOM_SERVICE);

			manager.placeCall(uri, new Bundle());
		} catch (Exception err) {
			Logger.error("Error making phone call", err);
			addMessage(new CommandResponseMessage(11));
		}
	}

	public void closeUserSelection() {
		Logger.debug("Close user selection");
		AlertClientActivity activity = getAndroidListener().getAndroidActivity();
		if (activity != null) {
			activity.closeUserSelection();
		}
	}

	/**
	 * Delegates to the activity's selection dialog. If no activity is attached, the callback is
	 * not invoked.
	 */
	public void getUserSelection(String sTitle, String[] labels, int defaultItem, int cancelChoice, IOptionSelectionListener callback) {
		Logger.debug("Get user selection", "title", sTitle, "labels", labels.toString(), "defaultItem", defaultItem, "cancelChoice", cancelChoice);

		AlertClientActivity activity = getAndroidListener().getAndroidActivity();
		if (activity != null) {
			activity.getUserSelection(sTitle, labels, defaultItem, cancelChoice, callback);
		}
	}

	/**
	 * Queues CommandResponseMessage(47) before trying to end the call, and
	 * CommandResponseMessage(48) as well if ending it throws. The return value says whether
	 * endCall was reached without an exception.
	 */
	public boolean endCall(Context context) {
		Logger.info("Ending phone call");
		addMessage(new CommandResponseMessage(47));
		try {
			TelecomManager manager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
			manager.endCall();
			return true;
		} catch (Exception err) {
			Logger.error("Error ending phone call", err);
			addMessage(new CommandResponseMessage(48));
			return false;
		}
	}

	/**
	 * Maps a screen object to its page index by runtime type. Types not listed here leave the
	 * activity's page unchanged.
	 */
	protected void setCurrentScreen(Object oScreenObject) {
		Logger.debug("Setting screen object");
		AlertClientActivity activity = getAndroidListener().getAndroidActivity();
		if (activity != null) {
			Logger.trace("Setting screen object for activity");

			if (oScreenObject instanceof AlertScreen) {
				activity.setCurrentPage(AlertClientScreen.INDEX_ALERTS);
			} else if (oScreenObject instanceof StatusScreen) {
				activity.setCurrentPage(AlertClientScreen.INDEX_APPSTATUS);
			} else if (oScreenObject instanceof LogScreen) {
				activity.setCurrentPage(AlertClientScreen.INDEX_LOG);
			} else if (oScreenObject instanceof BluetoothTagScreen) {
				activity.setCurrentPage(AlertClientScreen.INDEX_BLUETOOTHTAG);
			} else if (oScreenObject instanceof ReportStatusScreen) {
				activity.setCurrentPage(AlertClientScreen.INDEX_REPORTSTATUS);
			}
		}
	}

	protected void closeScreen(Object oScreenObject) {
	}

	/**
	 * Builds and shows the dialog on the UI thread, as Android requires. The OK button only
	 * dismisses it. With no activity attached, nothing is shown.
	 */
	protected void showMessageDialog(final String sMessage) {
		Logger.info("Show message", "message", sMessage);
		final AlertClientActivity activity = getAndroidListener().getAndroidActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.app_name);
					builder.setMessage(sMessage);
					builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					AlertDialog appDialog = builder.create();
					try {
						Logger.info("Showing message", "message", sMessage);
						appDialog.show();
					} catch (Throwable e) {
						Logger.error("Error showing message", e, "message", sMessage);
					}
				}
			});

		}
	}

	/**
	 * Protected hook that only logs here. stopProgress() calls it with null text, so an override
	 * must accept null.
	 */
	protected void startProgress(String sText, boolean bGlobal) {
		Logger.debug("Start progress", "text", sText, "isGlobal", bGlobal);
	}

	public void stopProgress() {
		Logger.debug("Stop progress");
		startProgress(null, false);
	}

	/**
	 * Started from a separate thread. FLAG_ACTIVITY_NEW_TASK is needed because the launch uses the
	 * application context rather than an activity.
	 */
	public void toFront() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.debug("Sending application to front");
				Intent launchIntent = new Intent(getAndroidListener().getAndroidContext(), AlertClientActivity.class);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				launchIntent.setAction(Intent.ACTION_MAIN);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				getAndroidListener().getAndroidContext().startActivity(launchIntent);
			}
		}).start();
	}

	/**
	 * Vibrates for the given number of milliseconds.
	 */
	public void vibrate(int duration) {
		Logger.info("Vibrate", "duration", duration);
		((Vibrator) getAndroidListener().getAndroidContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(duration);
	}

	/**
	 * Each sender thread is created and its queue started here. addMessage() depends on both
	 * existing.
	 */
	protected void startHTTPServerConnectionThread() {
		Logger.info("Start HTTP connection");
		m_httpSenderThread = new AndroidHTTPSenderThread(getAndroidListener().getAndroidContext(), "HTTP", true, this, m_IApplicationListener);
		m_httpSenderThread.startQueue();
	}

	protected void startTextServerConnectionThread() {
		Logger.info("Start SMS connection");
		m_textSenderThread = new AndroidTextSenderThread("SMS", this, m_IApplicationListener);
		m_textSenderThread.startQueue();
	}


	/**
	 * The menu entry sends diagnostics of type 1 from source 1.
	 */
	public void addDiagnosticsMenuItems(final Vector<ScreenMenuItem> menuItems) {
		Logger.trace("Add diagnostics menu items");
		menuItems.addElement(new ScreenMenuItem(9, "Send Diagnostics", new IMenuCommandListener() {
			public void menuCommandSelected() {
				sendDiagnostics(1, 1);
			}
		}));
	}

	/**
	 * Stops the worker threads through finalizeApplication() and then asks the host to close.
	 */
	public void restartApplication(int minutesInFutureToWakeup) {
		Logger.info("Restart application", "minutesInFutureToWakeup", minutesInFutureToWakeup);
		finalizeApplication();
		m_IApplicationListener.closeApplication();
	}

	protected IPersistentStore getPersistentStore() {
		Logger.debug("Get persistent store");
		return new AndroidPersistence(getAndroidListener().getAndroidContext());
	}

	/**
	 * Builds the location service's strategy objects and wires them together. Nothing happens if
	 * the service has not been created.
	 */
	protected void setLocationServiceBehaviours() {

		Logger.info("Set location service behaviours");

		if (m_locationService != null) {
			Logger.debug("Set location report behaviour");
			// The report behaviour is registered both as the service's report behaviour and as a
			// location report listener, so addMessage() notifies it of queued location messages.
			reportBehaviour = new AndroidReportBehaviour(this);
			reportBehaviour.setLocationServiceListener(m_locationService);
			addLocationReportListener(reportBehaviour);
			m_locationService.getBehaviours().setReportBehaviour(reportBehaviour);

			Logger.debug("Set location interval behaviour");
			AndroidIntervalBehaviour intervalBehaviour = new AndroidIntervalBehaviour(this);
			m_locationService.getBehaviours().setIntervalBehaviour(intervalBehaviour);

			Logger.debug("Set location mode behaviour");
			AndroidModeBehaviour locationModeBehaviour = new AndroidModeBehaviour(this);
			// The mode behaviour holds the interval behaviour, so mode changes can act on the
			// reporting interval.
			locationModeBehaviour.setIntervalBehaviour(intervalBehaviour);
			m_locationService.getBehaviours().setLocationModeBehaviour(locationModeBehaviour);

			Logger.debug("Set location criteria behaviour");
			AndroidCriteriaBehaviour criteriaBehaviour = new AndroidCriteriaBehaviour(this);
			AndroidLocationBehaviour androidLocationBehaviour = new AndroidLocationBehaviour(this, getAndroidListener(), criteriaBehaviour);

			Logger.debug("Set location aquisition behaviour");
			// One location behaviour instance serves keys 0 and 4. The reset behaviour below also
			// uses it as its GPS behaviour.
			m_locationService.getBehaviours().addLocationBehaviour(0, androidLocationBehaviour);
			m_locationService.getBehaviours().addLocationBehaviour(4, androidLocationBehaviour);

			Logger.debug("Set location reset behaviour");
			AndroidResetBehaviour resetBehaviour = new AndroidResetBehaviour(this);
			resetBehaviour.addGpsLocationBehaviour(androidLocationBehaviour);
			m_locationService.getBehaviours().setResetGPSBehaviour(resetBehaviour);
		}
	}

	/**
	 * Returns null both for an unknown screen and for a screen object that is not an AndroidX
	 * Fragment.
	 */
	public Fragment getFragment(int screenIndex) {
		Logger.debug("Get screen fragment", "screenIndex", screenIndex);
		IAndroidScreen fragment = getScreen(screenIndex);
		if (fragment != null) {
			if (fragment instanceof Fragment) {
				return (Fragment) fragment;
			}
		}
		return null;
	}

	/**
	 * Creates the sensor provider on first use. It locks on m_alertHelper, so it must not be
	 * called before initialise() creates the alert helper.
	 */
	public ISensorProvider getSensorProvider() {
		Logger.debug("Get sensor provider");

		synchronized (m_alertHelper) {
			if (this.sensorProvider == null) {
				this.sensorProvider = new AndroidSensor(this.getAndroidListener(), this, m_alertHelper);
			}
			return this.sensorProvider;
		}
	}

	/**
	 * Opens the motion settings activity as a new task, because it is started from the application
	 * context.
	 */
	public void addMotionSettingMenuItem(final Vector menuItems) {
		Logger.debug("Add motion setting menu item");
		menuItems.addElement(new ScreenMenuItem(42, "Motion Settings", new IMenuCommandListener() {
			public void menuCommandSelected() {
				Logger.debug("Motion setting menu item selected");
				Intent apIntent = new Intent(getAndroidListener().getAndroidContext(), MotionSettingsActivity.class);
				apIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getAndroidListener().getAndroidContext().startActivity(apIntent);
				refreshMenuItems();
			}
		}));
	}

	public void addLockScreenSettingMenuItem(final Vector menuItems) {
		Logger.debug("Add lock screen setting menu item");
		menuItems.addElement(new ScreenMenuItem(49, "Lock Screen Settings", new IMenuCommandListener() {
			public void menuCommandSelected() {
				Logger.debug("Lock Screen setting menu item selected");
				Intent apIntent = new Intent(getAndroidListener().getAndroidContext(), LockScreenSettingsActivity.class);
				apIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getAndroidListener().getAndroidContext().startActivity(apIntent);
				refreshMenuItems();
			}
		}));
	}

	/**
	 * Pushes the current level to the app status screen and updates m_lBatteryLevelTimes. Levels
	 * outside 1 to 100 update the screen only.
	 */
	private void updateBatteryLog() {
		Logger.debug("Update battery log");
		if (m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS] != null) {
			int batteryLevel = GeneralDeviceInfo.getBatteryLevel();
			Logger.trace("Battery log level", "batteryLevel", batteryLevel);
			((IAppStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS]).updateBatteryLevel(batteryLevel, GeneralDeviceInfo.isBatteryCharging());
			if (batteryLevel >= 1 && batteryLevel <= 100) {
				int index = batteryLevel - 1;
				if (GeneralDeviceInfo.isExternalPower() || GeneralDeviceInfo.isBatteryCharging()) {
					// Charging or external power wipes the whole history, so it always describes
					// the current discharge.
					for (int i = 0; i < m_lBatteryLevelTimes.length; i++) {
						m_lBatteryLevelTimes[i] = 0;
					}
				} else {
					// Only the first time a level is reached is kept. Repeated readings at 57%
					// keep the earlier timestamp in slot 56.
					if (m_lBatteryLevelTimes[index] == 0) {
						m_lBatteryLevelTimes[index] = System.currentTimeMillis();
					}
				}
			}
		}
	}

	/**
	 * Daily server work runs only once a server check has passed. The MSISDN lookup runs
	 * regardless, on its own interval.
	 */
	private void doBackgroundServerChecksAndRefreshes() {
		Logger.debug("Process background tasks");

		if (settings.appInfo.getServerCheckPassed()) {
			// 86400 seconds is one day. Each timestamp is updated before its request is sent, so a
			// failed request is not retried until the next day.
			if (GeneralUtils.getSecondsElapsed(m_lLastServerCheck) > 86400) {
				m_lLastServerCheck = System.currentTimeMillis();
				doServerCheck(false, true, true);
			}

			if (GeneralUtils.getSecondsElapsed(m_lLastOptionsLoad) > 86400) {
				m_lLastOptionsLoad = System.currentTimeMillis();
				refreshOptions(true);
			}

			if (GeneralUtils.getSecondsElapsed(m_lLastStatusTypesLoad) > 86400) {
				m_lLastStatusTypesLoad = System.currentTimeMillis();
				refreshStatusTypes(true);
			}
		}

		// Uses a one-day interval when an initial server MSISDN is known and one hour otherwise.
		long lCheckInterval = 86400;
		if (settings.accountInfo.getInitialServerMSISDN().length() == 0) {
			lCheckInterval = 3600; // Hourly while no initial server MSISDN is known
		}

		if (GeneralUtils.getSecondsElapsed(m_lLastInitialServerMsisdn) >= lCheckInterval) {
			m_lLastInitialServerMsisdn = System.currentTimeMillis();
			lookupServerMsisdn(true, false);
		}
	}

	/**
	 * Registers a receiver for the keep-alive broadcast that runs the periodic checks. It then
	 * arms the repeating alarm that sends that broadcast.
	 */
	protected void startKeepAlive() {

		getAndroidListener().getAndroidContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.trace("Received broadcast", "action", intent != null ? intent.getAction() : "null");
				if (keepAliveFrequency > 0) {
					doPeriodicChecks();
				}
			}
		}, new IntentFilter("org.zaldetia.tecsos.android.core.KEEP_ALIVE_EVENT"));

		updateKeepAlive();

	}

	/**
	 * Arms a repeating RTC_WAKEUP alarm that sends the keep-alive broadcast every
	 * KEEP_ALIVE_FREQUENCY seconds. The early return stops a repeated call from arming it again
	 * when the period has not changed.
	 */
	protected void updateKeepAlive() {

		if (keepAliveFrequency == KEEP_ALIVE_FREQUENCY) {
			return;
		}

		keepAliveFrequency = KEEP_ALIVE_FREQUENCY;
		if (keepAliveFrequency > 0) {
			Intent intent = new Intent("org.zaldetia.tecsos.android.core.KEEP_ALIVE_EVENT");
			// FLAG_UPDATE_CURRENT reuses the same PendingIntent (request code 0), so the alarm
			// replaces any earlier one instead of adding a second.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getAndroidListener().getAndroidContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			if (keepAliveManager == null) {
				keepAliveManager = (AlarmManager) getAndroidListener().getAndroidContext().getSystemService(Context.ALARM_SERVICE);
			}
			// The first broadcast is due immediately. The period is converted to milliseconds, so
			// 3600 gives 3,600,000.
			keepAliveManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), keepAliveFrequency * 1000, pendingIntent);
		}
	}

	/**
	 * Catches every Throwable so that a failing check cannot throw out of the broadcast receiver.
	 * One failure does stop the remaining checks for that tick.
	 */
	private void doPeriodicChecks() {
		try {
			checkLocationServiceStatus();
			updateBatteryLog();
			doBackgroundServerChecksAndRefreshes();
		} catch (Throwable t) {
			Logger.error("Exception in AlertClientHelper loop: " + t.getMessage());
		}
	}

	/**
	 * Starts or stops the telephony callbacks that refresh the app status screen's network fields.
	 * The listener object is created once and then reused.
	 */
	private void updateNetworkListener(boolean isInteractive) {

		if (phoneStateListener == null) {

			phoneStateListener = new PhoneStateListener() {
				@Override
				public void onServiceStateChanged(ServiceState serviceState) {
					super.onServiceStateChanged(serviceState);
					updateNetworkState();
				}

				@Override
				public void onSignalStrengthsChanged(SignalStrength signalStrength) {
					updateNetworkState();
				}

				private void updateNetworkState() {
					// Updates are applied only while the app status screen is the current screen.
					if (m_iCurrentScreen == AlertClientScreen.INDEX_APPSTATUS) {
						Logger.trace("Updating network state");
						((IAppStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS]).updateGPRSState(GeneralDeviceInfo.getGPRSState());
						((IAppStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS]).updateMobileNetwork(GeneralDeviceInfo.getNetworkName());
					}
				}
			};
		}

		// LISTEN_NONE unregisters the listener when the device is not interactive. When it is,
		// both signal strength and service state changes are watched.
		int networkState = PhoneStateListener.LISTEN_NONE;
		if (isInteractive) {
			networkState = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE;
		}

		((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, networkState);
	}

	/**
	 * Rechecks location state whenever the system reports a change in location providers.
	 */
	private void initialiseLocationSettingListener() {
		context().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				checkLocationPermission();
			}
		}, new IntentFilter("android.location.PROVIDERS_CHANGED"));
	}

	/**
	 * Refreshes the location service, the GPS status and the status layout only when the enabled
	 * state differs from the last value seen.
	 */
	private void checkLocationPermission() {
		boolean mGPSStatus = GeneralDeviceInfo.isLocationEnabled();

		if (mGPSStatus != isLocationPermitted) {
			checkLocationServiceStatus();
			updateGPSStatus();
			((IAppStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS]).refreshLayout();
		}
		// Stores the new state for the next comparison.
		isLocationPermitted = mGPSStatus;
	}

	/**
	 * Records the interaction time, or clears it, and interrupts the location service. This
	 * happens on every activation change, not only when the state flips.
	 */
	public void applicationActive(boolean bIsActive) {
		if (bIsActive) {
			m_lApplicationActive = System.currentTimeMillis();
		} else {
			m_lApplicationActive = 0;
		}
		if (m_locationService != null) {
			m_locationService.interrupt();
		}
	}

	/**
	 * Queues a server check. The initialisation tag is attached only when bDoInitialisationCheck
	 * is set, and progress text appears only when the handset is not quiet.
	 */
	public void doServerCheck(boolean bDoInitialisationCheck, boolean bQuietHandset, boolean bQuietServer) {
		String sInitialisationTag = null;
		if (bDoInitialisationCheck) {
			sInitialisationTag = settings.appInfo.getInitialisationTag();
		}
		addMessage(new ServerCheckMessage(sInitialisationTag, bQuietHandset, bQuietServer));
		if (!bQuietHandset) {
			setStatus("Checking Server");
		}
	}

	/**
	 * Starts server initialisation. m_bIsInitialising stays true until initialisationComplete()
	 * runs, which also resumes the HTTP sender's test messages.
	 */
	public void doServerInitialisation(final boolean bQuietHandset, boolean bQuietServer) {
		m_bIsInitialising = true;
		m_httpSenderThread.setSuspendTestMessages(true);

		// The tag is the current time in milliseconds. It is saved before the message is built so
		// that a later doServerCheck(true, ...) sends the same tag.
		settings.appInfo.setInitialisationTag(Long.toString(System.currentTimeMillis()));
		settings.appInfo.setInitialisationSent(true);
		settings.appInfo.save();
		updateInitialisationStatus();

		InitialisationMessage initMessage = new InitialisationMessage(settings.appInfo.getInitialisationTag());
		initMessage.setQuietHandset(bQuietHandset);
		if (bQuietHandset) {
			initMessage.showProgress(false);
		}
		// A successful reply chains into a server check carrying the tag. A failed reply ends
		// initialisation here and records its reason.
		initMessage.m_IServerTaskListener = new IServerTaskListener() {
			public void serverTaskComplete(ReportMessage reportMessage) {
				if (reportMessage.isResponseOK()) {
					doServerCheck(true, bQuietHandset, false);
				} else {
					if (!bQuietHandset) {
						showMessage(reportMessage.getFriendlyName() + " Failed.\nReason: " + reportMessage.getFailureReason());
					}
					initialisationComplete();
					updateInitialisationStatus(reportMessage.getFailureReason());
				}
			}
		};

		addMessage(initMessage);
		refreshMenuItems();
	}

	/**
	 * Clears the run flag and finalises the location service and both sender threads. Members that
	 * were never created are skipped.
	 */
	public void finalizeApplication() {
		m_bRun = false;
		if (m_locationService != null) {
			m_locationService.finalise();
		}
		if (m_textSenderThread != null) {
			m_textSenderThread.finalise();
		}
		if (m_httpSenderThread != null) {
			m_httpSenderThread.finalise();
		}
	}

	/**
	 * Protected hook; returning false makes setScreen() do nothing.
	 */
	protected boolean isSetScreenRequired(int iScreenIndex) {
		return true;
	}

	public void dialRedPhoneNo(boolean bTargetAlert) {
		m_alertHelper.startRedCallMode(bTargetAlert);
	}


	/**
	 * Dispatches a server command by request type. Types without a case here are passed to the
	 * syslog helper when one exists; type 6 is accepted and ignored.
	 */
	public void handleServerRequest(ServerRequest request) {
		switch (request.getRequestType()) {

			case 0:
				pushLocation(6);
				break;
			case 1:
				doServerCheck(false, true, true);
				refreshOptions(true);
				refreshStatusTypes(true);
				break;
			case 2:
				doServerInitialisation(true, false);
				break;
			case 3:
				doServerCheck(false, true, false);
				break;
			case 4:
				setProxyDetails(request.getRequestDetail());
				break;
			case 5:
				dialRedPhoneNo(true);
				break;
			case 6:
				break;
			case 7:
				endCall(context());
				break;
			case 8:
				handleDiagnosticsRequest(request.getRequestDetail());
				break;
			case 9:
				setUrlQueryString(request.getRequestDetail());
				break;
			case 10:
				// Debug mode is turned on only for the exact detail "1". Any other text turns it
				// off.
				setDebugMode(request.getRequestDetail().equals("1"));
				break;
			case 12:
				m_alertHelper.stopRedCallMode(NotifyCode.CODE_PHONE_CALL_RED_CALL_MODE_SERVER_CANCELLED);
				break;
			case 22:
				swUpdateHelper.downloadUpdate();
				break;
			default:
				if (syslogHelper != null) {
					syslogHelper.handleServerRequest(request);
				}
				break;
		}
	}

	/**
	 * Accepts "0" or "1" after trimming. Value 0 first queues CommandResponseMessage(22); both
	 * values send diagnostics from source 0. Other numbers get CommandResponseMessage(23). Text
	 * that cannot be parsed is only logged, and only in debug mode. A null detail does nothing.
	 */
	private void handleDiagnosticsRequest(String requestDetail) {
		if (requestDetail != null) {
			requestDetail = requestDetail.trim();
			try {
				int value = Integer.parseInt(requestDetail);
				switch (value) {
					case 0:
						addMessage(new CommandResponseMessage(22));
						sendDiagnostics(value, 0);
						break;
					case 1:
						sendDiagnostics(value, 0);
						break;
					default:
						if (settings.appInfo.isDebugMode()) {
							Logger.info("Failed request to send diags: " + value);
						}
						addMessage(new CommandResponseMessage(23));
						return;
				}

				if (settings.appInfo.isDebugMode()) {
					Logger.info("Handling request to send diags: " + value);
				}
			} catch (Exception e) {
				if (settings.appInfo.isDebugMode()) {
					Logger.info("Error request to send diags '" + requestDetail + "': err: " + e.getMessage());
				}
			}
		}
	}

	private void setDebugMode(boolean debugMode) {
		Logger.info("Debug Mode: " + (debugMode ? "On" : "Off"));
		settings.appInfo.setDebugMode(debugMode);
		settings.appInfo.save();
	}

	/**
	 * Stores the trimmed query string, with null treated as empty. It then shows it on the app
	 * status screen and acknowledges with CommandResponseMessage(20).
	 */
	private void setUrlQueryString(String requestDetail) {
		if (requestDetail == null) {
			requestDetail = "";
		}

		requestDetail = requestDetail.trim();
		settings.accountInfo.setUrlQueryString(requestDetail);
		settings.accountInfo.save();

		if (m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS] != null) {
			((IAppStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS]).updateConnParams(requestDetail);
		}
		addMessage(new CommandResponseMessage(20));
	}

	public void getNavigationMenuItems(Vector menuItems, int iCurrentScreen) {
	}

	public void updateSensorStatus(String status) {
		if (m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS] != null) {
			((IAppStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS]).updateSensor(status);
		}
	}

	public void updateAssistantDetail(String assistantDetail, boolean bAssistantUsed){
		if (m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS] != null) {
			((IAppStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS]).updateAssistantDetail(assistantDetail, bAssistantUsed);
		}
	}

	/**
	 * Splits the detail at its first comma into username and password. For example, "alpha,be,ta"
	 * gives username "alpha" and password "be,ta". Without a comma, only the username changes.
	 */
	private void setProxyDetails(String proxyDetails) {
		int commaPos = proxyDetails.indexOf(',');
		if (commaPos != -1) {
			settings.userInfo.setProxyUsername(proxyDetails.substring(0, commaPos));
			settings.userInfo.setProxyPassword(proxyDetails.substring(commaPos + 1));
		} else {
			settings.userInfo.setProxyUsername(proxyDetails);
		}
		settings.userInfo.save();

		if (m_iCurrentScreen == AlertClientScreen.INDEX_OPTIONS) {
			if (m_IScreenListeners[AlertClientScreen.INDEX_OPTIONS] != null) {
				((IOptionsScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_OPTIONS]).updateFields();
			}
		}

		// Acknowledged with CommandResponseMessage(0) once the details are saved.
		addMessage(new CommandResponseMessage(0));
	}

	protected void cameraComplete() {
	}

	public void cameraStarted() {
	}

	public void cameraStopped() {
	}

	/**
	 * Offers Send Picture (0), Enter Message (1) or Cancel (2). Cancel is also the dialog's cancel
	 * choice. Empty or null images are ignored.
	 */
	public void imageCaptured(final byte[] p_byteImage) {
		Logger.info("Captured image: " + (p_byteImage != null ? p_byteImage.length : 0));
		if (p_byteImage != null && p_byteImage.length > 0) {
			getUserSelection("Picture Message", new String[]{"Send Picture", "Enter Message", "Cancel"}, 0, 2, new IOptionSelectionListener() {
				public void dialogFailed() {
				}

				public void optionSelected(int iSelectedOption) {
					switch (iSelectedOption) {
						case 0:
							sendPicture(p_byteImage, "");
							break;
						case 1:
							sendUserMessage(p_byteImage);
							break;
						case 2:
							cameraComplete();
							break;
					}
				}
			});
		}
	}

	/**
	 * A message that failed over HTTP (type 2) and allows type 1 is retried through the SMS queue.
	 * Any other failure is finished as if it were sent, so its completion handling still runs.
	 */
	public void messageFailed(ReportMessage reportMessage) {
		if (reportMessage.getTxType() == 2 && reportMessage.isTxTypeAllowed(1)) {
			reportMessage.setTxType(1);
			addMessage(reportMessage);
		} else {
			messageSent(reportMessage);
		}
	}

	/**
	 * Every finished message goes to the message helper. Alert messages are also passed to the
	 * alert helper so it can finish the alert.
	 */
	public void messageSent(ReportMessage reportMessage) {
		m_messageHelper.handleMessageSent(reportMessage);
		if (reportMessage instanceof AlertMessage) {
			m_alertHelper.serverTaskComplete(reportMessage);
		}
	}

	/**
	 * iBatteryLevel is passed to LocationMessage as its third argument, after the current battery
	 * level.
	 */
	public void reportLocation(LocationInf location, int iBatteryLevel, int iReportReason, long lTxTimeout, long lTxPeriod, boolean bQuietHandset, boolean bQuietServer) {
		addMessage(new LocationMessage(location, GeneralDeviceInfo.getBatteryLevel(), iBatteryLevel, iReportReason, lTxTimeout, bQuietHandset, bQuietServer));
	}

	/**
	 * A reason of -1 means no report is needed. Reason 2 goes through reportPushLocation(). The
	 * GPS status screens, the location limit check and the notification GPS flag are updated on
	 * every call, even when location is null.
	 */
	public void locationUpdated(LocationInf location, LocationCheckInf locationCheck) {
		if (location != null) {
			if (location.m_iReportReason != -1) {
				Logger.info("Report required: " + LocationMessage.getReportReasonText(location.m_iReportReason));
				switch (location.m_iReportReason) {
					case 2:
						reportPushLocation(location, location.m_iReportReason, true);
						break;
					default:
						reportLocation(location, location.m_iReportReason, location.m_iReportReason != 2);
				}
			}
		}
		updateGPSStatus(location, locationCheck);
		checkLocationLimitRestart(location);
		m_notificationListener.updateGpsValidity(location != null ? ((LocationInf) location).isValidLocation() : false);
	}

	/**
	 * With bSendToServer true, the handset is not quiet and the server is. Otherwise the flags
	 * depend on the reason: for reason 2 the handset is quiet and the server is not. In that case
	 * an invalid fix also shows a message.
	 */
	private void reportPushLocation(LocationInf location, int iReportReason, boolean bSendToServer) {
		if (location != null) {
			boolean bQuietHandset = false;
			boolean bQuietServer = true;
			if (!bSendToServer) {
				bQuietServer = iReportReason != 2;
				bQuietHandset = iReportReason == 2;
			}

			reportLocation(location, 0, iReportReason, 30, 10, bQuietHandset, bQuietServer);
			if (bQuietHandset && !location.isValidLocation()) {
				showMessage("Could not obtain GPS fix");
			}
		}
	}

	/**
	 * Queues any older buffered locations first, then the last valid one, and finally asks the
	 * service for a fresh fix. Nothing happens while device location is disabled.
	 */
	public void pushLocation(int iReportReason) {
		if(GeneralDeviceInfo.isLocationEnabled()) {
			Logger.info("Push location requested");
			LocationInf currentLoc = m_locationService.getLastValidLocation();
			boolean bCurrentLocExists = currentLoc != null;
			reportOlderMoreAccurateLocations(iReportReason, false);
			if (bCurrentLocExists) {
				reportPushLocation(currentLoc, iReportReason, false);
			}
			m_locationService.updateLocation(iReportReason);
		}
	}


	public void updateLocation(int reportReason) {
		m_locationService.updateLocation(reportReason);
	}

	/**
	 * Loads status types only when the report status screen exists, service 1 is enabled and the
	 * screen is not busy. Otherwise the call does nothing.
	 */
	public void refreshStatusTypes(final boolean bQuietHandset) {
		if (m_IScreenListeners[AlertClientScreen.INDEX_REPORTSTATUS] != null) {
			if (settings.accountInfo.isServiceEnabled(1) && !m_IScreenListeners[AlertClientScreen.INDEX_REPORTSTATUS].isBusy()) {
				Logger.info("Refreshing status types");
				// Progress is shown on an explicit refresh, or when no status types are cached
				// yet.
				if (!bQuietHandset || settings.statusInfo.getStatusCollections() == null || settings.statusInfo.getStatusCollections().getAllStatusTypes().size() == 0) {
					((IReportStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_REPORTSTATUS]).startProgress("Refreshing Status Items");
				}
				StatusLoadMessage statusLoadMessage = new StatusLoadMessage();
				statusLoadMessage.setQuietHandset(bQuietHandset);
				statusLoadMessage.setQuietServer(bQuietHandset);
				statusLoadMessage.m_IServerTaskListener = new IServerTaskListener() {
					public void serverTaskComplete(ReportMessage message) {
						if (message instanceof StatusLoadMessage) {
							// A null decode result leaves the stored types unchanged and, unless
							// quiet, shows the failure reason.
							StatusCollections statusCollections = StatusXMLDecoder.decodeStatusTypes(message.getByteResponse());
							if (statusCollections != null) {
								settings.statusInfo.setStatusCollections(statusCollections);
								settings.statusInfo.save();
								((IReportStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_REPORTSTATUS]).addStatusTypes();
								m_lLastStatusTypesLoadSuccess = System.currentTimeMillis();
							} else {
								if (!message.isQuietHandset()) {
									showMessage("A problem occurred loading status items.\nReason: " + message.getFailureReason());
								}
							}

						}
						// Progress stops one second after completion. The delay blocks the thread
						// delivering the callback.
						GeneralUtils.sleep(1000);
						((IReportStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_REPORTSTATUS]).stopProgress();

						refreshMenuItems();
					}
				};
				addMessage(statusLoadMessage);
			}
		}
	}


	protected void applyRedButtonSettings() {
	}

	/**
	 * m_bIsLoadingServerOptions stops a second load from being queued while one is in flight. The
	 * callback clears it once a response is handled, whatever the outcome.
	 */
	public void refreshOptions(final boolean bQuietHandset) {
		if (!m_bIsLoadingServerOptions) {
			Logger.info("Refreshing settings");

			m_bIsLoadingServerOptions = true;
			OptionsLoadMessage optionsLoadMessage = new OptionsLoadMessage(bQuietHandset);
			optionsLoadMessage.m_IServerTaskListener = new IServerTaskListener() {
				public void serverTaskComplete(ReportMessage message) {
					if (message instanceof OptionsLoadMessage) {
						Logger.info("Options received");
						if (message.getByteResponse() == null) {
							Logger.info("Exception loading options: NULL response");
						} else {
							try {
								// Decoding writes the options through this helper. The following
								// steps push the new values to the location service, the lock
								// screen, notifications and the screens.
								OptionsXMLDecoder.decodeOptions(message.getByteResponse(), getThis());
								m_locationService.interrupt();
								checkLocationServiceStatus();
								lockScreenHelper.serverCheckUpdate();
								m_notificationListener.updateNotificationOptions();
								((IAppStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS]).updateConnParams(settings.accountInfo.getUrlQueryString());
								if (m_iCurrentScreen == AlertClientScreen.INDEX_OPTIONS) {
									if (m_IScreenListeners[AlertClientScreen.INDEX_OPTIONS] != null) {
										((IOptionsScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_OPTIONS]).updateFields();
									}
								}
								((ISupportScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_SUPPORT]).update(settings.accountInfo);
								m_lLastOptionsLoadSuccess = System.currentTimeMillis();
								Logger.info("Options stored OK");
								applyRedButtonSettings();
								refreshMenuItems();
							} catch (Throwable t) {
								String sExceptionMessage = t.toString();
								if (sExceptionMessage == null) {
									sExceptionMessage = "NULL";
								}
								Logger.info("Exception loading options: " + sExceptionMessage);
							}
						}
					}
					m_bIsLoadingServerOptions = false;
				}
			};
			addMessage(optionsLoadMessage);
		}
	}

	/**
	 * Queues each buffered valid location as a quiet-server report with a 300-second timeout.
	 * Index 0 is skipped unless includeLatestLocation is set.
	 */
	private void reportOlderMoreAccurateLocations(int reportReason, boolean includeLatestLocation) {
		Vector locations = m_locationService.getLastValidLocations();
		if (locations != null) {
			int index = 0;
			if (!includeLatestLocation) {
				index = 1;    // Skip most recent location report
			}
			for (int i = index; i < locations.size(); i++) {
				reportLocation((LocationInf) locations.elementAt(i), 0, reportReason, 5 * 60, 0, false, true);
			}
		}
	}

	/**
	 * A duration of -1 for an alert type that needs a duration is handed to the alert helper to
	 * obtain one, and its result is returned. Otherwise the alert is queued and true is returned.
	 */
	public boolean reportAlert(int iAlertType, int alertDuration, byte[] audio, IServerTaskListener serverTaskListener) {

		if (alertDuration == -1 && m_alertHelper.isAlertDurationRequired(iAlertType)) {
			return m_alertHelper.handleAlertDurationRequest(iAlertType, audio, serverTaskListener);
		}

		m_alertHelper.startProgress(iAlertType);

		// Alert type 0 is sent with priority 2 and every other type with priority 0.
		int iPriority = iAlertType == 0 ? 2 : 0;

		// Prefer a newer Wi-Fi location when the last valid location is more than 10 minutes old
		LocationInf locationInf = m_locationService.getLastValidLocation();
		// Ten minutes is 600,000 ms. For example, a GPS fix that is 15 minutes old is replaced by
		// a Wi-Fi fix that is 3 minutes old, but never by an older one.
		boolean bRecentLocation = locationInf != null && GeneralUtils.getMillisecondsElapsed(locationInf.getTimestamp()) < 10 * 60 * 1000;
		if (!bRecentLocation) {
			LocationInf wifiLocation = m_locationService.getLastWifiLocation();
			if (wifiLocation != null) {
				if (locationInf == null || wifiLocation.getTimestamp() > locationInf.getTimestamp()) {
					locationInf = wifiLocation;
				}
			}
		}
		AlertMessage alertMessage = new AlertMessage(iAlertType, locationInf, GeneralDeviceInfo.getBatteryLevel(), iPriority, 4, 1L, false);
		alertMessage.setAlertDuration(alertDuration);
		alertMessage.m_IServerTaskListener = serverTaskListener;

		// Audio is attached as a single AMR file item, not split into chunks.
		if (audio != null && audio.length > 0) {
			FileMessageItem item = new FileMessageItem("audio", "audio.amr", "audio/amr", "binary");
			item.setParameterValue(audio);

			alertMessage.addFileMessageItem(item);
		}

		// Red alerts start red call mode before the message is queued.
		if (AlertMessage.isRedAlert(iAlertType)) {
			m_alertHelper.startRedCallMode(true);
		}

		this.addMessage(alertMessage);
		this.reportOlderMoreAccurateLocations(4, false);

		// Type 1 alerts also dial the configured amber number when it is not empty.
		if (iAlertType == 1 && (this.settings.userInfo.getAmberAlertNo() != null && this.settings.userInfo.getAmberAlertNo().length() > 0)) {
			dialPhoneNo(this.settings.userInfo.getAmberAlertNo());
		}

		return true;
	}

	public void checkLocationLimitRestart(LocationInf location) {

	}

	/**
	 * The retry time from settings is multiplied by 60, so 5 becomes 300. bSendToServer is passed
	 * as the quiet-server flag.
	 */
	public void reportLocation(LocationInf location, int iReportReason, boolean bSendToServer) {
		reportLocation(location, 0, iReportReason, settings.accountInfo.getGpsReportRetryTime() * 60, 0L, false, bSendToServer);
	}

	/**
	 * The status is sent with the last valid location and a quiet handset, followed by buffered
	 * older locations with reason 5.
	 */
	public void reportStatus(StatusInf statusInf, IServerTaskListener statusTaskListener) {
		StatusMessage statusMessage = new StatusMessage(statusInf, m_locationService.getLastValidLocation(), GeneralDeviceInfo.getBatteryLevel());
		statusMessage.setQuietHandset(true);
		statusMessage.m_IServerTaskListener = statusTaskListener;
		addMessage(statusMessage);
		reportOlderMoreAccurateLocations(5, false);
	}

	protected void openBrowser(String url) {
	}


	public void setLastScreen() {
		this.setScreen(m_iPreviousScreen);
	}

	/**
	 * Prepares the target screen when needed, shows it, records which screen to return to, and
	 * saves it as the startup screen when it qualifies.
	 */
	public void setScreen(int iNewScreenIndex) {

		if (! isSetScreenRequired(iNewScreenIndex)) {
			return;
		}

		Logger.info("Setting screen: " + iNewScreenIndex);

		// Options, text entry, log and support screens are created lazily. An existing options
		// screen has its fields refreshed unless the user is coming back from text entry.
		switch (iNewScreenIndex) {
			case AlertClientScreen.INDEX_APPSTATUS:
				break;
			case AlertClientScreen.INDEX_OPTIONS:
				Logger.info("Displaying Options Screen");
				if (getScreen(iNewScreenIndex) == null) {
					Logger.info("Initialising Options Screen");
					initialiseScreen(AlertClientScreen.INDEX_OPTIONS);
				} else {
					if (m_iCurrentScreen != AlertClientScreen.INDEX_TEXTENTRY) {
						Logger.info("Updating Options Fields");
						((IOptionsScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_OPTIONS]).updateFields();
					}
				}
				Logger.info("Setting Options Screen Previous Screen");
				((IOptionsScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_OPTIONS]).setPreviousScreen(m_iCurrentScreen);
				break;
			case AlertClientScreen.INDEX_TEXTENTRY:
				initialiseScreen(AlertClientScreen.INDEX_TEXTENTRY);
				break;
			case AlertClientScreen.INDEX_LOG:
				initialiseScreen(AlertClientScreen.INDEX_LOG);
				break;
			case AlertClientScreen.INDEX_SUPPORT:
				initialiseScreen(AlertClientScreen.INDEX_SUPPORT);
				break;

		}

		// If the screen object cannot be resolved, none of the state below changes.
		IAndroidScreen screenObract = getScreen(iNewScreenIndex);
		if (screenObract != null) {

			Logger.info("Setting screen now: " + AlertClientScreen.getScreenType(iNewScreenIndex));
			setCurrentScreen(screenObract);
			Logger.info("Screen set: " + AlertClientScreen.getScreenType(iNewScreenIndex));

			// The return target is updated only when a screen was showing before. For example,
			// going from alerts to text entry keeps alerts as the target, so setLastScreen()
			// returns there.
			IAndroidScreen oPrevScreen = getScreen(m_iCurrentScreen);
			if (oPrevScreen != null) {
				closeScreen(oPrevScreen);
				// Transient screens are not remembered as the screen to return to
				switch (iNewScreenIndex) {
					case 5:
					case AlertClientScreen.INDEX_TEXTENTRY:
						break;
					default:
						m_iPreviousScreen = iNewScreenIndex;
						break;

				}
			}

			m_iCurrentScreen = iNewScreenIndex;
			// Only screens that isValidStartupScreen() accepts are saved, so the next start can
			// reopen them.
			if (isValidStartupScreen(m_iCurrentScreen)) {
				settings.appInfo.setCurrentScreen(m_iCurrentScreen);
				settings.appInfo.save();
			}
		}
	}

	public int getCurrentScreenId() {
		return m_iCurrentScreen;
	}

	public int getPreviousScreen() {
		return m_iPreviousScreen;
	}

	public void setPreviousScreen(int iscreenId) {
			m_iPreviousScreen = iscreenId;
	}

	protected Object getCurrentScreen() {
		return getScreen(m_iCurrentScreen);
	}

	/**
	 * Returns null for indexes out of range, for empty slots, and for listeners whose screen
	 * object is null.
	 */
	public IAndroidScreen getScreen(int screenIndex) {
		IAndroidScreen screenObject = null;

		if (screenIndex >= 0 && screenIndex < AlertClientScreen.getScreenCount()) {
			Logger.info("Getting screen: " + AlertClientScreen.getScreenType(screenIndex));
			if (m_IScreenListeners[screenIndex] != null) {
				screenObject = (IAndroidScreen) m_IScreenListeners[screenIndex].getScreenObject();
			}
		}
		if (screenObject == null) {
			Logger.info("Screen is NULL");
		}
		return screenObject;
	}

	public void setStatus(String sStatus) {
		setStatus(sStatus, false);
	}

	public void setStatus(String sStatus, boolean bGlobal) {
		startProgress(sStatus, bGlobal);
	}

	protected void openCamera() {
	}

	public void showMessage(String sMessage) {
		showMessageDialog(sMessage);
	}

	/**
	 * The open flag stops a second prompt while one is showing. It is cleared when an option is
	 * chosen.
	 */
	public void showSoftwareUpdateAvailable(String version) {
		if (m_bIsSoftwareUpdateDialogOpen) {
			return;
		}
		m_bIsSoftwareUpdateDialogOpen = true;
		getUserSelection("A software update (v" + version + ") is available for '" + GeneralAppInfo.getSoftwareName() + "'. Download now?", new String[]{"Yes", "No"}, 0, 1,
			new IOptionSelectionListener() {

				public void dialogFailed() {
				}

				public void optionSelected(int iSelectedOption) {
					m_bIsSoftwareUpdateDialogOpen = false;
					switch (iSelectedOption) {
						case 0:
							// Choosing Yes starts the download.
							swUpdateHelper.downloadUpdate();
							break;
						case 1:
							break;
					}
				}
			});
	}


	/**
	 * Saves the enabled-service flags, leaves any screen whose service was just disabled, reloads
	 * options and status types, and lists the enabled service names on the app status screen.
	 */
	public void updateForEnabledServices(boolean[] enabledServices) {

		Logger.info("Updating for enabled services");

		// Update service settings

		settings.accountInfo.setEnabledServices(enabledServices);
		settings.accountInfo.save();

		// Switch to main screen if current screen is disabled

		if (!this.settings.accountInfo.isServiceEnabled(0)) {
			if (m_iCurrentScreen == AlertClientScreen.INDEX_ALERTS) {
				setScreen(AlertClientScreen.INDEX_APPSTATUS);
			}
		}

		if (!this.settings.accountInfo.isServiceEnabled(1)) {
			if (m_iCurrentScreen == AlertClientScreen.INDEX_REPORTSTATUS) {
				setScreen(AlertClientScreen.INDEX_APPSTATUS);
			}
		}

		// Refresh options

		refreshOptions(true);

		// Cached status items are cleared before the reload, so a disabled service leaves the
		// screen empty.
		if (m_IScreenListeners[AlertClientScreen.INDEX_REPORTSTATUS] != null) {
			((IReportStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_REPORTSTATUS]).clearStatusTypes();
		}

		if (settings.accountInfo.isServiceEnabled(1)) {
			refreshStatusTypes(true);
		}

		// Only true flags whose index exists in AccountInfo.ENABLED_SERVICES contribute a name.
		// For example, three flags against a table of two can add at most two names.
		Vector vEnabledServices = new Vector();
		if (enabledServices != null) {
			for (int i = 0; i < enabledServices.length; i++) {
				if (enabledServices[i] && i < AccountInfo.ENABLED_SERVICES.length) {
					vEnabledServices.addElement(AccountInfo.ENABLED_SERVICES[i]);
				}
			}
		}

		((IAppStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS]).updateEnabledServices(vEnabledServices);

		refreshMenuItems();
	}


	/**
	 * Forwards the location and check result to the app status and alert screens when they exist.
	 */
	public void updateGPSStatus(LocationInf locationInf, LocationCheckInf locationCheckInf) {
		if (m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS] != null) {
			m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS].updateGPSStatus(locationInf, locationCheckInf);
		}
		if (m_IScreenListeners[AlertClientScreen.INDEX_ALERTS] != null) {
			m_IScreenListeners[AlertClientScreen.INDEX_ALERTS].updateGPSStatus(locationInf, locationCheckInf);
		}
	}

	/**
	 * Prefixes the route with the current time before showing it.
	 */
	public void updateHTTPConnectingRoute(String connectingRouteText) {
		connectingRouteText = GeneralUtils.getTime(System.currentTimeMillis()) + ": Connecting via " + connectingRouteText;
		((IAppStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS]).updateHTTPRoute(connectingRouteText);
	}

	/**
	 * The route line reads OK or Failed. On failure, the message is appended to the reason and the
	 * result is capped at 250 characters before it is shown and saved as the last connection
	 * failure.
	 */
	public void updateHTTPStatus(String sLastUrl, String sMessage, String sFailureReason) {
		String sRouteText = GeneralUtils.getTime(System.currentTimeMillis()) + ": " + sLastUrl + " (" + (sFailureReason == null ? "OK" : "Failed") + ")";
		((IAppStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS]).updateHTTPRoute(sRouteText);

		if (sFailureReason != null) {
			if (sMessage != null && sMessage.length() > 0) {
				sFailureReason += " (" + sMessage + ")";
			}
			if (sFailureReason.length() > 250) {
				sFailureReason = sFailureReason.substring(0, 250);
			}
			String sTimeMessage = GeneralUtils.getTime(System.currentTimeMillis()) + ": " + sFailureReason;
			((IAppStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS]).updateHTTPLastFailure(sTimeMessage);
			settings.appInfo.setLastConnectionFailure(sRouteText + ": " + sFailureReason);
			settings.appInfo.save();
		}
	}

	public void updateServerCheckStatus(boolean bServerCheckPassed) {
		updateServerCheckStatus(bServerCheckPassed, null);
	}

	/**
	 * Also restarts the daily server-check timer, because the check result counts as a check.
	 * Location updates are switched on or off to match the result.
	 */
	public void updateServerCheckStatus(boolean bServerCheckPassed, String sReason) {
		m_lLastServerCheck = System.currentTimeMillis();
		settings.appInfo.setServerCheckPassed(bServerCheckPassed);
		settings.appInfo.save();

		checkLocationServiceStatus();
		updateInitialisationStatus(sReason);

		if (lockScreenHelper != null) {
			lockScreenHelper.serverCheckUpdate();
		}
		refreshStatusTypes(true);
		refreshMenuItems();
	}

	/**
	 * Periodic updates should run exactly when auto-report is on and the server check has passed.
	 * The service is started or stopped only when it is not already in that state.
	 */
	public void checkLocationServiceStatus() {
		boolean bCurrentStatus = m_locationService.isPeriodicUpdatesEnabled();
		boolean bNewStatus = settings.userInfo.isAutoReport() && settings.appInfo.getServerCheckPassed();
		if (bNewStatus != bCurrentStatus) {
			if (bNewStatus) {
				m_locationService.startUpdates();
			} else {
				m_locationService.stopUpdates();
			}
			updateGPSStatus();
		}
	}

	/**
	 * Reports check code 2 when device location is off, 1 when auto-report is off, and 0 when
	 * updates are running. In any other state nothing is sent.
	 */
	public void updateGPSStatus() {
		boolean bCurrentStatus = m_locationService.isPeriodicUpdatesEnabled();
		if (!GeneralDeviceInfo.isLocationEnabled()) {
			updateGPSStatus(null, new LocationCheckInf(2));
		} else if (!settings.userInfo.isAutoReport()) {
			updateGPSStatus(null, new LocationCheckInf(1));
		} else if (bCurrentStatus) {
			updateGPSStatus(null, new LocationCheckInf(0));
		}
	}

	public void updateInitialisationStatus() {
		updateInitialisationStatus(null);
	}

	/**
	 * Needs the app status screen to be registered, because its slot is cast without a null check.
	 */
	public void updateInitialisationStatus(String sReason) {
		settings.appInfo.updateInitialisationStatus(m_bIsInitialising, sReason);
		settings.appInfo.save();
		((IAppStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS]).updateInitialisationStatus(settings.appInfo.getInitialisationStatusText());
	}

	/**
	 * Splits the bytes into copies of the template item of at most getChunkSize() bytes each,
	 * numbered from 0. For example, 2500 bytes with a chunk size of 1000 give chunks of 1000, 1000
	 * and 500 bytes at indexes 0, 1 and 2.
	 */
	private Vector getFileMessageItems(byte[] p_byteAudio, FileMessageItem item) {
		Vector vItems = new Vector();
		int index = 0;
		int chunkIndex = 0;
		while (index < p_byteAudio.length) {
			int iLength = p_byteAudio.length - index;
			if (iLength > item.getChunkSize()) {
				iLength = item.getChunkSize();
			}

			FileMessageItem fileItem = new FileMessageItem(item);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			bas.write(p_byteAudio, index, iLength);
			fileItem.setParameterValue(bas.toByteArray());
			fileItem.setChunkIndex(chunkIndex);
			vItems.addElement(fileItem);
			index += item.getChunkSize();
			chunkIndex++;
		}
		return vItems;
	}

	/**
	 * Every chunk becomes its own PictureMessage carrying the total chunk count and one shared
	 * 8-character message id, so the receiver can join them again.
	 */
	private void sendPicture(byte[] p_byteImage, String p_sImageComment) {
		FileMessageItem item = new FileMessageItem("picture", "picture.jpg", "image/jpeg", "binary");
		Vector vAudioMessageItems = getFileMessageItems(p_byteImage, item);
		String sMessageId = GeneralUtils.getRandomString(8);
		for (int i = 0; i < vAudioMessageItems.size(); i++) {
			FileMessageItem fileItem = (FileMessageItem) vAudioMessageItems.elementAt(i);
			((FileMessageItem) fileItem).setChunkCount(vAudioMessageItems.size());

			PictureMessage pictureMessage = new PictureMessage(fileItem, p_sImageComment, m_locationService.getLastValidLocation(), GeneralDeviceInfo.getBatteryLevel());
			pictureMessage.setMessageId(sMessageId);
			// Progress text is shown for the first chunk only.
			if (i == 0 && pictureMessage.showProgress()) {
				setStatus(pictureMessage.getProgressText());
			}
			addMessage(pictureMessage);
			// Buffered older locations are queued once for each chunk, with reason 7.
			reportOlderMoreAccurateLocations(7, false);
		}
		toFront();
		cameraComplete();
	}

	public boolean isStartupComplete() {
		return m_bIsStartupComplete;
	}

	/**
	 * Shows the text entry screen. The entered text is confirmed and then sent as the picture's
	 * comment. Both cancel and completion return to the previous screen and bring the app to the
	 * front.
	 */
	private void sendUserMessage(final byte[] p_byteImage) {
		initialiseScreen(AlertClientScreen.INDEX_TEXTENTRY);
		((ITextScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_TEXTENTRY]).initTextEntry("Message", "Message", "Send Message", "Send", "Cancel", false, true,
			new ITextEntryListener() {
				public void textCancelled() {
					cameraComplete();
					setLastScreen();
					toFront();
				}

				public void textEntered(final String p_sMessage) {
					getUserSelection("Send message?", new String[]{"Yes", "No"}, 0, 1, new IOptionSelectionListener() {
						public void dialogFailed() {
						}

						public void optionSelected(int iSelectedOption) {
							switch (iSelectedOption) {
								case 0:
									sendPicture(p_byteImage, p_sMessage);
									break;
							}
							cameraComplete();
							setLastScreen();
							toFront();
						}
					});
				}

			});
		setScreen(AlertClientScreen.INDEX_TEXTENTRY);
		toFront();
	}

	/**
	 * The password is kept with setProxyPasswordCached only after the user confirms. The prompt's
	 * own text says it is not stored.
	 */
	public void requestProxyPassword(final String sUsername) {
		initialiseScreen(AlertClientScreen.INDEX_TEXTENTRY);
		((ITextScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_TEXTENTRY]).initTextEntry("Proxy password for session (not stored)", "Proxy Password", "Proxy Password for " + sUsername, "Set",
			"Cancel", true, true, new ITextEntryListener() {
				public void textCancelled() {
					setLastScreen();
				}

				public void textEntered(final String p_sPassword) {
					getUserSelection("Set proxy password for session?", new String[]{"Yes", "No"}, 0, 1, new IOptionSelectionListener() {
						public void dialogFailed() {
						}

						public void optionSelected(int iSelectedOption) {
							switch (iSelectedOption) {
								case 0:
									settings.userInfo.setProxyPasswordCached(p_sPassword);
									break;
							}
							setLastScreen();
						}
					});
				}

			});
		setScreen(AlertClientScreen.INDEX_TEXTENTRY);
		toFront();
	}

	/**
	 * Ends initialisation and removes any queued initialisation and server-check messages from the
	 * HTTP queue, so a pending reply cannot continue the sequence.
	 */
	private void cancelInitialisation() {
		initialisationComplete();
		m_httpSenderThread.removeMessageType(InitialisationMessage.class);
		m_httpSenderThread.removeMessageType(ServerCheckMessage.class);
		updateInitialisationStatus("Initialisation cancelled");
	}


	/**
	 * Appends the shared menu tail. Options appear only when that screen is enabled, and Quit and
	 * Crash appear only in debug mode. A separator is added only when entries already precede it.
	 */
	public void getGeneralMenuItems(Vector menuItems) {

		if (AlertClientScreen.isScreenEnabled(AlertClientScreen.INDEX_OPTIONS)) {
			if (menuItems.size() > 0) {
				menuItems.addElement(new MenuSeparator());
			}
			menuItems.addElement(new ScreenMenuItem(0, "Options", new IMenuCommandListener() {
				public void menuCommandSelected() {
					setScreen(AlertClientScreen.INDEX_OPTIONS);
				}
			}));
		}

		if (menuItems.size() > 0) {
			menuItems.addElement(new MenuSeparator());
		}

		if (settings.appInfo.isDebugMode()) {
			menuItems.addElement(new ScreenMenuItem(4, "Quit", new IMenuCommandListener() {
				public void menuCommandSelected() {
					finalizeApplication();
					System.exit(0);
				}
			}));

		}

		if (settings.appInfo.isDebugMode() ) {
			menuItems.addElement(new ScreenMenuItem(50, "Crash", new IMenuCommandListener() {
				public void menuCommandSelected() {
					throw new NullPointerException("xxx");
				}
			}));
		}
	}

	/**
	 * Decides whether navigation may show a screen. Indexes not listed here are hidden.
	 */
	public boolean isScreenNavigationEnabled(int screenId) {
		boolean result = false;
		switch (screenId) {
			case AlertClientScreen.INDEX_APPSTATUS:
				result = true;
				break;
			case AlertClientScreen.INDEX_BLUETOOTHTAG:
				result = settings.appInfo.getServerCheckPassed() && settings.bluetoothInfo.isBluetoothEnabled();
				break;
			case AlertClientScreen.INDEX_LOG:
				result = settings.appInfo.isDebugMode();
				break;
			case AlertClientScreen.INDEX_REPORTSTATUS:
				result = AlertClientScreen.isScreenEnabled(AlertClientScreen.INDEX_REPORTSTATUS) && settings.accountInfo.isServiceEnabled(1) && settings.statusInfo.hasStatusTypes();
				break;
			case AlertClientScreen.INDEX_ALERTS:
				result = settings.appInfo.getServerCheckPassed() && AlertClientScreen.isScreenEnabled(AlertClientScreen.INDEX_ALERTS) && settings.accountInfo.isServiceEnabled(0);
				break;
		}
		return result;
	}

	/**
	 * Decides which screens may be saved and reopened at startup. Indexes not listed return false.
	 */
	public boolean isValidStartupScreen(int currentScreen) {
		switch (currentScreen) {
			case AlertClientScreen.INDEX_APPSTATUS:
				return true;
			case AlertClientScreen.INDEX_REPORTSTATUS:
				return settings.accountInfo.isServiceEnabled(1);
			case AlertClientScreen.INDEX_ALERTS:
				return settings.accountInfo.isServiceEnabled(0);
			case AlertClientScreen.INDEX_BLUETOOTHTAG:
				return true;
			case AlertClientScreen.INDEX_SUPPORT:
				return settings.accountInfo.isSupportEnabled();
		}
		return false;
	}

	/**
	 * Must pair with doServerInitialisation(). Test messages on the HTTP sender stay suspended
	 * until this runs.
	 */
	public void initialisationComplete() {
		m_bIsInitialising = false;
		m_httpSenderThread.setSuspendTestMessages(false);
	}

	public boolean isInitialising() {
		return m_bIsInitialising;
	}

	/**
	 * Saves the auto-report choice, starts or stops periodic updates to match, and reports the
	 * change through the notification listener.
	 */
	public void enableReporting(boolean bEnabled) {
		settings.userInfo.setAutoReport(bEnabled);
		settings.userInfo.save();

		checkLocationServiceStatus();

		if (bEnabled) {
			m_notificationListener.reportReportingEnabled();
		} else {
			m_notificationListener.reportReportingDisabled();
		}
	}

	public void updateHTTPStatus(boolean bStatus) {
		if (m_notificationListener != null) {
			m_notificationListener.updateHTTPValidity(bStatus);
		}
	}

	public void initialiseNotificationListener() {
		m_notificationListener = new NotificationListener(this);
	}

	/**
	 * Collects a snapshot from the sender threads, the battery history, screen state and the
	 * permissions. Both sender threads must exist before this is called.
	 */
	public Diagnostics getDiagnostics() {
		Diagnostics diagnostics = new Diagnostics();

		diagnostics.setServerPath(m_httpSenderThread.getServerPath());
		diagnostics.setBatteryLevels(m_lBatteryLevelTimes);
		diagnostics.setMiscInfo(context());
		diagnostics.setCurrentScreen(m_iCurrentScreen);
		diagnostics.setHttpQueueSize(m_httpSenderThread.getMessageQueueSize());
		diagnostics.setSmsQueueSize(m_textSenderThread.getMessageQueueSize());
		diagnostics.setDeviceTime(System.currentTimeMillis());
		diagnostics.setLastStatusTypesLoadTime(m_lLastStatusTypesLoadSuccess);
		diagnostics.setLastSettingsLoadTime(m_lLastOptionsLoadSuccess);
		diagnostics.setLastConnectionResetTime(m_httpSenderThread.getLastConnectionResetTime());
		diagnostics.setBatteryLevel(GeneralDeviceInfo.getBatteryLevel());
		diagnostics.setAppSwVersion(GeneralAppInfo.getSoftwareVersion());
		diagnostics.setAppStartTime(m_lAppStartTime);
		diagnostics.setPermissions(Permission.getPermissionValues(context()));

		return diagnostics;
	}

	/**
	 * Only types 0 and 1 queue a message. They differ only in the final constructor argument, 20
	 * versus 300, and any other type sends nothing.
	 */
	public void sendDiagnostics(int type, int source) {
		Diagnostics diagnostics = getDiagnostics();

		DiagnosticsMessage mobessage = null;

		switch (type) {
			case 0:
				mobessage = new DiagnosticsMessage(diagnostics, settings, source, type, 0, 20);
				break;
			case 1:
				mobessage = new DiagnosticsMessage(diagnostics, settings, source, type, 0, 5 * 60);
				break;
		}

		if (mobessage != null) {
			addMessage(mobessage);
		}

	}

	public void playCustomReminder() {
	}

	public void cancelCustomReminder() {
	}

	public void reportStatusSelected() {
	}

	public void viewMap() {
	}

	public AndroidClientHelper getThis() {
		return this;
	}

	/**
	 * Returns null while initialising so the alerts screen shows no menu. Extra entries appear
	 * only after a passed server check.
	 */
	public Vector getAlertsMenu() {
		if (isInitialising()) {
			return null;
		}

		Vector menuItems = new Vector();
		getNavigationMenuItems(menuItems, AlertClientScreen.INDEX_ALERTS);
		getGeneralMenuItems(menuItems);

		if (this.settings.appInfo.getServerCheckPassed()) {
			menuItems.addElement(new MenuSeparator());

			if (this.settings.lockScreenInfo.isEnabled() && this.settings.lockScreenInfo.getAllowEdit()) {
				addLockScreenSettingMenuItem(menuItems);
			}

			if (this.settings.bluetoothInfo.isBluetoothEnabled()) {
				menuItems.addElement(new ScreenMenuItem(43, "Bluetooth Settings", new IMenuCommandListener() {
					public void menuCommandSelected() {
						bluetoothTagHelper.showSettings();
					}
				}));
			}

			if (this.settings.userInfo.isShakeAlertEnabled() || this.settings.userInfo.isMandownAlertEnabled()) {

				if (this.m_alertHelper.isShakeAlertSupported() || this.m_alertHelper.isMandownAlertSupported()) {
					addMotionSettingMenuItem(menuItems);
				}

				// The shake toggle appears only when shake is enabled in settings, supported on
				// the device and not tied to amber. Its id alternates between 39 (disable) and 38
				// (enable).
				if (this.settings.userInfo.isShakeAlertEnabled() && this.m_alertHelper.isShakeAlertSupported() && !this.settings.userInfo.getEnableShakeAlertOnAmber()) {

					int menuId = (this.settings.userInfo.isUserEnabledShakeAlert() ? 39 : 38);
					String menuText = (this.settings.userInfo.isUserEnabledShakeAlert() ? "Disable" : "Enable") + " Shake Alert";

					menuItems.addElement(new ScreenMenuItem(menuId, menuText, new IMenuCommandListener() {

						public void menuCommandSelected() {
							settings.userInfo.setUserEnabledShakeAlert(!settings.userInfo.isUserEnabledShakeAlert());
							settings.userInfo.save();
							m_alertHelper.setShakeEnabled(settings.userInfo.isUserEnabledShakeAlert());
							refreshMenuItems();
						}
					}));
				}

				if (this.settings.userInfo.isMandownAlertEnabled() && this.m_alertHelper.isMandownAlertSupported() && !this.settings.userInfo.getEnableMandownAlertOnAmber()) {
					int menuId = (this.settings.userInfo.isUserEnabledMandownAlert() ? 41 : 40);
					String menuText = (this.settings.userInfo.isUserEnabledMandownAlert() ? "Disable" : "Enable") + " Mandown Alert";

					menuItems.addElement(new ScreenMenuItem(menuId, menuText, new IMenuCommandListener() {

						public void menuCommandSelected() {
							settings.userInfo.setUserEnabledMandownAlert(!settings.userInfo.isUserEnabledMandownAlert());
							settings.userInfo.save();
							m_alertHelper.setMandownEnabled(settings.userInfo.isUserEnabledMandownAlert());
							refreshMenuItems();
						}
					}));
				}
			}
		}

		return m_IApplicationListener.buildMenu(menuItems);
	}

	public Vector getReportStatusMenu() {
		if (isInitialising()) {
			return null;
		}

		Vector menuItems = new Vector();
		getNavigationMenuItems(menuItems, AlertClientScreen.INDEX_REPORTSTATUS);
		menuItems.addElement(new MenuSeparator());


		menuItems.addElement(new ScreenMenuItem(24, "Refresh Status Items", new IMenuCommandListener() {
			public void menuCommandSelected() {
				refreshStatusTypes(false);
			}
		}));
		getGeneralMenuItems(menuItems);
		return m_IApplicationListener.buildMenu(menuItems);
	}

	/**
	 * During initialisation the menu holds only Cancel Initialisation. Otherwise the items depend
	 * on initialisation, server check, location and debug state.
	 */
	public Vector<ScreenMenuItem> getAppStatusMenu() {
		Vector<ScreenMenuItem> menuItems = new Vector<ScreenMenuItem>();

		if (isInitialising()) {
			menuItems.addElement(new ScreenMenuItem(31, "Cancel Initialisation", new IMenuCommandListener() {
				public void menuCommandSelected() {
					cancelInitialisation();
				}
			}));
			return m_IApplicationListener.buildMenu(menuItems);
		}


		if (settings.appInfo.getInitialisationSent()) {
			menuItems.addElement(new ScreenMenuItem(2, "Re-initialise", new IMenuCommandListener() {
				public void menuCommandSelected() {
					doServerInitialisation(false, false);
				}
			}));
		} else {
			menuItems.addElement(new ScreenMenuItem(1, "Initialise", new IMenuCommandListener() {
				public void menuCommandSelected() {
					doServerInitialisation(false, false);
				}
			}));
		}

		if (settings.appInfo.getInitialisationSent() || settings.appInfo.isDebugMode()) {
			menuItems.addElement(new ScreenMenuItem(3, "Check Server", new IMenuCommandListener() {
				public void menuCommandSelected() {
					doServerCheck(false, false, false);
				}
			}));
		}

		getNavigationMenuItems(menuItems, AlertClientScreen.INDEX_APPSTATUS);
		menuItems.addElement(new MenuSeparator());

		if (settings.appInfo.getServerCheckPassed()) {
			// Menu id 11 switches to basic status and 12 to detailed status. The handler flips the
			// setting and rebuilds the layout.
			int menuId = (settings.userInfo.isShowDetailedStatus() ? 11 : 12);
			String menuText = (settings.userInfo.isShowDetailedStatus() ? "Basic Status" : "Detailed Status");

			menuItems.addElement(new ScreenMenuItem(menuId, menuText, new IMenuCommandListener() {
				public void menuCommandSelected() {
					settings.userInfo.setShowDetailedStatus(!settings.userInfo.isShowDetailedStatus());
					settings.userInfo.save();
					((IAppStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS]).refreshLayout();
					refreshMenuItems();
				}
			}));
		}

		addDiagnosticsMenuItems(menuItems);

		if (GeneralDeviceInfo.isLocationEnabled() && settings.appInfo.getServerCheckPassed()) {
			menuItems.addElement(new MenuSeparator());

			Logger.info("Adding menu item 'Update Location'");
			menuItems.addElement(new ScreenMenuItem(33, "Update Location", new IMenuCommandListener() {
				public void menuCommandSelected() {
					m_locationService.updateLocation(-1);
				}
			}));

			Logger.info("Adding menu item 'Push Location'");
			menuItems.addElement(new ScreenMenuItem(13, "Push Location", new IMenuCommandListener() {
				public void menuCommandSelected() {
					pushLocation(2);
				}
			}));

			// The reporting toggle is hidden when user restriction 1 is set.
			if (!settings.accountInfo.getUserRestriction(1)) {
				int menuId = (settings.userInfo.isAutoReport() ? 15 : 14);
				String menuText = (settings.userInfo.isAutoReport() ? "Stop Reporting" : "Start Reporting");
				menuItems.addElement(new ScreenMenuItem(menuId, menuText, new IMenuCommandListener() {
					public void menuCommandSelected() {
						enableReporting(!settings.userInfo.isAutoReport());
						refreshMenuItems();
					}
				}));
			}
		}

		if (settings.appInfo.isDebugMode()) {
			menuItems.addElement(new MenuSeparator());
			// Clear Options resets all settings and exits the process so the next start reloads
			// defaults.
			menuItems.addElement(new ScreenMenuItem(16, "Clear Options", new IMenuCommandListener() {
				public void menuCommandSelected() {
					try {
						settings.reset();
						System.exit(0);
					} catch (Exception err) {
						Logger.info("Exception resetting settings: " + err.getMessage());
					}
				}
			}));

			menuItems.addElement(new ScreenMenuItem(17, "Exit Debug Mode", new IMenuCommandListener() {
				public void menuCommandSelected() {
					settings.appInfo.setDebugMode(false);
					settings.appInfo.save();
				}
			}));

			menuItems.addElement(new ScreenMenuItem(19, "Check Server (Quiet)", new IMenuCommandListener() {
				public void menuCommandSelected() {
					doServerCheck(false, true, true);
				}
			}));
		}

		getGeneralMenuItems(menuItems);

		return m_IApplicationListener.buildMenu(menuItems);
	}

	public Vector getLogMenu() {
		if (isInitialising()) {
			return null;
		}

		Vector menuItems = new Vector();
		getNavigationMenuItems(menuItems, AlertClientScreen.INDEX_LOG);
		getGeneralMenuItems(menuItems);
		return m_IApplicationListener.buildMenu(menuItems);
	}

	public void updatePort(String port) {
		((IAppStatusScreenListener) m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS]).updatePort(port);
	}

	public void initialiseRedCallListener() { }

	public void redCallModeStarted() { }

	public void cancelled() { }

	/**
	 * Forces the stored permission flag to false for providers 0 and 1 while location is enabled.
	 * The following check then sees a change and refreshes the location state.
	 */
	public void locationProviderInitialisationFailed(int provider) {
		if ((provider == 0 || provider == 1)
			&& GeneralDeviceInfo.isLocationEnabled()) {
			isLocationPermitted = false;
			checkLocationPermission();
		}
	}

	public long getAppStartTime() {
		return m_lAppStartTime;
	}

	/**
	 * Type 4 plays the custom reminder. Type 0 beeps and vibrates, type 2 only beeps and type 1
	 * only vibrates. Other types do nothing.
	 */
	public void notifyUser(int type, boolean longBeep, int duration) {
		if (type == 4) {
			playCustomReminder();
		} else {
			if (type == 0 || type == 2) {
				if (longBeep) {
					beepLong();
				} else {
					beepShort();
				}
			}
			if (type == 0 || type == 1) {
				vibrate(duration);
			}
		}
	}

	public Settings getSettings() {
		return settings;
	}

	public void setLocationMode(int iLocationMode, boolean bReset) {
		if (m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS] != null) {
			m_IScreenListeners[AlertClientScreen.INDEX_APPSTATUS].setLocationMode(iLocationMode, bReset);
		}
	}

	/**
	 * The listener list is created on first use, and null listeners are ignored.
	 */
	protected void addLocationReportListener(ILocationReportListener listener) {
		if (listener != null) {
			if (m_vLocationReportListeners == null) {
				m_vLocationReportListeners = new Vector();
			}
			m_vLocationReportListeners.addElement(listener);
		}
	}

	protected void notifyLocationReported(LocationInf loc) {
		if (m_vLocationReportListeners != null) {
			for (int i = 0; i < m_vLocationReportListeners.size(); i++) {
				ILocationReportListener listener = (ILocationReportListener) m_vLocationReportListeners.elementAt(i);
				listener.locationReported(loc);
			}
		}
	}

	public Context context() {
		return getAndroidListener().getAndroidContext();
	}

	public BluetoothTagHelper getBluetoothTagHelper() {
		return bluetoothTagHelper;
	}

	/**
	 * Messages are dropped when no Bluetooth accessory is set.
	 */
	public void bluetoothMessage(String address, String message) {
		try {
			bluetoothTagHelper.getBluetoothAccessory().bluetoothMessage(address, message);
		} catch (BluetoothAccessoryNotSetException e) {

		}
	}

	/**
	 * Tag actions are listed only after a passed server check with the red button enabled.
	 * bluetoothTagHelper must exist at that point.
	 */
	public Vector<ScreenMenuItem> getBluetoothTagMenu() {
		Vector<ScreenMenuItem> menuItems = new Vector<ScreenMenuItem>();

		if (this.settings.appInfo.getServerCheckPassed() && this.settings.accountInfo.getRedButtonEnabled()) {

			if (! bluetoothTagHelper.isBluetoothEnabled()) {
				menuItems.addElement(new ScreenMenuItem("Turn On Bluetooth", new IMenuCommandListener() {
					public void menuCommandSelected() {
						bluetoothTagHelper.turnBluetoothOn();
					}
				}));
			} else {

				if (bluetoothTagHelper.allowConnect()) {
					menuItems.addElement(new ScreenMenuItem("Connect", new IMenuCommandListener() {
						public void menuCommandSelected() {
							bluetoothTagHelper.connect();
						}
					}));
				}

				if (bluetoothTagHelper.allowPingTag()) {
					menuItems.addElement(new ScreenMenuItem("Ping Tag", new IMenuCommandListener() {
						public void menuCommandSelected() {
							bluetoothTagHelper.pingTag();
						}
					}));
				}

				if (bluetoothTagHelper.allowPairing()) {
					menuItems.addElement(new ScreenMenuItem("Pair Tag", new IMenuCommandListener() {
						public void menuCommandSelected() {
							bluetoothTagHelper.startScanning();
						}
					}));
				}
			}

			if (bluetoothTagHelper.allowForget()) {
				menuItems.addElement(new ScreenMenuItem("Forget Tag", new IMenuCommandListener() {
					public void menuCommandSelected() {
						bluetoothTagHelper.forgetTag();
					}
				}));
			}

			if (bluetoothTagHelper.allowDisconnect()) {
				menuItems.addElement(new ScreenMenuItem("Disconnect", new IMenuCommandListener() {
					public void menuCommandSelected() {
						bluetoothTagHelper.disconnect();
					}
				}));
			}

			menuItems.addElement(new ScreenMenuItem(43, "Settings", new IMenuCommandListener() {
				public void menuCommandSelected() {
					bluetoothTagHelper.showSettings();
				}
			}));
		}

		return m_IApplicationListener.buildMenu(menuItems);
	}

	/**
	 * Queues a keep-alive message that carries the battery level and charging state.
	 */
	public void newMessage() {
		addMessage(new KeepAliveMessage(GeneralDeviceInfo.getBatteryLevel(), GeneralDeviceInfo.isBatteryCharging()));
	}

	public void newToken(String token) {
		addMessage(new PushTokenMessage(token));
	}

	public void toggleDebugMode() {
		settings.appInfo.setDebugMode(! settings.appInfo.isDebugMode());
		settings.appInfo.save();
	}

	/**
	 * Blank descriptions are replaced with "-". The request is sent as "<Locator command
	 * value>,0,0" through the syslog helper, if one exists.
	 */
	public void submitLogFiles(String description) {

		if (description == null || description.trim().length() == 0) {
			description = "-";
		}

		if (syslogHelper != null) {
			String params = String.format("%d,%d,%d", SysLogReportHelper.LogType.Locator.commandValue, 0, 0);
			syslogHelper.handleGetLogsRequest(params, description);
		}
	}

	private void saveAmberDetails(final int iMinutesUntilReNotification) {
	}

	private void lookupServerMsisdn(boolean bQuietHandset, boolean bQuietServer) {
	}

	public AlertClientActivity activity(){
		return getAndroidListener().getAndroidActivity();
	}
}
