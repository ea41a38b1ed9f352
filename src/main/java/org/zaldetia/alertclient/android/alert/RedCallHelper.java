package org.zaldetia.alertclient.android.alert;

import java.util.Vector;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.IOptionSelectionListener;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.message.CommandResponseMessage;
import org.zaldetia.alertclient.android.message.notification.NotifyMessage;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.notification.NotifyCode;

/**
 * Red phone call Helper routines.
 */
public class RedCallHelper {
	private Settings settings = null;
	private IClientListener clientListener;
	private Vector m_vRedCalls = null;
	private long m_lRedCallModeStartTime;
	private boolean m_bInRedCallMode;
	private boolean m_bAlertReported;
	private int m_iLastRedCall;
	private boolean m_bCallInitiated;
	private boolean m_bCallEndedByUser;
	private String m_sCallEndedPhoneNo;
	private String m_sCallEndedFailReason;
	private boolean m_bTimerEndModeDialogOpen;
	private IRedCallListener m_IRedCallListener = null;
	private Thread m_tTimerInitialCall;
	private Thread m_tTimerEndModeDialog;
	private Thread m_tTimerCallInitiation;
	
	/**
	 * Constructor
	 */
	public RedCallHelper(IClientListener iClientListener) {
		clientListener = iClientListener;
		settings = clientListener.getSettings();
		m_IRedCallListener = getRedCallListener();
	}

	/**
	 * Start red call mode
	 * @param p_bIgnoreAlertReportedCheck true to ignore alert reported check
	 * @return  True if started, false if not
	 */
	public boolean startRedCallMode(boolean p_bIgnoreAlertReportedCheck) {
		Logger.info("Starting red call mode");
		// Restarting stops the current mode first. Passing null sends no notification, and this
		// waits for the old initial-call thread to finish.
		if (m_bInRedCallMode) {
			// if in red call mode, stop red call mode
			stopRedCallMode(null);
		}
		// 3 is the voice service
		if (!settings.accountInfo.isServiceEnabled(3)) {
			Logger.info("Voice service not enabled");
			clientListener.addMessage(new CommandResponseMessage(12));
			return false;
		}
		if (!initialiseRedCalls()) {
			Logger.info("No valid red phone no.s");
			clientListener.addMessage(new CommandResponseMessage(13));
			return false;
		}
		m_bInRedCallMode = true;
		// The alert reported flag is cleared here, so an earlier report does not cut short the
		// delay of a new mode.
		m_bAlertReported = false;
		m_lRedCallModeStartTime = System.currentTimeMillis();
		clientListener.redCallModeStarted();
		clientListener.addMessage(new CommandResponseMessage(10));
		startTimerInitialCall(p_bIgnoreAlertReportedCheck);
		return true;
	}
	
	/**
	 * An alert has been reported. Update info so the initial call is no longer delayed.
	 */
	public void setAlertReported() {
		Logger.info("Alert reported");
		m_bAlertReported = true;
	}
	
	/**
	 * Send a notification message, stamped with the current time.
	 * @param p_NNotificationCode NC
	 * @param p_sAdditionalDetail AD
	 */
	private void sendNotificationMessage(NotifyCode p_NNotificationCode, String p_sAdditionalDetail) {
		NotifyMessage nmNotificationMessage;
		
		if (p_NNotificationCode != null) {
			// Each notification is given a lifetime of 24 * 60 * 60 = 86400, one day in seconds. A
			// null code sends nothing.
			nmNotificationMessage = new NotifyMessage(p_NNotificationCode, System.currentTimeMillis(), 24L * 60L * 60L);
			if (p_sAdditionalDetail != null) {
				nmNotificationMessage.setAdditionalDetail(p_sAdditionalDetail);
			}
			clientListener.addMessage(nmNotificationMessage);
		}
	}
	
	/**
	 * Stop red call mode.
	 */
	public void stopRedCallMode(NotifyCode p_NNotificationCode) {
		// Cleared first so every polling thread sees it and exits within about a second, before
		// the join in stopTimerInitialCall.
		m_bInRedCallMode = false;
		sendNotificationMessage(p_NNotificationCode, null);
		stopTimerInitialCall();
	}
	
