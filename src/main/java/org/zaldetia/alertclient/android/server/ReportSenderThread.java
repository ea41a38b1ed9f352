/*
 * Sends report messages one at a time through a subclass transport, drawing them from
 * high-priority and low-priority in-memory queues and driving the work with broadcasts instead of
 * a polling loop. startQueue registers a receiver for an action that carries this sender's name
 * and sets an alarm. After that, each alarm or poke from addMessage runs checkMessageQueue, which
 * takes the next eligible message, looking in the high queue first, and sends it on a new
 * short-lived thread. The isSending flag, guarded by lockQueue, keeps a second send from starting
 * while one is running, and queue scans and appends synchronize on the instance. A failed send is
 * either reported as failed or queued again with a later retry time, and after every send another
 * check is scheduled one second later.
 */
package org.zaldetia.alertclient.android.server;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Vector;

import org.zaldetia.alertclient.IAndroidListener;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.message.LogMessage;
import org.zaldetia.alertclient.android.message.ReportMessage;
import org.zaldetia.alertclient.android.message.TestMessage;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.syslog.SysLogReportHelper;

public abstract class ReportSenderThread extends Thread implements Runnable
{
	/**
	 * Longest time between checks, used when both queues are empty and no test message is due.
	 */
	private static final int MAX_MESSAGE_QUEUE_WAIT = 20 * 60 * 1000; // 20 minutes
	
	public IClientListener clientListener;
	public IAndroidListener androidListener;
	String name;
	/**
	 * Guards only isSending; it is kept apart from the instance monitor that addMessage and the
	 * queue scan use.
	 */
	private final Object lockQueue;
	private boolean isSending;
	/**
	 * Set on each failed send; checkMessageQueue holds off for about ten seconds after this time.
	 */
	private long lastConnectionFailure;

	AlarmManager alarmManager;
	private BroadcastReceiver queueReceiver;
	
	Vector m_vMessageQueueHiPriority;
	Vector m_vMessageQueueLoPriority;
	
	boolean m_bRun;
	/**
	 * Set before each send attempt, whether or not the send then succeeds.
	 */
	boolean l_bLastMessageWasTest = false;
	private boolean m_bLastConnectionOK;
	protected boolean m_bSuspendTestMessages;
	protected Settings settings;
	public String m_sFailureReason;
	/**
	 * true scans each queue from its end, which holds the most recently appended messages, and
	 * false scans from its start.
	 */
	private boolean mostRecentFirst = true;
	
	protected Context context = null;
	
	public ReportSenderThread(String name, Context context, IClientListener listener, IAndroidListener androidListener)
	{
		super(name);
		this.context = context;
		this.name = name;
		this.lockQueue = new Object();
		this.clientListener = listener;
		this.androidListener = androidListener;
		settings = listener.getSettings();
	
		m_vMessageQueueHiPriority = new Vector();
		m_vMessageQueueLoPriority = new Vector();
		m_bRun = true;
	}
	
	protected boolean isLastConnectionOK()
	{
		return m_bLastConnectionOK;
	}
	
	public void setLastConnectionOK(boolean bLastConnectionOK)
	{
		m_bLastConnectionOK = bLastConnectionOK;
		// Only a failure records the time, so a success leaves the previous failure time in place.
		if (!m_bLastConnectionOK)
			lastConnectionFailure = System.currentTimeMillis();
	}
	
	public void setSuspendTestMessages(boolean b)
	{
		m_bSuspendTestMessages = b;
	}
	
	public boolean suspendTestMessages()
	{
		return m_bSuspendTestMessages;
	}
	
	public abstract int getReportType();

	/**
	 * m_bRun is cleared first so that scheduleNextMessageQueueCheck sets no new alarms; the cancel
	 * builds a PendingIntent equal to the scheduled one, with the same request code and action, so
	 * the pending alarm is removed; join then waits only for this Thread and not for any send
	 * thread that is still running.
	 */
	public void finalise()
	{
		m_bRun = false;
		if (queueReceiver != null)
		{
			context.unregisterReceiver(queueReceiver);
			queueReceiver = null;
		}
		if (alarmManager != null)
			alarmManager.cancel(PendingIntent.getBroadcast(context, 0, getPokeIntent(), PendingIntent.FLAG_UPDATE_CURRENT));
		try
		{
			join();
		}
		catch (InterruptedException e)
		{
		}
	}
	
