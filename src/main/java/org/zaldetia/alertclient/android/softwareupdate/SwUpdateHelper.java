/*
 * Drives the in-app software update flow from stored account settings. The constructor creates the
 * notification channel, registers receivers and reconciles stored state at startup. A recurring
 * job broadcasts a notify action that reaches handleNotifySoftwareUpdate, which applies the
 * disabled, ignored-version, snooze and time-of-day rules before posting the notification. Tapping
 * it brings the app forward and asks the user to download, skip or ignore the update. Dismissing
 * it records the time so the snooze restarts.
 */
package org.zaldetia.alertclient.android.softwareupdate;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.IOptionSelectionListener;
import org.zaldetia.alertclient.R;
import org.zaldetia.alertclient.android.ClientIntent;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.message.CommandResponseMessage;
import org.zaldetia.alertclient.android.misc.FileUtils;
import org.zaldetia.alertclient.android.misc.GeneralAppInfo;
import org.zaldetia.alertclient.android.misc.GeneralUtils;

public class SwUpdateHelper {
	
	private IClientListener clientListener;
	/**
	 * Id from the last FileUtils.handleFileDownload call, compared with download-complete
	 * broadcasts so other downloads are ignored.
	 */
	private long lastFileDownloadId;
	

	public SwUpdateHelper(final IClientListener clientListener){
  		this.clientListener = clientListener;
  		// Runs after the receivers and channel are set up, so they already exist if the startup
  		// check posts a notification or schedules the job.
  		initialiseSwUpdateReceiver();
  		handleStartupCheck();
  	}
  	
  	/**
  	 * With an update pending, a notification the user never cleared is reposted by force;
  	 * otherwise the snooze rules apply. With none pending, the job is cancelled. A stored version
  	 * that is non-empty and differs from the running one queues a command response message and is
  	 * overwritten. A null or empty one is simply overwritten.
  	 */
  	private void handleStartupCheck(){
  		
  		boolean bSetSoftwareVersion = false;
  		
  		//check for update
  		if(clientListener.getSettings().accountInfo.isUpdateAvailable()){	
   			SwUpdateUtils.scheduleSwUpdateCheck(clientListener.context());
   			//check if software update has been viewed
   			if(!clientListener.getSettings().accountInfo.getSwUpdateNotificationCleared()){
   				sendNotification(true);
   			} else {
   				handleNotifySoftwareUpdate();
   	   		}
  	   	} else { 
   			SwUpdateUtils.cancelSwUpdateCheck(clientListener.context());
  	   	}
	
   		//check if software was updated successfully
    	if(clientListener.getSettings().accountInfo.getSwUpdateCurrentVersion() != null &&
    			clientListener.getSettings().accountInfo.getSwUpdateCurrentVersion().length() != 0){
	    	if(!clientListener.getSettings().accountInfo.getSwUpdateCurrentVersion().equals(GeneralAppInfo.getSoftwareVersion())){
	    		//notify server of new version
	    		clientListener.addMessage(new CommandResponseMessage(46));    		
	    		bSetSoftwareVersion = true;
	    	}
	    } else {
	    	//first boot
	    	bSetSoftwareVersion = true;
	    }
    	
  		//sync software version
    	if(bSetSoftwareVersion){
    		clientListener.getSettings().accountInfo.setSwUpdateCurrentVersion(GeneralAppInfo.getSoftwareVersion());
    		clientListener.getSettings().accountInfo.save();
     	}
  	}
  	
  	/**
  	 * Acts once per newly seen latest version. Resetting the last-notification time to 0 makes the
  	 * next snooze check pass at once, and the job is scheduled only if the user allows update
  	 * notifications.
  	 */
  	private void handleSoftwareVersionCheck(){
  		//check for new update
		if(!clientListener.getSettings().accountInfo.isUpdateAvailable())
			return;

		//check if this version has been detected already
		if(clientListener.getSettings().accountInfo.getSwUpdateLatestVersion().equals(clientListener.getSettings().accountInfo.getSwUpdateVersionDetected()))
			return;
		
		//update software version detected
		clientListener.getSettings().accountInfo.setSwUpdateVersionDetected(clientListener.getSettings().accountInfo.getSwUpdateLatestVersion());
		clientListener.getSettings().accountInfo.setSwUpdateLastNotification(0L);
		clientListener.getSettings().accountInfo.save();
		
		//do not notify if notification is disabled
		if(!clientListener.getSettings().accountInfo.getSwUpdateNotifyUser())
			return;
	
		//schedule check
 		SwUpdateUtils.scheduleSwUpdateCheck(clientListener.context());
  	}
  	
