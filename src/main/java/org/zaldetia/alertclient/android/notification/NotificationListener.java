/*
 * Watches device conditions and turns their changes into notification messages queued on the
 * client listener, each gated by account or app settings. A repeating alarm broadcast drives
 * battery, app-alive and location-provider checks. Location provider changes and device idle-mode
 * changes arrive through the same registered receiver. A phone-state listener feeds coverage
 * changes, and the loss of coverage is reported only after a delay. HTTP and GPS validity are
 * pushed in by callers, and their failures are reported once they have lasted long enough. The
 * constructor sets the battery defaults before starting the checks, because
 * startNotificationChecks immediately reads settings through locationProvidersChanged.
 */
package org.zaldetia.alertclient.android.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.ClientIntent;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.message.LowBatteryMessage;
import org.zaldetia.alertclient.android.message.notification.NotifyMessage;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.Settings;

public class NotificationListener  {

	/**
	 * Latest state from the phone-state listener, kept so that handleCoverageTimeout can re-check
	 * coverage when its delay expires; it is null until the first callback.
	 */
	private ServiceState serviceState;

	IClientListener clientListener;
	/**
	 * Hysteresis latch: once set, no further low-battery report is sent until the level climbs
	 * back past the threshold plus the reset margin.
	 */
	private boolean m_bIsBatteryLow;
	/**
	 * Holds -1 from the constructor, and doBatteryLevelCheck does nothing until
	 * setLowBatteryPercentage stores a value from 0 to 100.
	 */
	private int m_iLowBatteryPercent;
	private int m_iLowBatteryResetThreshold;
	private boolean m_bGpsFixValid;
	private boolean m_bHTTPValid;
	/**
	 * Set when HTTP first turns invalid and cleared to 0 on recovery; the failure report carries
	 * this time, not the time of the report.
	 */
	private long m_lHTTPFailTime;
	private long m_lGpsFixFailTime;
	/**
	 * Ensures that each outage sends at most one failure report, and that a recovery message is
	 * sent only if a failure was reported.
	 */
	private boolean m_bHTTPFailureReported;
	private boolean m_bGpsFailureReported;

	/**
	 * With a threshold of 20, the battery must reach 23 before another low report can fire.
	 */
	private int DEFAULT_LOW_BATTERY_RESET_THRESHOLD = 3;
	int notificationFrequency;
	private Settings settings;

	// Notification event fired every NOTIFICATION_FREQUENCY milliseconds
	private int NOTIFICATION_FREQUENCY = 1 * 60 * 1000;
	AlarmManager notificationManager;
	private PhoneStateListener	phoneStateListener;

	/**
	 * Created on the constructing thread, so coverageRun runs on that thread's looper.
	 */
	private final Handler coverageHandler = new Handler();
	/**
	 * Keeps at most one coverage timeout queued at a time.
	 */
	private boolean m_bCoverageTimeoutPending;
	private final Runnable coverageRun = new Runnable() {
		public void run() {
			handleCoverageTimeout();
		}
	};

	public NotificationListener(IClientListener l) {
			m_iLowBatteryResetThreshold = DEFAULT_LOW_BATTERY_RESET_THRESHOLD;
			clientListener = l;
			settings = l.getSettings();
			m_iLowBatteryPercent = -1;
			m_bGpsFixValid = true;
			m_bHTTPValid = true;
			
			// Registers the receiver and schedules the alarm; updateNetworkListener then starts
			// the service-state callbacks.
			startNotificationChecks();
			updateNetworkListener(true);		
	}