	private Vector getQueueForMessage(ReportMessage message)
	{
		return message.isHighPriority() ? m_vMessageQueueHiPriority : m_vMessageQueueLoPriority;
	}
	
	public int getMessageQueueSize()
	{
		return (m_vMessageQueueHiPriority.size() + m_vMessageQueueLoPriority.size());
	}
	
	protected abstract boolean sendMessage(ReportMessage message, boolean bHighPriority);
	public abstract int getRetryTime();
	protected abstract boolean isTestMessageRequired();

	/**
	 * Only the exact class matches, not subclasses; after a removal, the --i offsets the shift, so
	 * for [A,B,A] with A removed the scan checks B next and then the last A.
	 */
	private void removeMessagesOfClass(Class clsMessageType, Vector vMessages)
	{
		ReportMessage message;
		int i = 0;
		
		while (i < vMessages.size())
		{
			message = (ReportMessage)vMessages.elementAt(i);
			if (message.getClass().equals(clsMessageType))
			{
				vMessages.removeElementAt(i);
				--i;
			}
			
			i++;
		}
	}
	
	public void removeMessageType(Class clsMessageType)
	{
		removeMessagesOfClass(clsMessageType, m_vMessageQueueHiPriority);
		removeMessagesOfClass(clsMessageType, m_vMessageQueueLoPriority);
	}
	
	/**
	 * A message is always appended at the end of its priority queue, so the end holds the newest
	 * entries, which the most-recent-first scan relies on. New messages restart their timing and
	 * may replace identical queued ones, while a requeued message only counts one more retry
	 * iteration.
	 */
	public synchronized void addMessage(ReportMessage message, boolean bNewMessage)
	{
		Logger.logCall("type", message.getFriendlyName(), "newMessage", bNewMessage);
		
		Vector vMessageQueue = getQueueForMessage(message);
		
		if (bNewMessage)
		{
			message.resetStartTime();
			
			// Can this message type replace identical messages already queued?
			if(message.isRemoveIdenticalMessagesFromQueue())
			{
				// New message, so ensure that there are no identical messages in the queue
				int i = 0;
				while (i < vMessageQueue.size())
				{
					if(message.isIdenticalMessage((ReportMessage)vMessageQueue.elementAt(i)))
					{
						vMessageQueue.removeElementAt(i);
						--i;
					}

					i++;
				}
			}
		}
		else
			message.incrementRetryIterations();
			
		vMessageQueue.addElement(message);
		
		// The poke reaches the receiver that startQueue registered, so a check runs at once
		// instead of waiting for the alarm.
		context.sendBroadcast(getPokeIntent());
	}
	
	/**
	 * Both conditions must hold: the next retry time has been reached, and the time since the last
	 * attempt is at least the larger of getRetryTime() and the message's own minimum. For example,
	 * with a retry time of 30000 ms, a minimum of 60000 ms and a last attempt 45 s ago, 45000 <
	 * 60000, so the message is not picked.
	 */
	private boolean selectMessageForSending(ReportMessage message)
	{
	    // Check if the message can be sent
	    if (System.currentTimeMillis() >= message.getNextRetryTime())
	    {
	        long lTimeToWaitSinceLastAttempt = System.currentTimeMillis() - message.getLastRetryTime();

	        // Check if it has been enough time since a previous attempt
	        if (lTimeToWaitSinceLastAttempt >= getRetryTime() && lTimeToWaitSinceLastAttempt >= message.getMinimumRetryTime())
	        {
	            return true;
	        }
	    }

        return false;
	}
	