	/**
	 * Reset call ended indicators
	 */
	private void resetCallEndedDetails() {
		m_bCallEndedByUser = false;
		m_sCallEndedPhoneNo = null;
		m_sCallEndedFailReason = null;
	}
	
	/**
	 * Initialise list of red phone no.s from user info.
	 * @return True if some valid phone no.s, false if not
	 */
	private boolean initialiseRedCalls() {
		int i;
		
		m_vRedCalls = new Vector();
		// Only numbers accepted by formatPhoneNo are kept. The stored value is the unformatted
		// number, and getRedCall() compares events against it exactly.
		if (GeneralUtils.formatPhoneNo(settings.userInfo.getRedAlertNo()) != null) {
			m_vRedCalls.addElement(new RedCall(settings.userInfo.getRedAlertNo(), true));
		}
		if (settings.accountInfo.getBackupRedAlertPhoneNos() != null) {
			for (i = 0; i < settings.accountInfo.getBackupRedAlertPhoneNos().length; i++) {
				if (GeneralUtils.formatPhoneNo(settings.accountInfo.getBackupRedAlertPhoneNos()[i]) != null) {
					m_vRedCalls.addElement(new RedCall(settings.accountInfo.getBackupRedAlertPhoneNos()[i], false));
				}
			}
		}
		m_iLastRedCall = -1;
		// An empty list makes startRedCallMode refuse to start.
		return m_vRedCalls.size() <= 0 ? false : true;
	}

	/**
	 * Start the call end mode timer, this is an active timer which will watch to see if the user 
	 * chooses to continue or end red calls. If the user fails to respond within the timeout red
	 * calls will continue to be made.
	 * @param p_sPhoneNo Phone no.
	 */
	private void startTimerEndModeDialog(final String p_sPhoneNo) {
		stopTimerEndModeDialog();
		m_tTimerEndModeDialog = new Thread(new Runnable() {
			public void run() {
				endModeDialogTask(p_sPhoneNo);
			}
		}, "Red Call End Dialog");
		m_tTimerEndModeDialog.start();
	}
	
	/**
	 * Stop the end mode dialog timer.
	 */
	private void stopTimerEndModeDialog() {
		if (m_tTimerEndModeDialog == null) {
			return;
		}
		try {
			m_tTimerEndModeDialog.join();
		} catch (InterruptedException e) {
			// nothing to do as we're tidying up.
		}
		m_tTimerEndModeDialog = null;
	}
	
	/**
	 * Handle the end mode timer's threaded task, wait for x seconds, if user does 
	 * not respond then red calling will continue.
	 * @param r_sPhoneNo Phone no.
	 */
	private void endModeDialogTask(String r_sPhoneNo) {
		long m_lStartTime;

		Logger.info("Starting end mode dialog task");
		m_lStartTime = System.currentTimeMillis();
		// Ends when mode stops, when the user answers (which clears the open flag), or after 15
		// seconds.
		while (m_bInRedCallMode && m_bTimerEndModeDialogOpen && GeneralUtils.getSecondsElapsed(m_lStartTime) < 15) {
			GeneralUtils.sleep(1000);
		}
		// Still open means no answer came in time, so calling continues after 5 seconds. Clearing
		// the flag first makes a late optionSelected() return without acting.
		if (m_bTimerEndModeDialogOpen) {
			m_bTimerEndModeDialogOpen = false;
			Logger.info("Handling no response to end mode dialog");
			makeRedCall(5);
		}
		Logger.info("Closing end mode dialog");
		// Runs on every exit path so the dialog never stays on screen once this task ends.
		clientListener.closeUserSelection();
	}