	protected void startNotificationChecks() {
		
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(ClientIntent.NOTIFICATION_EVENT);
		iFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		iFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

		// Runs once before the receiver exists, so a provider change made while the client was not
		// running is still reported.
		locationProvidersChanged();
		
		clientListener.context().registerReceiver(
				new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						Logger.trace("Received broadcast",
								"action", intent != null ? intent.getAction() : "null");
						if (ClientIntent.NOTIFICATION_EVENT
								.equals(intent.getAction()))
							doNotificationChecks();
						else if (LocationManager.PROVIDERS_CHANGED_ACTION
								.equals(intent.getAction()))
							locationProvidersChanged();
						else if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED
								.equals(intent.getAction())) 
							handleDeviceIdleModeChanged();
					}
				}, iFilter);

		updateNotificationCheck();
	}

    private void handleDeviceIdleModeChanged() {
        PowerManager pm = (PowerManager) clientListener.context().getSystemService(Context.POWER_SERVICE);
        Logger.debug("Idle change, is device idle mode: " + pm.isDeviceIdleMode() );
        if (pm.isDeviceIdleMode())
        	reportIdleModeStarted();
    	else
        	reportIdleModeStopped();
        // Requests a location update whenever idle mode is entered or left.
        clientListener.updateLocation(11);
    }

	/**
	 * Compares current provider support with the stored values, reports each difference stamped
	 * now, and saves the device info once if either changed. nc stays null only when neither
	 * changed, so unchanged calls write nothing.
	 */
	private void locationProvidersChanged() {
		NotifyCode nc = null;
		boolean nl = GeneralDeviceInfo.isNetworkLocationSupported();
		boolean gl = GeneralDeviceInfo.isGpsLocationSupported();
		if ( nl != settings.deviceInfo.isNetworkLocationSupported()) {
			nc = nl? NotifyCode.CODE_NETWORK_LOCATION_ENABLED:
				NotifyCode.CODE_NETWORK_LOCATION_DISABLED;
			reportNotification( nc, System.currentTimeMillis() );
			settings.deviceInfo.setNetworkLocationSupported(nl);
		}
		if ( gl != settings.deviceInfo.isGpsLocationSupported()) {
			nc = gl? NotifyCode.CODE_GPS_LOCATION_ENABLED:
				NotifyCode.CODE_GPS_LOCATION_DISABLED;
			reportNotification( nc, System.currentTimeMillis());
			settings.deviceInfo.setGpsLocationSupported(gl);
		}
		if ( nc != null )
			settings.deviceInfo.save();
	}

	/**
	 * notificationFrequency starts at 0, so the first call schedules the alarm; later calls do
	 * nothing while the constant is unchanged.
	 */
	protected void updateNotificationCheck() {
		if (notificationFrequency != NOTIFICATION_FREQUENCY) {
			notificationFrequency = NOTIFICATION_FREQUENCY;

			if (notificationFrequency > 0) {
				// The receiver only handles this broadcast if this string equals
				// ClientIntent.NOTIFICATION_EVENT.
				Intent intent = new Intent("org.zaldetia.alertclient.android.NOTIFICATION_EVENT");
				// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so a new
				// setRepeating replaces the earlier alarm instead of adding another.
				PendingIntent sender = PendingIntent.getBroadcast(
						clientListener.context(), 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				if (notificationManager == null)
					notificationManager = (AlarmManager) clientListener
							.context().getSystemService(
									Context.ALARM_SERVICE);

				// RTC_WAKEUP fires even when the device is asleep; the first run is one interval
				// after now, then every minute.
				notificationManager.setRepeating(
						AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + notificationFrequency, notificationFrequency,
						sender);
			}
		}
	}

	public void doNotificationChecks() {

		doBatteryLevelCheck();
		updateAppAliveTime();
		locationProvidersChanged();
	}

	/**
	 * The listener is created once; true subscribes to service-state changes and false
	 * unsubscribes the same instance.
	 */
	private void updateNetworkListener(boolean b) {
		if ( phoneStateListener == null ) {
			phoneStateListener = new PhoneStateListener() {

				@Override
				public void onServiceStateChanged(ServiceState state) {
					
					super.onServiceStateChanged(state);
					if ( serviceState != state ) 
						serviceState = state;
					doCoverageCheck( state );
				}};
		}
		
		TelephonyManager tm = (TelephonyManager) clientListener.context().
				getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen( phoneStateListener, b? PhoneStateListener.LISTEN_SERVICE_STATE: 
			PhoneStateListener.LISTEN_NONE );
	}
	
	/**
	 * Runs when the coverage delay ends; if the latest state is back in coverage, nothing is
	 * reported. Otherwise the report is stamped with the time the drop was first seen, not with
	 * now.
	 */
	private void handleCoverageTimeout() {
		m_bCoverageTimeoutPending = false;
		if ( !GeneralDeviceInfo.isOutOfCoverage(serviceState))
			return;
		
		settings.networkInfo.setInCoverage( false );
		settings.networkInfo.save();
		reportOutOfCoverage(settings.networkInfo.getCoverageTime());
	}

	/**
	 * Example with stored coverage true: the state goes out, so the drop time is recorded and a
	 * timeout is queued. If the state returns before the delay ends, the callback is removed and,
	 * since the stored value is still true, nothing is reported, so short drops never produce
	 * messages.
	 */
	private synchronized void doCoverageCheck( ServiceState state ) {
		
		// A delay of 0 disables coverage notifications
		if (settings.accountInfo.notifyNetworkCoverage() > 0) {

			boolean bInside = !GeneralDeviceInfo.isOutOfCoverage(state) ;
						
			if ( bInside ) {
				// if we are back in coverage before it was removed
				coverageHandler.removeCallbacks(coverageRun);
				m_bCoverageTimeoutPending = false;
			}
			
			if (bInside != settings.networkInfo.getInCoverage()) {
				if ( bInside ) {
					// just immediately report if not in coverage and now in coverage
					settings.networkInfo.setInCoverage( true );
					reportInCoverage(System.currentTimeMillis());			
				}
				else if ( !m_bCoverageTimeoutPending ) {
					// device has just dropped out of coverage, add a timeout. If this timeout expires
					// we will report the out of coverage
					settings.networkInfo.setCoverageTime(System.currentTimeMillis());
					// The setting is in minutes, so 5 gives a 300000 ms delay. The pending flag keeps
					// it to one queued timeout.
					coverageHandler.postDelayed(coverageRun, settings.accountInfo.notifyNetworkCoverage() * 60000);
					m_bCoverageTimeoutPending = true;
				}

				settings.networkInfo.save();
					
			}

		}
	}
	
	public void updateNotificationOptions() {
		setLowBatteryPercentage(settings.accountInfo.getLowBatteryLevel());
	}

	/**
	 * Edge-triggered: only changes of validity log, stamp or reset. The failure check then runs on
	 * every call, so a failure is reported on the first call made after the limit has passed. With
	 * a setting of 2 the limit is 120 seconds. With 0 the limit is 0 seconds and the flag is set
	 * at once, but reportHTTPFailed sends nothing because it requires a positive setting.
	 */
	public void updateHTTPValidity(boolean bValid) {
		if ( bValid && !m_bHTTPValid ) {
			Logger.info( "HTTP now valid" );
			if ( m_bHTTPFailureReported )
				reportHTTPSuccess();
			m_bHTTPValid = true;
			m_lHTTPFailTime = 0;
			m_bHTTPFailureReported = false;
		}
		else if ( !bValid && m_bHTTPValid ) {
			Logger.info( "HTTP now invalid" );
			m_bHTTPValid = false;
			m_lHTTPFailTime = System.currentTimeMillis();
		}
		if ( !m_bHTTPValid &&
				!m_bHTTPFailureReported &&
				GeneralUtils.getSecondsElapsed( m_lHTTPFailTime  ) >= settings.accountInfo.notifyHttpFailures() * 60 ) 
		{
			Logger.info( "HTTP failure report required" );
			m_bHTTPFailureReported = true;
			reportHTTPFailed( m_lHTTPFailTime );
		}
	}

	public void updateGpsValidity(boolean bValid) {		
		if ( bValid && !m_bGpsFixValid ) {
			Logger.info( "GPS now valid" );
			if ( m_bGpsFailureReported )
				reportGPSFixAvailable();
			m_bGpsFixValid = true;
			m_lGpsFixFailTime = 0;
			m_bGpsFailureReported = false;
		}
		else if ( !bValid && m_bGpsFixValid ) {
			Logger.info( "GPS now invalid" );
			m_bGpsFixValid = false;
			m_lGpsFixFailTime = System.currentTimeMillis();
		}
		// Same timing rule as HTTP, driven by the GPS availability setting in minutes.
		checkGpsFailureReportStatus();
	}

	private void checkGpsFailureReportStatus() {
		if ( !m_bGpsFixValid &&
				!m_bGpsFailureReported &&
				GeneralUtils.getSecondsElapsed( m_lGpsFixFailTime ) >= settings.accountInfo.notifyGpsAvailability() * 60 ) 
		{
			m_bGpsFailureReported = true;
			reportGPSFixUnavailable( m_lGpsFixFailTime );
		}
	}

	public void doBatteryLevelCheck() 
	{
		
		if ( m_iLowBatteryPercent < 0 || m_iLowBatteryPercent > 100 )
			return;
		
		int iPer = GeneralDeviceInfo.getBatteryLevel();		
		if ( iPer < 0 || iPer > 100 )
			return;
		
		// Example with a threshold of 20 and a margin of 3: a reading of 20 reports once; readings
		// from 21 to 22 change nothing; 23 re-arms the report.
		if ( iPer <= m_iLowBatteryPercent && !m_bIsBatteryLow ) {
			Logger.info( "Low Battery: " + iPer + " <= " + m_iLowBatteryPercent );
			m_bIsBatteryLow = true;
			reportLowBattery( iPer );
		}
		else if ( iPer >= (m_iLowBatteryPercent + m_iLowBatteryResetThreshold) &&
				 m_bIsBatteryLow ) {
			Logger.info( "Battery OK: " + iPer + " >= " + (m_iLowBatteryPercent + m_iLowBatteryResetThreshold) );
			m_bIsBatteryLow = false;
		}
	}

	/**
	 * Caps the re-arm level at 100: a value of 98 gives a margin of 2, so the report re-arms at
	 * 100.
	 */
	public void setLowBatteryPercentage( int iPercentage ) {
		m_iLowBatteryPercent = iPercentage;
		if ( m_iLowBatteryPercent + DEFAULT_LOW_BATTERY_RESET_THRESHOLD > 100 )
			m_iLowBatteryResetThreshold = 100 - m_iLowBatteryPercent;
		else
			m_iLowBatteryResetThreshold = DEFAULT_LOW_BATTERY_RESET_THRESHOLD;
	}

    private void reportNotification(NotifyCode code) {
    	reportNotification( code, System.currentTimeMillis() );
    }
    
    private void reportNotification(NotifyCode code, long t) {
    	// The HTTP retry timeout setting is multiplied by 60 before it goes into the message, so
    	// 10 becomes 600.
    	NotifyMessage message=new NotifyMessage(code, t, settings.accountInfo.getNotifyHTTPRetryTimeout() * 60);
		clientListener.addMessage(message);
    }

	protected void reportLowBattery(int iBattery) {
		LowBatteryMessage message=new LowBatteryMessage(iBattery);
		clientListener.addMessage(message);
	}

	public void reportInCoverage(long t) {
		if (settings.accountInfo.notifyNetworkCoverage() > 0)
			reportNotification(NotifyCode.CODE_IN_COVERAGE, t);
	}

	public void reportOutOfCoverage(long t) {
		if (settings.accountInfo.notifyNetworkCoverage() > 0) {
			reportNotification(NotifyCode.CODE_OUT_OF_COVERAGE, t);
		}
	}

	public void updateAppAliveTime() {
		if (settings.accountInfo.notifySwStatus() &&
			GeneralUtils.getSecondsElapsed(settings.appInfo.getAppAliveTime()) >= 60) {
			settings.appInfo.setAppAliveTime(System.currentTimeMillis());
			settings.appInfo.save();
			Logger.info("App alive");
		}
	}
	
	public void reportClientStarted() {
		if (settings.accountInfo.notifySwStatus()) {

			reportNotification(NotifyCode.CODE_AC_STARTED, System.currentTimeMillis());
			// A stored alive time means an earlier run existed, so its stop is reported too.
			if (settings.appInfo.getAppAliveTime() > 0 ) {
				reportClientStopped();
			}
		}
	}

	/**
	 * Stamped with the last saved alive time, which updateAppAliveTime refreshes at most once a
	 * minute from the alarm checks.
	 */
	public void reportClientStopped() {
		if (settings.accountInfo.notifySwStatus()) {
			reportNotification(NotifyCode.CODE_AC_STOPPED, settings.appInfo.getAppAliveTime());
		}
	}

	public void reportClientSuspended(long t) {
		if (settings.accountInfo.notifySwStatus()) {
			reportNotification(NotifyCode.CODE_AC_SUSPENDED, t);
		}
	}

	public void reportClientResumed() {
		if (settings.accountInfo.notifySwStatus()) {
			// timestamped one second ahead of now
			reportNotification(NotifyCode.CODE_AC_RESUMED, System.currentTimeMillis()+1000);
		}
	}

	public void reportReportingDisabled() {
		if (settings.accountInfo.notifyReportingModified())
			reportNotification(NotifyCode.CODE_REPORTING_DISABLED);
	}

	public void reportReportingEnabled() {
		if (settings.accountInfo.notifyReportingModified())
			reportNotification(NotifyCode.CODE_REPORTING_ENABLED);
	}

	/**
	 * Idle-mode transitions are reported only when the app is in debug mode.
	 */
	public void reportIdleModeStarted() {
		if (settings.appInfo.isDebugMode())
			reportNotification(NotifyCode.CODE_STARTED_IDLE_MODE);
	}

	public void reportIdleModeStopped() {
		if (settings.appInfo.isDebugMode())
			reportNotification(NotifyCode.CODE_STOPPED_IDLE_MODE);
	}

	public void reportGPSFixAvailable() {
		if (settings.accountInfo.notifyGpsAvailability() > 0)
			reportNotification(NotifyCode.CODE_GPS_FIX_AVAILABLE);
	}

	public void reportGPSFixUnavailable(long t) {
		if (settings.accountInfo.notifyGpsAvailability() > 0)
			reportNotification(NotifyCode.CODE_GPS_FIX_UNAVAILABLE, t);
	}

	public void reportHTTPSuccess() {
		if (settings.accountInfo.notifyHttpFailures() > 0)
			reportNotification(NotifyCode.CODE_HTTP_OK);
	}

	public void reportHTTPFailed(long t) {
		if (settings.accountInfo.notifyHttpFailures() > 0)
			reportNotification(NotifyCode.CODE_HTTP_FAILED, t);
	}
}