    /**
     * Snooze time is counted in minutes: with 30, at least 30 × 60 × 1000 = 1 800 000 ms must pass
     * since the last post or clear.
     */
    private void handleNotifySoftwareUpdate(){
    	
    	//do not notify if notification is disabled
		if(!clientListener.getSettings().accountInfo.getSwUpdateNotifyUser() ||
				//do not alert if user has opted to ignore this version
				clientListener.getSettings().accountInfo.getSwUpdateLatestVersion().equals(clientListener.getSettings().accountInfo.getSwUpdateIgnoredVersion())){
	    	// Cancelling stops the periodic checks until something schedules the job again, such
	    	// as a newly detected version.
	    	SwUpdateUtils.cancelSwUpdateCheck(clientListener.context());
	    	return;
		}
		
    	//check snooze time
    	if(GeneralUtils.getMillisecondsElapsed(clientListener.getSettings().accountInfo.getSwUpdateLastNotification()) < 
    			clientListener.getSettings().accountInfo.getSwUpdateSnoozeTime() * 60 * 1000){
    		return;
    	}
    	
		//check time of day
		if(!clientListener.getSettings().accountInfo.isSwUpdateNotificationAllowedForTimeOfDay()) {
			return;
		}
       	
    	// The time is stamped before posting, and sendNotification(false) still posts nothing
    	// while the previous notification is uncleared.
    	clientListener.getSettings().accountInfo.setSwUpdateLastNotification(System.currentTimeMillis());
    	clientListener.getSettings().accountInfo.save();
    			
   		sendNotification(false);
    }
    
    /**
     * Stamping the time here starts the snooze interval from the user's tap or dismissal, and the
     * cleared flag lets the next non-forced post through.
     */
    private void handleNotificationCleared(){
    	//User has acknowledged update is required    	
    	clientListener.getSettings().accountInfo.setSwUpdateNotificationCleared(true);
    	clientListener.getSettings().accountInfo.setSwUpdateLastNotification(System.currentTimeMillis());
    	clientListener.getSettings().accountInfo.save();
    }
    
    /**
     * Once the latest version is stored as ignored, handleNotifySoftwareUpdate cancels the job
     * until a different latest version arrives.
     */
    private void handleIgnoreVersion(){
    	
    	//user wants to ignore this version
    	clientListener.getSettings().accountInfo.setSwUpdateIgnoredVersion(clientListener.getSettings().accountInfo.getSwUpdateLatestVersion());
    	clientListener.getSettings().accountInfo.save();
    	SwUpdateUtils.cancelSwUpdateCheck(clientListener.context());
    	clearNotification();
    }
  	  