	/**
	 * Start the call initiation timer, this is an active timer which will wait 20 secs for the call
	 * to be initiated before treating the call as failed.
	 * @param p_sPhoneNo Phone no.
	 */
	private void startCallInitiationTimer(final String p_sPhoneNo) {
		// Set before stopping so a still-running previous timer task leaves its wait loop at once,
		// and the join below returns without waiting out the full 20 seconds. It is then cleared
		// so the new call starts as not yet initiated.
		m_bCallInitiated = true;
		stopCallInitiationTimer();
		m_bCallInitiated = false;
		m_tTimerCallInitiation = new Thread(new Runnable() {
			public void run() {
				callInitiationTimerTask(p_sPhoneNo);
			}
		}, "Red Call Initiation Timer");
		m_tTimerCallInitiation.start();
	}
	
	/**
	 * Stop the call initiation timer.
	 */
	private void stopCallInitiationTimer() {
		if (m_tTimerCallInitiation == null) {
			return;
		}
		try {
			m_tTimerCallInitiation.join();
		} catch (InterruptedException e) {
			// nothing to do as we're tidying up.
		}
		m_tTimerCallInitiation = null;
	}
	
	/**
	 * Handle the call initiation timer's threaded task, wait for x seconds, if the call
	 * is not initiated we record a call failure.
	 * @param r_sPhoneNo Phone no.
	 */
	private void callInitiationTimerTask(String r_sPhoneNo) {
		long m_lStartTime;

		Logger.info("Starting call initiation timer task");
		m_lStartTime = System.currentTimeMillis();
		// Polls once a second. It exits early when red call mode ends or callInitiated() sets the
		// flag, otherwise after 20 seconds.
		while (m_bInRedCallMode && !m_bCallInitiated && GeneralUtils.getSecondsElapsed(m_lStartTime) < 20) {
			GeneralUtils.sleep(1000);
		}
		// Only records the failure reason and number. The next call is made when the call ended
		// event reaches handleCallTermination.
		if (!m_bCallInitiated) {
			Logger.info("Handling call not initiated");
			handleCallFailed(r_sPhoneNo, "Call not initiated");
		}
	}

	/**
	 * Start the initial call timer, this is an active timer which will make the first call
	 * to the defined emergency phone nos once an alert is reported or the delay from the
	 * settings has passed.
	 * @param p_bIgnoreAlertReportedCheck true to ignore alert reported check
	 */
	private void startTimerInitialCall(final boolean p_bIgnoreAlertReportedCheck) {
		stopTimerInitialCall();
		m_tTimerInitialCall = new Thread(new Runnable() {
			public void run() {
				initialCallTask(p_bIgnoreAlertReportedCheck);
			}
		}, "Red Call Initial Timer");
		m_tTimerInitialCall.start();
	}
	
	/**
	 * Stop the initial call timer.
	 */
	private void stopTimerInitialCall() {
		if (m_tTimerInitialCall == null) {
			return;
		}
		try {
			m_tTimerInitialCall.join();
		} catch (InterruptedException e) {
			// nothing to do as we're tidying up.
		}
		m_tTimerInitialCall = null;
	}
	
	/**
	 * Handle the initial call timer's threaded task, wait for the configured
	 * number of seconds then make the call.
	 * @param p_bIgnoreAlertReportedCheck true to ignore alert reported check
	 */
	private void initialCallTask(boolean p_bIgnoreAlertReportedCheck) {
		long lStartTime;

		Logger.info("Starting initial call wait task");
		lStartTime = System.currentTimeMillis();
		// Without the ignore flag, the first call waits until an alert is reported, the mode
		// stops, or the configured no-report delay (in seconds) passes.
		if (!p_bIgnoreAlertReportedCheck) {
			while (m_bInRedCallMode && 
					!m_bAlertReported && 
					GeneralUtils.getSecondsElapsed(lStartTime) < settings.accountInfo.getNoReportRedCallTime()) {
				GeneralUtils.sleep(1000);
			}
		}
		if (m_bInRedCallMode) {
			makeRedCall(0);
		}
	}
	
	/**
	 * Return the last red phone no returned.
	 * @return Red phone no, null if none, see getRedPhoneNo() for details.
	 */
	private RedCall getLastRedPhoneNo() {
		RedCall rc = null;

		if (m_vRedCalls != null && m_iLastRedCall >= 0 && m_iLastRedCall < m_vRedCalls.size()) {
			rc = (RedCall)m_vRedCalls.elementAt(m_iLastRedCall);
		}
		return rc;
	}
	
