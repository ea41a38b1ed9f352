/*
 * Runs a background loop that drains two in-memory message queues, high priority before low, and
 * hands each due message to the subclass's sendMessage. Messages enter through addMessage, which
 * also requeues failed sends. They leave when sent, when a retry limit is reached, or when removed
 * by id or by class, and discarded messages are also cleared from MessageCache under this thread's
 * name. The queues are refilled from that cache at construction. Queue edits hold this object's
 * monitor, and addMessage notifies the loop so it wakes before its three-second wait ends.
 */
package org.zaldetia.alertclient.android.server;

import java.util.Vector;

import org.zaldetia.alertclient.IApplicationListener;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.message.LogMessage;
import org.zaldetia.alertclient.android.message.ReportMessage;
import org.zaldetia.alertclient.android.message.TestMessage;
import org.zaldetia.alertclient.android.misc.settings.Settings;

public abstract class ReportSenderThread_OLD extends Thread implements Runnable
{
	protected Logger logger;
	protected Settings settings;
	public IClientListener m_ITrackaPhoneACPListener;
	public IApplicationListener m_IApplicationListener;
    /**
     * Holds messages whose isHighPriority is true; run checks this queue first, so a due
     * high-priority message goes ahead of any low-priority one.
     */
    Vector m_vMessageQueueHiPriority;
    Vector m_vMessageQueueLoPriority;
	protected boolean m_bSuspendTestMessages;
	/**
	 * Loop flag for run; finalise clears it so the loop ends after its current pass.
	 */
	boolean m_bRun;
	/**
	 * Read after a failed send to build the log text and the user message; nothing in this class
	 * assigns it.
	 */
	public String m_sFailureReason;
	
	/**
	 * Returning false sends the message into run's retry-or-give-up path; the second argument
	 * tells whether it came from the high-priority queue.
	 */
	protected abstract boolean sendMessage(ReportMessage message, boolean logSentMessage);
	
	/**
	 * Minimum gap in milliseconds between attempts for any message, checked together with each
	 * message's own minimum in selectMessageForSending.
	 */
	public abstract int getRetryTime();
	
	/**
	 * Passed to isRetryTimeExpired when run decides whether to give up on a failed message.
	 */
	public abstract int getReportType();
	
	/**
	 * Consulted only when no queued message is due; true makes run send a new TestMessage.
	 */
	protected abstract boolean isTestMessageRequired();
	
	public ReportSenderThread_OLD(String name, IClientListener ITrackaPhoneACPListener, IApplicationListener IApplicationListener)
	{
	    super(name);
	    m_ITrackaPhoneACPListener = ITrackaPhoneACPListener;
	    m_IApplicationListener = IApplicationListener;
	    
	    // The client listener must be non-null here, since settings are read from it at once.
	    settings = m_ITrackaPhoneACPListener.getSettings();
	    
	    m_vMessageQueueHiPriority = new Vector();
        m_vMessageQueueLoPriority = new Vector();
	    m_bRun = true;
	    
	    // Runs before the thread starts, so the queues already hold cached messages when run
	    // begins.
	    loadCachedMessages();
	}
	
	/**
	 * Refills both queues from the messages cached under this thread's name. Passing false treats
	 * each reloaded message as a retry, so its iteration count goes up and no duplicate pruning or
	 * start-time reset happens.
	 */
	private void loadCachedMessages()
	{
        Vector vMessagesHiPriority = MessageCache.loadMessages(getName(), true);
        if (vMessagesHiPriority != null)
        {
            while (vMessagesHiPriority.size() > 0)
            {
            	addMessage((ReportMessage) vMessagesHiPriority.remove(0), false);
            }
        }

        Vector vMessagesLoPriority = MessageCache.loadMessages(getName(), false);
        if (vMessagesLoPriority != null)
        {
            while (vMessagesLoPriority.size() > 0)
            {
                addMessage((ReportMessage) vMessagesLoPriority.remove(0), false);
            }
        }
	}
	
	public void setSuspendTestMessages(boolean bSuspendTestMessages)
	{
	    m_bSuspendTestMessages = bSuspendTestMessages;
	}
	