	/**
	 * Removes cancelled log requests and also removes the first eligible message, which it
	 * returns. If that message's type replaces identical messages, the scan goes on and drops its
	 * duplicates; otherwise it stops at once. It returns null when nothing is eligible.
	 */
	private ReportMessage getNextMessageFromQueue(Vector vMessageQueue)
	{
        ReportMessage selectedMsg = null;
        
        int index = 0;
        if(isMostRecentFirst())
        {
        	// An empty queue gives -1 here, so the loop does not run and null is returned.
        	index = vMessageQueue.size() - 1;
        }
        
        while(index >= 0 && index < vMessageQueue.size())
        {
        	ReportMessage nextMsg = (ReportMessage) vMessageQueue.elementAt(index);
        	if(nextMsg instanceof LogMessage && SysLogReportHelper.isLogRequestsCancelled())
        	{
        		// Log request is cancelled, so get rid of this message
        		vMessageQueue.removeElementAt(index);
        	}
        	else
        	{
        		if(selectedMsg != null)
        		{
        			// We've already found a message to send, so see if we can remove any identical messages
        			if(selectedMsg.isRemoveIdenticalMessagesFromQueue() && selectedMsg.isIdenticalMessage(nextMsg))
        			{
        				// We've found an identical message, get rid of it
        				vMessageQueue.removeElementAt(index);
        			}
        		}
	        	else if(selectMessageForSending(nextMsg))
	        	{
	        		// Save the message and delete it from the queue
	        		vMessageQueue.removeElementAt(index);

	        		if(!nextMsg.isRemoveIdenticalMessagesFromQueue())
	        		{
	        			// Stop searching now - this is the first message that meets the criteria
	        			selectedMsg = nextMsg;
	        			break;
	        		}

	        		// Keep searching so that identical messages can be removed
	        		selectedMsg = nextMsg;
	        	}
        	}
        	
        	// If we're looking for the most recent ie going backwards, then move backwards, otherwise move forwards
        	index += isMostRecentFirst() ? -1 : 1;
        }
        return selectedMsg;
	}
	
    /**
     * The last retry time is set before sending, so selectMessageForSending measures the next gap
     * from this attempt.
     */
    private void doSendMessage(ReportMessage messageCurrent, boolean bHighPriority)
    {
		Logger.logCall("type", messageCurrent.getFriendlyName(), "highPriority", bHighPriority);

    	l_bLastMessageWasTest = messageCurrent instanceof TestMessage;
		
		messageCurrent.setLastRetryTime();
	
		// Try to send the message
		if (!sendMessage(messageCurrent, bHighPriority))
		{
			// Recording the failure time makes checkMessageQueue hold back all sending for the
			// next ten seconds or so.
			setLastConnectionOK(false);
			Logger.error(messageCurrent.getFriendlyName() + " failed" + (m_sFailureReason != null && m_sFailureReason.length() > 0 ? ": " + m_sFailureReason : ""));
		
			// Either give up on the message or re-add it to the queue at the right priority
			if (messageCurrent.getTxType() == 1 
                || (messageCurrent.isHttpFailureMode() && messageCurrent.getTxType() == 2)
				|| messageCurrent.isRetryTimeExpired(getReportType()) 
				|| (messageCurrent.isResponseAccountFailure()&& messageCurrent.cancelRetriesOnAccountFailure())
				|| messageCurrent.isMaxRetryIterationsExceeded())
			{
				// m_sFailureReason is the reason the subclass left from the send that just failed.
				messageCurrent.setFailureReason(m_sFailureReason);
				clientListener.messageFailed(messageCurrent);
			}
			else
			{
				// The delay before the next try depends on the response: account failure, then
				// account waiting, otherwise the general failure delay.
				if (messageCurrent.isResponseAccountFailure())
					messageCurrent.setNextRetryTime(System.currentTimeMillis() + messageCurrent.getAccountErrorRetryDelay());
				else
					if (messageCurrent.isResponseAccountWaiting())	
						messageCurrent.setNextRetryTime(System.currentTimeMillis() + messageCurrent.getAccountWaitingRetryDelay());
					else
						messageCurrent.setNextRetryTime(System.currentTimeMillis() + messageCurrent.getFailureRetryDelay());
				
				// Requeuing counts one more retry iteration and does not reset the start time, so
				// the retry-expiry and max-iteration checks keep building up across attempts.
				addMessage(messageCurrent, false);
			}
		}
		else
		{
			Logger.trace(messageCurrent.getFriendlyName() + " sent OK", new Object[0]);
			
			setLastConnectionOK(true);
			clientListener.messageSent(messageCurrent);
		}
		
		// Each send, successful or not, schedules a follow-up check one second later.
		scheduleNextMessageQueueCheck(1000);
    }

