/*
 * Hands a report message to the device's messaging app rather than sending it through SmsManager.
 * sendMessage checks coverage, resolves the server number through the inherited getServerMsisdn
 * and calls the two-argument sendSMS. That method builds an SMS compose intent and launches it
 * only after the user picks "Yes" in a prompt. The constructor registers receivers for the sent
 * and delivered actions, and the sent one records result codes per message id in sentMessages.
 * Failures go into the inherited m_sFailureReason, and a true result stores an "OK" response on
 * the message.
 */
package org.zaldetia.alertclient.android.server.sms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.Hashtable;

import org.zaldetia.alertclient.IAndroidListener;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.IOptionSelectionListener;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.message.ReportMessage;
import org.zaldetia.alertclient.android.misc.GeneralDeviceInfo;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.SimpleCrypto;

public class AndroidTextSenderThread extends TextSenderThread {

	private final String actionSend = "org.zaldetia.alertclient.SMS_SENT";
	private final String actionDeli = "org.zaldetia.alertclient.SMS_DELIVERED";
    private final String extraId = "messageId";
	
	private final int MAX_SEND_WAIT_TIME = 15; //seconds
	
	private int requestCodeSend;
	private int requestCodeDeli;
	
	/**
	 * Maps a message id from a send-status broadcast to that broadcast's result code; the put in
	 * the send-status receiver is its only writer here.
	 */
	private Hashtable<String, Integer> sentMessages = new Hashtable<String, Integer>();
	
	
	public AndroidTextSenderThread(String threadName, IClientListener clientListener, IAndroidListener androidListener) {
		super(threadName, clientListener, androidListener);
		
		// Registration happens once per instance against the Android context, so each new instance
		// adds another pair of receivers.
		registerStatusReceivers();
	}

	/**
	 * Unlike the base version, this skips the isSMSPermitted and test-mode checks and the Unicode
	 * choice, and calls the two-argument sendSMS. An IOException or any other Throwable becomes
	 * m_sFailureReason, with "NULL" appended when the exception has no message, and is logged
	 * before false is returned.
	 */
	@Override
	protected boolean sendMessage(ReportMessage msg, boolean bIsTestMessage) {
		
		try {

			if (!GeneralDeviceInfo.isOutOfCoverage()) {

				String serverMSISDN = getServerMsisdn(settings);
				Logger.info("Sending SMS: " + msg.getFriendlyName() + (settings.appInfo.isDebugMode() ? " : " + msg.getMessage() : ""));
				
				// sendSMS returns true as soon as the prompt is requested, so the message is
				// marked OK before the user has answered.
				if(sendSMS(msg, serverMSISDN)){
					msg.setResponse("OK".getBytes());
					return true;
				}
				
			} else {
				m_sFailureReason = "Out of coverage";
			}
		}catch (IOException e) {
			m_sFailureReason = "IOException: ";
			if(e.getMessage() != null)
				m_sFailureReason += e.getMessage();
			else
				m_sFailureReason += "NULL";
		} catch (Throwable e) {
			m_sFailureReason = "Exception (" + e.getClass() + "): ";
			if(e.getMessage() != null)
				m_sFailureReason += e.getMessage();
			else
				m_sFailureReason += "NULL";
		}

		Logger.info("SMS error (" + msg.getFriendlyName() + "): " + m_sFailureReason);
		return false;
	}
	