	/**
	 * Return the next red phone no in the list. If the flag is set indicating the last call 
	 * was ok continue to return that red phone no. A failed list traverses the list in a
	 * round robin.
	 * @return Red phone no. Null if none.
	 */
	private RedCall getRedPhoneNo() {
		RedCall rc = null;
		
		if (m_vRedCalls != null && m_vRedCalls.size() > 0) {
			// -1 is set by initialiseRedCalls, so the first call of a mode always goes to index 0:
			// the primary number if it is valid, otherwise the first valid backup.
			if (m_iLastRedCall == -1) {
				m_iLastRedCall = 0;
				rc = (RedCall)m_vRedCalls.elementAt(m_iLastRedCall);
			} else {
				// Guards against an index left out of range, which resets to the first number.
				if (m_iLastRedCall < 0 || m_iLastRedCall >= m_vRedCalls.size()) {
					m_iLastRedCall = 0;
				}
				rc = (RedCall)m_vRedCalls.elementAt(m_iLastRedCall);
				// The primary number is retried until it has 3 or more failures. Any other failed
				// number is skipped at once. Numbers step round robin and wrap to index 0, so with
				// 3 numbers the order is 0, 1, 2, 0.
				if (!rc.isLastCallOK() && (!rc.isPrimary() || rc.getFailCount() >= 3)) {
					// if bad phone no and it's either not the primary no or it is but fail count is >= 3 inc the no.
					m_iLastRedCall++;
					if (m_iLastRedCall >= m_vRedCalls.size()) {
						m_iLastRedCall = 0;
					}
					rc = (RedCall)m_vRedCalls.elementAt(m_iLastRedCall);
				}
			}
		}
		return rc;
	}
	
	/**
	 * Get the red phone no details. If null returned no details found.
	 * @param r_sPhoneNo Red phone no.
	 * @return Red call
	 */
	private RedCall getRedCall(String r_sPhoneNo) {
		RedCall rc = null;
		int i;
		
		if (m_vRedCalls != null && m_vRedCalls.size() > 0) {
			for (i = 0; i < m_vRedCalls.size(); i++) {
				rc = (RedCall)m_vRedCalls.elementAt(i);
				if (rc.getPhoneNo().equals(r_sPhoneNo)) {
					break;
				} else {
					rc = null;
				}
			}
		}
		Logger.info("Red call: " + (rc == null ? "None" : rc.getPhoneNo()));
		return rc;
	}
	
	/**
	 * Make the phone call off-thread
	 * @param p_iDelay Seconds delay before phone call made
	 */
	public void makeRedCall(final int p_iDelay) {
		// Each call runs on a new thread. The delay loop also ends early if red call mode stops,
		// and then no number is dialled.
		new Thread(new Runnable() {
			public void run() {
				long lStartTime;
				RedCall rc = null;
				
				Logger.info("Waiting to make call");
				lStartTime = System.currentTimeMillis();
				while (m_bInRedCallMode &&
						GeneralUtils.getSecondsElapsed(lStartTime) < p_iDelay) {
					GeneralUtils.sleep(1000);
				}
				if (m_bInRedCallMode) {
					rc = getRedPhoneNo();
					if (rc != null) {
						Logger.info("Calling: " + rc.getPhoneNo());
						// The initiation timer starts before dialling so that an early
						// callInitiated() event is kept rather than overwritten.
						startCallInitiationTimer(rc.getPhoneNo());
						clientListener.dialPhoneNo(rc.getPhoneNo());
					}
				}
			}
		}, "Red Call Dialler").start();
	}
	