    public boolean suspendTestMessages()
    {
        return m_bSuspendTestMessages;
    }
	
	/**
	 * Stops the loop and blocks until run returns, which can take up to the three-second wait plus
	 * one send attempt; called from the sender thread itself, join would wait forever.
	 */
	public void finalise()
	{
	    m_bRun = false;
	    try
        {
            this.join();
        }
        catch (InterruptedException e)
        {
        	e.printStackTrace();
        }
	}
	
    private Vector getQueueForMessage(ReportMessage reportMessage)
    {
        if(reportMessage.isHighPriority())
        {
            return m_vMessageQueueHiPriority;
        }
        
        return m_vMessageQueueLoPriority;
    }
    
    public int getMessageQueueSize()
    {
        return m_vMessageQueueHiPriority.size() + m_vMessageQueueLoPriority.size();
    }
	
    /**
     * A null id removes nothing.
     */
    private synchronized void removeMessagesWithId(String messageId)
	{
	    if(messageId == null)
	    {
	        return;
	    }
	    
	    removeMessagesWithId(messageId, m_vMessageQueueHiPriority);
	    removeMessagesWithId(messageId, m_vMessageQueueLoPriority);
	}
    
    private synchronized boolean hasMessagesWithId(String messageId)
    {
        if(messageId == null)
        {
            return false;
        }
        
        if(hasMessagesWithId(messageId, m_vMessageQueueHiPriority))
        {
            return true;
        }
        
        if(hasMessagesWithId(messageId, m_vMessageQueueLoPriority))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Unsynchronized helper; callers hold the monitor.
     */
    private boolean hasMessagesWithId(String messageId, Vector vQueue)
    {
        for(int i=0; i<vQueue.size(); i++)
        {
            ReportMessage reportMessage = (ReportMessage) vQueue.elementAt(i);
            
            if(messageId.equals(reportMessage.getMessageId()))
            {
                return true;
            }
        }

        return false;
    }
	
    /**
     * Steps i back after each removal so the element shifted into slot i is still checked; for a
     * queue [A, A, B] and id A, both A entries are removed and cleared from the cache.
     */
    private void removeMessagesWithId(String messageId, Vector vQueue)
    {
        for(int i=0; i<vQueue.size(); i++)
        {
            ReportMessage reportMessage = (ReportMessage) vQueue.elementAt(i);
            
            if(messageId.equals(reportMessage.getMessageId()))
            {
                vQueue.removeElementAt(i);
                MessageCache.clearMessage(reportMessage, getName(), reportMessage.isHighPriority());
                i--;
            }
        }
    }
    
    /**
     * Matches the exact runtime class, so instances of subclasses of cClass stay queued.
     */
    private void removeMessagesOfClass(Class cClass, Vector vQueue)
    {
        for(int i=0; i<vQueue.size(); i++)
        {
            ReportMessage reportMessage = (ReportMessage) vQueue.elementAt(i);
            
            if(reportMessage.getClass().equals(cClass))
            {
                vQueue.removeElementAt(i);
                MessageCache.clearMessage(reportMessage, getName(), reportMessage.isHighPriority());
                i--;
            }
        }
    }
	
	/**
	 * Synchronized, like addMessage, so it cannot run while the sender thread edits the same
	 * queues.
	 */
	public synchronized void removeMessageType(Class cClass)
	{
	    removeMessagesOfClass(cClass, m_vMessageQueueHiPriority);
        removeMessagesOfClass(cClass, m_vMessageQueueLoPriority);		
	}
	
	/**
	 * true marks a fresh message: its start time is reset and, if it asks for it, queued messages
	 * it considers identical are dropped and cleared from the cache. false marks a retry and only
	 * increments its iteration count. Either way the message goes to the end of its priority
	 * queue.
	 */
	public synchronized void addMessage(ReportMessage message, boolean resetRetryCounts)
	{
	    if(!(message instanceof LogMessage))
	    {
            Logger.info((resetRetryCounts ? "Adding to Q" : "Retrying") + " message of type: " + message.getFriendlyName());
	    }
	    
	    Vector vQueue = getQueueForMessage(message);
	    if(resetRetryCounts)
	    {
    		message.resetStartTime();
    		
    		if(message.isRemoveIdenticalMessagesFromQueue())
    		{
    		    for(int i=0; i<vQueue.size(); i++)
    		    {
    		        ReportMessage rm = (ReportMessage) vQueue.elementAt(i);
    		        
    		        if(message.isIdenticalMessage(rm))
    		        {
                        vQueue.removeElementAt(i);
                        MessageCache.clearMessage(rm, getName(), rm.isHighPriority());
                        i--;
    		        }
    		    }
    		}
		}
		else
		{
			message.incrementRetryIterations();
		}
	    
	    vQueue.addElement(message);
	    
	    // Wakes run if it is inside its timed wait, so a new message is looked at without waiting
	    // out the three seconds.
	    this.notify();
	}
	
	/**
	 * A message is due once the current time has reached its next retry time and the gap since its
	 * last attempt is at least the larger of getRetryTime() and its own minimum. With 5000 and
	 * 2000 ms, an attempt made 4000 ms ago is not yet due.
	 */
	private boolean selectMessageForSending(ReportMessage reportMessage)
	{
        if (System.currentTimeMillis() >= reportMessage.getNextRetryTime())
        {
            long lTimeSinceLastAttempt = System.currentTimeMillis() - reportMessage.getLastRetryTime();
            if ((lTimeSinceLastAttempt >= getRetryTime()) && (lTimeSinceLastAttempt >= reportMessage.getMinimumRetryTime()))
            {
            	return true;
            }
        }
        
        return false;
	}
	
	/**
	 * Takes the first due message off the queue. If that message prunes identical messages,
	 * scanning goes on and each later identical entry is removed and cleared from the cache;
	 * otherwise the loop stops. The chosen message keeps its cache entry until run settles the
	 * outcome.
	 */
	private ReportMessage getNextMessageFromQueue(Vector vQueue)
	{
        ReportMessage unSentMessage = null;
		for(int i=0; i<vQueue.size(); i++)
		{
			ReportMessage rm = (ReportMessage) vQueue.elementAt(i);
			
			if(unSentMessage != null)
            {
				if(unSentMessage.isRemoveIdenticalMessagesFromQueue() && unSentMessage.isIdenticalMessage(rm))
				{
					vQueue.removeElementAt(i);
					MessageCache.clearMessage(rm, getName(), rm.isHighPriority());
					i--;
				}
			}
			else if(selectMessageForSending(rm))
			{
			    unSentMessage = rm;
                vQueue.removeElementAt(i);
                i--;
                if(!unSentMessage.isRemoveIdenticalMessagesFromQueue())
                {
                	break;
                }
			}
		}
		
		return unSentMessage;
	}
	
	public void run()
	{
		int iNoDataLoopCount = 0;
        ReportMessage reportMessage;
        boolean bLastPacketWasTest = false;
        boolean bHiPriorityQueue;
        
        while(m_bRun)
        {
        	synchronized(this)
        	{
                try
                {
                    if(!bLastPacketWasTest) //Pause first except if last packet was a test packet so new attempt is made immediately.
                    {
            		    this.wait(3000); //wait for 3 seconds...
            		}
                }
                catch(InterruptedException ie)
                {
                }
        			
        	    // Until startup completes, nothing is taken from the queues, though a test message
        	    // can still be sent.
        	    if(m_ITrackaPhoneACPListener.isStartupComplete())
        		{
        	        bHiPriorityQueue = true;
        	    	reportMessage = getNextMessageFromQueue(m_vMessageQueueHiPriority);
        	    	if(reportMessage == null)
        	    	{
                    	reportMessage = getNextMessageFromQueue(m_vMessageQueueLoPriority);
                    	bHiPriorityQueue = false;
        	    	}
        		}
        		else
        		{
        	        bHiPriorityQueue = true;
        			reportMessage = null;
        		}
            }
		
            if(reportMessage == null && isTestMessageRequired())
	  	    {
            	//No messages on the queue, so send a 'test' message to the server.
          		reportMessage = new TestMessage();
        	}

        	if (reportMessage == null)
        	{
        		if(iNoDataLoopCount > 20)
        		{
           			iNoDataLoopCount = 0;
        		}
        		else
        		{
        			iNoDataLoopCount++;
       	        	continue;
        		}
        	}
       	    else
   	        {
                Logger.info("Sending message: " + reportMessage.getFriendlyName());
        	    
        	    // Remembered so the next pass skips the three-second wait and tries again at once.
        	    bLastPacketWasTest = reportMessage instanceof TestMessage;
        	    
			    String sError;
                iNoDataLoopCount = 0;
        		
                // Stamped before sending, so a requeued message's next eligibility is measured
                // from this attempt.
                reportMessage.setLastRetryTime();
        		
        		if(reportMessage.showProgress())
        		{
                	m_ITrackaPhoneACPListener.setStatus(reportMessage.getProgressText());
                }
                
                // The send runs outside the monitor, so addMessage callers are not blocked during
                // a network attempt.
                if(!sendMessage(reportMessage, bHiPriorityQueue))
        		{
        			sError = reportMessage.getFriendlyName() + " failed" + (m_sFailureReason != null && m_sFailureReason.length() > 0 ? (": " + m_sFailureReason) : "");
        			
        			Logger.info(sError);
        			// Gives up when the retry window for this report type has expired, when an
        			// account failure cancels retries, or when the retry count is exceeded.
        			if(reportMessage.isRetryTimeExpired(getReportType()) || (reportMessage.isResponseAccountFailure() && reportMessage.cancelRetriesOnAccountFailure()) || reportMessage.isMaxRetryIterationsExceeded())
        			{
                       	if(reportMessage.notifyUserOfFailure())
                       	{
            				sError = "Message '" + reportMessage.getFriendlyName() + "' could not be sent.";
            				if(m_sFailureReason != null && m_sFailureReason.length() > 0)
            				{
                            	sError += "\nReason: " + m_sFailureReason;
            				}
    					    m_ITrackaPhoneACPListener.showMessage(sError);
                       	}
    					
                       	reportMessage.setFailureReason(m_sFailureReason);
    					m_ITrackaPhoneACPListener.setStatus(null);
    					m_ITrackaPhoneACPListener.messageFailed(reportMessage);
    					
    					// Also drops every other queued message sharing this id, so none of them
    					// is attempted after this failure is reported.
    					removeMessagesWithId(reportMessage.getMessageId());
    					MessageCache.clearMessage(reportMessage, getName(), reportMessage.isHighPriority());
    				}
    				else
    				{
    					//Retry time is not expired, so schedule the next retry and requeue.
    					if(reportMessage.isResponseAccountFailure())
    					{
        					// The delay depends on the response kind: account failure, account
        					// waiting, or any other failure.
        					reportMessage.setNextRetryTime(System.currentTimeMillis() + reportMessage.getAccountErrorRetryDelay());
    					}
    					else if(reportMessage.isResponseAccountWaiting())
    					{
    					    reportMessage.setNextRetryTime(System.currentTimeMillis() + reportMessage.getAccountWaitingRetryDelay());
    					}
    					else
    					{
        					reportMessage.setNextRetryTime(System.currentTimeMillis() + reportMessage.getFailureRetryDelay());
    					}
    					// false records this as a retry; the message stays in the queue but is
    					// skipped until its next retry time.
    					addMessage(reportMessage, false);
    				}
        		}
        		else //Success
        		{
    				//Message sent OK, no need to check/wait for confirmation
                	MessageCache.clearMessage(reportMessage, getName(), reportMessage.isHighPriority());
                    Logger.info(reportMessage.getFriendlyName() + " sent OK");
                    m_ITrackaPhoneACPListener.setStatus(null);
                    
    				// True only if no other message with the same id is still queued; a null id
    				// also gives true, because hasMessagesWithId returns false for it.
    				reportMessage.setAllMessagesWithIdSent(!hasMessagesWithId(reportMessage.getMessageId()));
    				
                    m_ITrackaPhoneACPListener.messageSent(reportMessage);
        		}
        	}
        }
	}
}