	protected boolean sendSMS(ReportMessage msg, String phone) throws IllegalArgumentException, Throwable {

		// A '+' is added unless the number already starts with one or has at most five characters:
		// "4412345678" becomes "+4412345678", while "80000" and "+4412345678" stay as they are.
		String msisdn = phone.indexOf('+') == 0 || phone.length() <= 5 ? phone : String.format("+%s", phone); 

        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format("smsto:%s", msisdn)));  
        // The body is the message encrypted with SimpleCrypto.encryptSimple, written as hex and
        // prefixed with "[AC]".
        intent.putExtra("sms_body",  String.format("[AC]%s", GeneralUtils.convertByteArrayToHexString(SimpleCrypto.encryptSimple(msg.getMessage())))); 
        // FLAG_ACTIVITY_NEW_TASK lets startActivity be called from a context that is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Index 0 is "Yes" and only that choice opens the compose screen; "No" or a failed dialog
        // does nothing.
        clientListener.getUserSelection(String.format("Send '%s' By SMS?", msg.getFriendlyName()), new String[] {"Yes", "No"}, 0, 1, new IOptionSelectionListener() {				
			@Override
			public void optionSelected(int option) {
				if(option == 0)
					androidListener.getAndroidContext().startActivity(intent);
			}
			@Override
			public void dialogFailed() {}
		});
		// The result does not depend on the user's answer, which arrives later through the
		// listener.
		return true;
						
	}

	/**
	 * The three-argument variant required by TextSenderThread is not reached from this class's
	 * sendMessage and always returns false.
	 */
	@Override
	protected boolean sendSMS(ReportMessage msg, String phone, boolean bIsUnicode) throws IOException, Throwable {
		//not required
		return false;
	}
	
	private boolean handleSmsSendStatus(final String messageId, final ReportMessage msg) {
		
        final long start = System.currentTimeMillis();
        while(sentMessages.containsKey(messageId) && sentMessages.get(messageId) == -2){
        	
        	if(GeneralUtils.getSecondsElapsed(start) >= MAX_SEND_WAIT_TIME){
        		return true; //probably dispatched
        	}
    		GeneralUtils.sleep(1000);
        }
        
        //handle known error-codes (-1 when no status has been reported)
        int status = -1;
        if(sentMessages.containsKey(messageId)){
        	status = sentMessages.get(messageId);
        }
        
        switch(status){
        	case -1:
        		return true;
        	case SmsManager.RESULT_ERROR_NULL_PDU: m_sFailureReason = "Null PDU"; break;
        	case SmsManager.RESULT_ERROR_GENERIC_FAILURE: m_sFailureReason = "Generic Failure"; break;
        	default: return false;
        }	
		
		msg.setMaxRetryIterations(0);
		return false;
	}
	
	
	private void registerStatusReceivers(){
		
		//register delivery subscriber
		ContextCompat.registerReceiver(androidListener.getAndroidContext(), new BroadcastReceiver(){
	        @Override
	        public void onReceive(Context context, Intent intent){
	        	// Delivery reports are only logged; nothing is stored for them.
	        	String messageId = intent.getStringExtra(extraId);
				Logger.info("SMS Delivered: " + messageId);
	        }
		}, new IntentFilter(actionDeli), ContextCompat.RECEIVER_NOT_EXPORTED);
		
		//register send status subscriber
		ContextCompat.registerReceiver(androidListener.getAndroidContext(), new BroadcastReceiver(){
	        @Override
	        public void onReceive(Context context, Intent intent){
	        	
	        	// The result code set by whoever sent the broadcast is stored in sentMessages
	        	// under the id taken from the extra. RECEIVER_NOT_EXPORTED limits both receivers
	        	// to broadcasts from this app.
	        	String messageId = intent.getStringExtra(extraId);
	        	Logger.info("SMS Status: " + messageId);
	            
	            //record the send result for this messageId
	            sentMessages.put(messageId, getResultCode()); 
	        }
		}, new IntentFilter(actionSend), ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	private PendingIntent createSmsSentIntent(final String messageId){
		final Intent sintent = new Intent(actionSend);
	      sintent.putExtra(extraId, messageId);
	      return PendingIntent.getBroadcast(androidListener.getAndroidContext(), requestCodeSend++, sintent, 0);
	}
	
	private PendingIntent createSmsDeliveryIntent(final String messageId){
		final Intent dintent = new Intent(actionDeli);
	      dintent.putExtra(extraId, messageId);
	      return PendingIntent.getBroadcast(androidListener.getAndroidContext(), requestCodeDeli++, dintent, 0);
	}

	/**
	 * Permits every message; only the base-class sendMessage, which this class overrides, consults
	 * it.
	 */
	@Override
	protected boolean isSMSPermitted(ReportMessage msg) {
		return true;
	}

	@Override
	protected boolean isTestMessageRequired() {
		return false;
	}
}