	/**
	 * Handle a call termination event. If we are still in red call mode then try another 
	 * red call if call failed, if ended by the user ask the user. No further red call is
	 * made once red call mode has been left.
	 * @param r_sPhoneNo Phone no
	 * @param r_NNC NC
	 */
	private void handleCallTermination(String r_sPhoneNo, NotifyCode r_NNC) {
		RedCall rc = null;
		
		// Lookup order: the number reported with the event, then the number remembered from an
		// earlier failed or user-ended event, then the number last dialled. The event may carry no
		// number, or a differently formatted one.
		rc = getRedCall(r_sPhoneNo);
		if (rc == null) {
			rc = getRedCall(m_sCallEndedPhoneNo); 
			if (rc == null) {
				rc = getLastRedPhoneNo();
			}
		}
		// A recorded failure reason takes priority over a user hang-up, and both replace the code
		// passed in. The reason is sent as additional detail.
		if (m_sCallEndedFailReason != null) {
			r_NNC = NotifyCode.CODE_PHONE_CALL_FAILED;
		} else {
			if (m_bCallEndedByUser) {
				r_NNC = NotifyCode.CODE_PHONE_CALL_ENDED_BY_USER;
			}
		}
		sendNotificationMessage(r_NNC, m_sCallEndedFailReason);
		// The notification is still sent after red call mode has ended, but no retry bookkeeping
		// or further call happens.
		if (!m_bInRedCallMode) {
			return;
		}
		if (rc != null) {
			// Every termination while in red call mode counts as a failure, even after an answer.
			// This is what moves getRedPhoneNo() on to the next number.
			rc.setFailCount(rc.getFailCount() + 1);
			rc.setLastCallOK(false);
		}
		// The retry timeout is in minutes, so the default of 60 gives 3600 seconds of red call
		// mode from its start.
		if (GeneralUtils.getSecondsElapsed(m_lRedCallModeStartTime) >= 
				(settings.accountInfo != null ? settings.accountInfo.getRedCallRetryTimeout() : 60) * 60) {
			Logger.info("Red call mode expired");
			stopRedCallMode(NotifyCode.CODE_PHONE_CALL_RED_CALL_MODE_EXPIRED);
		} else {
			// The user is asked only when the account allows stopping and the user hung up.
			// Otherwise the next call goes out after 10 seconds.
			if (m_bCallEndedByUser && settings.accountInfo.getAllowUserToStopRedCall()) {
				askUserToCancelOrContinue(r_sPhoneNo);
			} else {
				makeRedCall(10);
			}
		}
	}
	
	/**
	 * Call has failed. Remember failure detail.
	 * @param r_sPhoneNo Phone no
	 * @param r_sReason Failure reason.
	 */
	private void handleCallFailed(String r_sPhoneNo, String r_sReason) {
		Logger.info("Call failed");
		if (r_sPhoneNo != null) {
			m_sCallEndedPhoneNo = r_sPhoneNo;
		}
		if (r_sReason != null) {
			m_sCallEndedFailReason = r_sReason;
		}
	}
	
	/**
	 * Ask user if want to continue or cancel red call mode. If he does not let us know
	 * we continue.
	 * @param r_sPhoneNo Phone no.
	 */
	private void askUserToCancelOrContinue(final String r_sPhoneNo) {
		Logger.info("Ask user to cancel or continue");
		clientListener.getUserSelection("Red Call Mode", new String[] {"Continue Red Calls", "Stop Red Calls"}, 0, 0, new IOptionSelectionListener() {
			public void optionSelected(int p_iIndex) {
				if (!m_bTimerEndModeDialogOpen) {
					// in case we're too slow and is closed while opening
					return;
				}
				// Cleared before joining the timer thread so its wait loop ends within about a
				// second and the join cannot hang for the full 15 seconds.
				m_bTimerEndModeDialogOpen = false;
				stopTimerEndModeDialog();
				switch (p_iIndex) {
					case 0:
						Logger.info("User opted to continue red call mode");
						makeRedCall(5);
						break;
					case 1:
						Logger.info("User opted to end red call mode");
						stopRedCallMode(NotifyCode.CODE_PHONE_CALL_RED_CALL_MODE_ENDED_BY_USER);
						break;
				}
			}

			public void dialogFailed() {
			}
		});
		// Set after the dialog is requested. A selection that arrives before this line is ignored
		// by the check in optionSelected().
		m_bTimerEndModeDialogOpen = true;
		startTimerEndModeDialog(r_sPhoneNo);
	}
	
