package org.zaldetia.alertclient.android.message.receive;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.zaldetia.alertclient.android.AutoStart;
import org.zaldetia.alertclient.android.ClientIntent;
import org.zaldetia.alertclient.android.logger.Logger;

public class PushMessagingService extends FirebaseMessagingService {
    public static void init(final Context context) {
        FirebaseInstanceId.getInstance()
                .getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Logger.debug("getInstanceId failed", task.getException());
                            return;
                        }

                        String token = task.getResult().getToken();

                        Logger.debug("Push Token: " + token);

                        updateToken(context, token);
                    }
                });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AutoStart.checkService(getApplicationContext());
        getApplicationContext().sendBroadcast(new Intent(ClientIntent.PUSH_MESSAGE));
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        updateToken(getApplicationContext(), token);
    }

    private static void updateToken(Context context, String token) {
        Logger.debug("New Token: " + token);

        Intent intent = new Intent(ClientIntent.PUSH_MESSAGE_NEW_TOKEN);
        intent.putExtra("token", token);
        context.sendBroadcast(intent);
    }
}
