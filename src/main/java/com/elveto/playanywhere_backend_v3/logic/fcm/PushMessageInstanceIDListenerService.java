/*
 * Handles Firebase token refreshes by storing the new token and asking FCMManager to register it
 * with the server.
 */
package com.elveto.playanywhere_backend_v3.logic.fcm;

import android.text.TextUtils;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class PushMessageInstanceIDListenerService extends FirebaseInstanceIdService{

    private static final String TAG = "PNListenerIDService";

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        if(Configuration.GLOBALCONTEXT != null) {
            Logger.log(TAG, "onTokenRefresh:" + token);
        }
        // Empty or null tokens are ignored, so a refresh never clears the stored key.
        if (!TextUtils.isEmpty(token)) {
            PersistentConfiguration.getInstance().setGCMkey(token);
            FCMManager.getInstance().checkSendingTokenToServer();
        }
    }
}