    private void startMessageQueueCheck()
    {
        final Context context = this.context;
        context.registerReceiver(
                queueReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                    		Logger.trace("Received broadcast", new Object[]{"action", (intent != null ? intent.getAction() : "null")});
                    		
                    		synchronized (lockQueue)
                    		{
                    			// While a send is still running, the check is put off by a second
                    			// instead of being dropped, so the pending work is looked at
                    			// again.
                    			if(isSending)
                    			{
                    				scheduleNextMessageQueueCheck(1000);
                    				return;
                    			}
                    		}
                    		
                        checkMessageQueue();
                    }


                },
                new IntentFilter("org.zaldetia.tecsos.android.core.location.SERVER_EVENT." + name));
        
        scheduleNextMessageQueueCheck(1000);
    }

    private Intent getPokeIntent()
    {
		Logger.finest(); 
    	// The action includes the sender's name, so several senders do not receive each other's
    	// pokes or alarms.
    	return new Intent("org.zaldetia.tecsos.android.core.location.SERVER_EVENT." + name);
    }
    
    private void scheduleNextMessageQueueCheck(long waitTime)
    {
    		Logger.logCall("waitTime", waitTime);
    		// Once finalise has cleared m_bRun, no more alarms are set, which ends the chain of
    		// checks.
    		if (!m_bRun)
    			return;
    		final Context context = this.context;
    		// With the same request code and an equal intent, every call produces the same
    		// PendingIntent, so set() replaces any earlier alarm and only the latest scheduled
    		// check remains.
    		PendingIntent sender = PendingIntent.getBroadcast(context, 0, getPokeIntent(), PendingIntent.FLAG_UPDATE_CURRENT);

        if (alarmManager == null)
        {
    			alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        }
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + waitTime, sender);
    }
    
    private void checkMessageQueue()
    {
    		// For example, 4000 ms after a failure the next check is set 8000 ms later, which is
    		// 12 s after the failure.
    		long millisecondsElapsed = GeneralUtils.getMillisecondsElapsed(lastConnectionFailure);
    		if(millisecondsElapsed < 10000)
    		{
    			scheduleNextMessageQueueCheck(12000 - millisecondsElapsed);
    			return;
    		}
    		
        final long queueSize;
        boolean hiPriorityTt = true;
        ReportMessage msg;
        // This uses the same monitor as addMessage, so new messages cannot be appended in the
        // middle of a scan.
        synchronized (this)
        {
        		// The size is taken before the chosen message is removed, so it still counts that
        		// message.
        		queueSize = (m_vMessageQueueHiPriority.size() + m_vMessageQueueLoPriority.size());

	        msg = getNextMessageFromQueue(m_vMessageQueueHiPriority);
	        if (msg == null)
	        {
	        	msg = getNextMessageFromQueue(m_vMessageQueueLoPriority);
	        	hiPriorityTt = false;
	        }
        }
        
        // A test message is made only when neither queue has an eligible message, and because the
        // high queue gave nothing, it is sent as low priority.
        if (msg == null && isTestMessageRequired())
            // Need a test message
            msg = new TestMessage();

        final ReportMessage messageT = msg;
        final boolean highPriorityT = hiPriorityTt;
        
        if (messageT == null)
        {
            // Messages that are waiting on their retry times are polled every ten seconds, while
            // an empty queue is checked only after the long wait.
            if(queueSize > 0)
                scheduleNextMessageQueueCheck(10000);
            else
                scheduleNextMessageQueueCheck(MAX_MESSAGE_QUEUE_WAIT);
        }
        else
        {
        	// Marked busy before the thread starts, so a poke that comes meanwhile does not start
        	// a second send on the same connection.
        	synchronized (lockQueue)
        	{
        		isSending = true;
        	}
        	// The send runs on its own thread, so the receiver returns without waiting on the
        	// network.
        	new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					doSendMessage(messageT, highPriorityT);

		        	synchronized (lockQueue)
					{
						// By this point doSendMessage has already scheduled the next check, which
						// then finds the flag cleared.
						isSending = false;
					}
				}
			}, "Server Conn: " + name).start();
        }
    }

    /**
     * Nothing is sent until this is called, because before then no receiver is registered and no
     * alarm is set.
     */
    public void startQueue()
    {
		startMessageQueueCheck();
    }
    
	public boolean isMostRecentFirst() {
		return mostRecentFirst;
	}
	
	public void setMostRecentFirst(boolean mostRecentFirst) {
		this.mostRecentFirst = mostRecentFirst;
	}
}
