/*
 * Receives new Firebase tokens and incoming data messages. Tokens go to FCMManager for
 * registration, and messages go to the GCMAction chosen by FCMManager.processIntent.
 */
package com.elveto.playanywhere_backend_v3.logic.fcm;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.logic.gcm.GCMAction;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushMessageListenerService extends FirebaseMessagingService {
    private static final String TAG = "PNListenerMsgService";

    @Override
    public void onNewToken(String s) {
        if(Configuration.GLOBALCONTEXT != null) {
            Logger.log(TAG, "onTokenRefresh:" + s);
        }
        // Same handling as the instance-ID service: store a non-empty token, then let FCMManager
        // decide whether the server needs it.
        if (!TextUtils.isEmpty(s)) {
            PersistentConfiguration.getInstance().setGCMkey(s);
            FCMManager.getInstance().checkSendingTokenToServer();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Messages that arrive while Configuration.GLOBALCONTEXT is null are only logged, never
        // handled.
        if(Configuration.GLOBALCONTEXT != null) {
            Logger.log(TAG, "onMessageReceived:" + data);
            // processIntent inspects this intent's extras, so the message must carry a
            // notification_id there or it is dropped below.
            Intent intent = remoteMessage.toIntent();
            GCMAction action = FCMManager.processIntent(intent);
            if (action == null) {
                Log.i(TAG,"ERROR OCCURED.... CHECK MESSAGE RECEIVERS");
                return;
            }
            action.execute(this, Configuration.getMainActivityClass(), intent.getExtras());
        }else{
            Log.d(TAG, "No context! onMessageReceived:" + data);
        }
    }
}