  	private void initialiseSwUpdateReceiver(){
  		 
        // The channel id "swUpdate" must match the one passed to NotificationCompat.Builder in
        // sendNotification. Channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("swUpdate", "Software Update", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(true);
            notificationChannel.enableLights(true);
            NotificationManager notificationManager = (NotificationManager) clientListener.context().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    	
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(ClientIntent.UPDATE_SOFTWARE);
    	intentFilter.addAction(ClientIntent.UPDATE_SOFTWARE_CLEARED);
    	intentFilter.addAction(ClientIntent.CHECK_SOFTWARE_VERSION);
    	intentFilter.addAction(ClientIntent.NOTIFY_SOFTWARE_UPDATE);
    	
    	ContextCompat.registerReceiver(clientListener.context(), new BroadcastReceiver(){
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			if(ClientIntent.CHECK_SOFTWARE_VERSION.equals(intent.getAction())){
    				handleSoftwareVersionCheck();
    			}else if(ClientIntent.NOTIFY_SOFTWARE_UPDATE.equals(intent.getAction())){
    				handleNotifySoftwareUpdate();
    			}else if(ClientIntent.UPDATE_SOFTWARE.equals(intent.getAction())){
    				updateSelected();
    			}else if(ClientIntent.UPDATE_SOFTWARE_CLEARED.equals(intent.getAction())){
    				handleNotificationCleared();
    			}
    		}
    	}, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    	
    	//download completion is broadcast by the system download manager
    	ContextCompat.registerReceiver(clientListener.context(), new BroadcastReceiver(){
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())){
    				handleDownloadComplete(intent);
    			}
    		}
    	}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
  	}
  	
  	/**
  	 * The notification and its flag are cleared first. A background thread then polls for window
  	 * focus up to 40 times at 250 ms, about 10 seconds, and gives up without prompting if focus
  	 * never comes.
  	 */
  	private void updateSelected(){
  		//user clicked notification
  		clientListener.toFront(); 
		clearNotification();
		handleNotificationCleared();
		  			
		//wait for the activity to gain focus before asking the user
		new Thread(new Runnable() { 
			@Override
			public void run() {
				for(int i = 0; i < 40; i++) {
					try {
						// Any exception from the focus check is ignored, and polling continues.
						if(clientListener.activity().hasWindowFocus()){
							askUserToUpdate();
							break;
						}
					} catch (Exception e) {}
					GeneralUtils.sleep(250);
				}
			}
		}).start();
  	}
  	
  	/**
  	 * A broadcast with no id extra reads as 0. On a match, it waits 1.5 s and then queues a
  	 * command response message.
  	 */
  	private void handleDownloadComplete(final Intent intent){
  		
  		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		if(downloadId == lastFileDownloadId){
			GeneralUtils.sleep(1500);
			clientListener.addMessage(new  CommandResponseMessage(45));
		}
  		
  	}
  	
  	/**
  	 * Does nothing without a pending update. Otherwise it queues a command response message, waits
  	 * 1.5 s, starts the download from the stored URL and keeps its id. Exceptions are swallowed,
  	 * so the previous id stays.
  	 */
  	public void downloadUpdate(){
  		if(!clientListener.getSettings().accountInfo.isUpdateAvailable())
  			return;
  		
  		try {
  	  	   	clientListener.addMessage(new CommandResponseMessage(44));
  	  	   	GeneralUtils.sleep(1500);
	  	   	lastFileDownloadId = FileUtils.handleFileDownload(clientListener.context(), clientListener.getSettings().accountInfo.getSwUpdateAppURL());
  	    } catch (Exception e){}
  	}
  	
  	/**
  	 * The third option appears only when settings allow ignoring a version. Index 0 downloads,
  	 * index 1 does nothing and index 2 ignores the version.
  	 */
  	private void askUserToUpdate(){ 
  		String[] options = (clientListener.getSettings().accountInfo.getSwUpdateUserIgnoreVersion() ? 
  								new String[] {"Yes", "No", String.format("Ignore update v%s", clientListener.getSettings().accountInfo.getSwUpdateLatestVersion())} :
  								new String[] {"Yes", "No"});
  		
  		clientListener.getUserSelection(String.format("Download update?"), options, 0, 1, new IOptionSelectionListener() {				
			@Override
			public void optionSelected(int option) {
				switch(option){
					case 0: downloadUpdate(); break; 
					case 1: break;
					case 2: handleIgnoreVersion(); break;
				}
			}
			@Override
			public void dialogFailed() {}
		});
  	}
  	
  	/**
  	 * Uses the same id 8888 as sendNotification; errors are logged, not thrown.
  	 */
  	private void clearNotification(){
		try {
			NotificationManager nManager =(NotificationManager)clientListener.context().getSystemService(Context.NOTIFICATION_SERVICE);	
			nManager.cancel(8888);
		}catch(Exception e){
			Logger.error("Error clearing notification", e);
		}
	}
	
	/**
	 * Forced calls always post; others post only once the previous notification was cleared.
	 * Resetting the flag blocks further non-forced posts until the user acts on this one.
	 */
	private void sendNotification(final boolean bForceNotification){

		if(!bForceNotification){
			//only send notification once user has cleared it
			if(!clientListener.getSettings().accountInfo.getSwUpdateNotificationCleared()){
				return;
			}
		}

    	//clear flag
		clientListener.getSettings().accountInfo.setSwUpdateNotificationCleared(false);
		clientListener.getSettings().accountInfo.save();
		
		// Both PendingIntents use request code 0 but different actions, so they stay distinct. The
		// tap fires UPDATE_SOFTWARE and a dismissal fires UPDATE_SOFTWARE_CLEARED.
		PendingIntent pIntentUpdate = PendingIntent.getBroadcast(clientListener.context(), 0, new Intent(ClientIntent.UPDATE_SOFTWARE), PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent pIntentCleared = PendingIntent.getBroadcast(clientListener.context(), 0, new Intent(ClientIntent.UPDATE_SOFTWARE_CLEARED), PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(clientListener.context(), "swUpdate")
				.setSmallIcon(R.drawable.ic_app_name)
				.setContentTitle(clientListener.context().getString(R.string.app_name))
				.setContentText (String.format("Software update v%s is available", clientListener.getSettings().accountInfo.getSwUpdateLatestVersion()))
				.setContentIntent(pIntentUpdate)
				.setDeleteIntent(pIntentCleared);
		
		NotificationManager mNotificationManager = (NotificationManager) clientListener.context().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing id 8888 replaces any notification already shown instead of adding another.
		mNotificationManager.notify(8888, mBuilder.build());

	}	
}