	/**
	 * Call has been ended by user. Remember the detail.
	 * @param r_sPhoneNo Phone no.
	 */
	private void handleCallEndedByUser(String r_sPhoneNo) {
		Logger.info("User ended call");
		m_bCallEndedByUser = true;
		if (r_sPhoneNo != null) {
			m_sCallEndedPhoneNo = r_sPhoneNo;
		}
	}
	
	/**
	 * Handle call ended.
	 * @param r_sPhoneNo Phone no.
	 */
	private void handleCallEnded(String r_sPhoneNo) {
		if (r_sPhoneNo != null) {
			m_sCallEndedPhoneNo = r_sPhoneNo;
		}
		handleCallTermination(r_sPhoneNo, NotifyCode.CODE_PHONE_CALL_ENDED);
	}
	
	/**
	 * Call answered.
	 * @param p_sPhoneNo Phone no.
	 */
	private void handleCallAnswered(String p_sPhoneNo) {
		RedCall rc = p_sPhoneNo == null ? getLastRedPhoneNo() : getRedCall(p_sPhoneNo);
		
		if (rc == null) {
			return;
		}
		// An answer without a number is taken as the number last dialled; a number not in the
		// list is ignored. An answer marks the number OK, so getRedPhoneNo() keeps returning it.
		rc.setLastCallOK(true);
		sendNotificationMessage(NotifyCode.CODE_PHONE_CALL_ANSWERED, null);
		if (settings.accountInfo.getStopRedCallRetriesOnAnswer()) {
			stopRedCallMode(null);
		}
	}
	
	/**
	 * The red call listener.
	 */
	public IRedCallListener getRedCallListener() {
		// Created once and cached. The constructor calls this, so every caller gets the same
		// listener instance.
		if (m_IRedCallListener == null) {
			m_IRedCallListener = new IRedCallListener() {
				public void callEndedByUser(String p_sPhone) {
					Logger.info("Call ended by user: " + (p_sPhone == null ? "Unknown" : p_sPhone));
					handleCallEndedByUser(p_sPhone);
				}
				public void callEndedByUser() {
					Logger.info("Call ended by user");
					handleCallEndedByUser(null);
				}

				public void callEnded(String p_sPhone) {
					Logger.info("Call ended: " + (p_sPhone == null ? "Unknown" : p_sPhone));
					handleCallEnded(p_sPhone);
				}
				public void callEnded() {
					Logger.info("Call ended");
					handleCallEnded(null);
				}
				
				public void callFailed(String p_sPhone, String p_sReason) {
					Logger.info("Call failed: " + (p_sPhone == null ? "Unknown" : p_sPhone) + 
							": " + (p_sReason == null ? "Unknown reason" : p_sReason));
					handleCallFailed(p_sPhone, p_sReason);
				}
				public void callFailed(String p_sReason) {
					Logger.info("Call failed: " + (p_sReason == null ? "Unknown reason" : p_sReason));
					handleCallFailed(null, p_sReason);
				}
				
				public void callAnswered(String p_sPhone) {
					Logger.info("Call answered: " + (p_sPhone == null ? "Unknown" : p_sPhone));
					handleCallAnswered(p_sPhone);
				}
				public void callAnswered() {
					Logger.info("Call answered");
					handleCallAnswered(null);
				}
				
				public boolean startRedCallMode() {
					Logger.info("Request to start red call mode");
					return RedCallHelper.this.startRedCallMode(false);
				}
				
				public boolean isInRedCallMode() {
					return m_bInRedCallMode;
				}
				
				public void callInitiated(String p_sPhone) {
					Logger.info("Call initiated: " + (p_sPhone == null ? "Unknown" : p_sPhone));
					// Stops the initiation timer from reporting a failure. Stale end details from
					// an earlier call are cleared so they do not affect this call's termination.
					m_bCallInitiated = true;
					resetCallEndedDetails();
				}
			};
		}
		return m_IRedCallListener;
	}

	private void dialRedPhoneNo() {
	}
}
