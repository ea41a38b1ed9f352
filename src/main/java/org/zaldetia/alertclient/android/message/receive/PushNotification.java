package org.zaldetia.alertclient.android.message.receive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.zaldetia.alertclient.android.ClientIntent;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.misc.settings.Settings;

public class PushNotification {
    private IPushNotification pushNotification;
    protected final int MESSAGE_CHECK_INTERVAL = 20 * 60 * 1000; // Interval between checks for new messages
    private final int MESSAGE_CHECK_INITIAL_DELAY = 5 * 1000; // Delay before the first check for new messages
    private transient AlarmManager messageCheckManager;
    private int messageCheckInterval;

    public PushNotification(Context context, Settings settings) {
        initialiseMessageReceiver(context);
    }

    private void initialiseMessageReceiver(final Context context) {
        Logger.info("Initialise push message receiver");

        IntentFilter filter = new IntentFilter();
        filter.addAction(ClientIntent.PUSH_MESSAGE);
        filter.addAction(ClientIntent.PUSH_MESSAGE_NEW_TOKEN);

        context.registerReceiver(new BroadcastReceiver() {
			@Override
            public void onReceive(Context context, Intent intent) {
                Logger.trace("Received broadcast", "action", intent != null ? intent.getAction() : "null");

                if (ClientIntent.PUSH_MESSAGE.equals(intent.getAction())) {
                    handleMessagePush();
                    
                } else if (ClientIntent.PUSH_MESSAGE_NEW_TOKEN.equals(intent.getAction())) {
                    handleNewToken(intent);
                }
            }
        }, filter);
    }

    public void cancelMessageCheck(Context context) {
        updateMessageCheck(context,0);
    }

    protected void updateMessageCheck(Context context, int messageCheckInterval) {
        Logger.debug("Update the message check interval", "interval", messageCheckInterval);

        if (messageCheckInterval == this.messageCheckInterval) {
            Logger.trace("The message check interval is unchanged", "interval", messageCheckInterval, "messageCheckInterval",
                         this.messageCheckInterval);
            return;
        }

        this.messageCheckInterval = messageCheckInterval;

        if (messageCheckManager == null) {
            messageCheckManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ClientIntent.PUSH_MESSAGE), PendingIntent.FLAG_UPDATE_CURRENT);

        if (this.messageCheckInterval > 0) {
            Logger.trace("Updating message check task interval", "messageCheckInterval", this.messageCheckInterval);
            messageCheckManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + MESSAGE_CHECK_INITIAL_DELAY, this.messageCheckInterval,
                    pi);

        } else {
        	Logger.trace("Cancelling message check task");
        	messageCheckManager.cancel(pi);
        }
    }

    public void start(Context context) {
    	updateMessageCheck(context, MESSAGE_CHECK_INTERVAL);
    }
    
    private void handleNewToken(Intent intent) {
        if (intent == null) return;
        if (!intent.hasExtra("token")) return;
        
        String token = intent.getStringExtra("token");

        if (token == null || token.length() == 0) return;
                
        pushNotification.newToken(token);
    }
    
    private void handleMessagePush() {
    	Logger.info("Check for new push messages");

        // Check for new push messages
        pushNotification.newMessage();
    }

    public void setPushNotification(IPushNotification pushNotification) {
        this.pushNotification = pushNotification;
    }
}
