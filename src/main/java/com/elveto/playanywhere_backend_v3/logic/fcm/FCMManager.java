/*
 * Keeps the device's push-messaging token registered with the backend and maps push payloads to
 * action handlers. Two stored values drive the flow: the current key and the key last accepted by
 * the server. A send happens only when these differ and a session is valid. Token sources store
 * the key and call checkSendingTokenToServer; these are the instance-ID lookup in initialize and
 * the listener services. checkSendingTokenToServer runs the network call on a background AsyncTask
 * and tracks one task at a time. The static helpers convert between Message objects, notification
 * intents and GCMAction handlers.
 */
package com.elveto.playanywhere_backend_v3.logic.fcm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.logic.gcm.GCMAction;
import com.elveto.playanywhere_backend_v3.logic.gcm.actions.GCMDefaultAction;
import com.elveto.playanywhere_backend_v3.managers.BaseManager;
import com.elveto.playanywhere_backend_v3.managers.comm.ThirdPartyAuthRequest;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.lang.ref.WeakReference;
import java.util.Map;

public class FCMManager extends BaseManager {

    private static final String TAG = "FCMManager";

    /**
     * Assigned only after initialize has finished, and volatile, so the unlocked first check in
     * getInstance never sees a half-set-up manager.
     */
    private static volatile FCMManager mInstance;

    public static FCMManager getInstance() {
        if (mInstance == null) {
            synchronized (FCMManager.class) {
                if (mInstance == null) {
                    FCMManager instance = new FCMManager();
                    instance.initialize();
                    mInstance = instance;
                }
            }
        }
        return mInstance;
    }

    private void initialize(){
        Logger.log(TAG, "initialize");
        mContext = Configuration.GLOBALCONTEXT;
        // Only the server-confirmed key is checked. If none has been accepted yet, a fresh
        // instance-ID token is fetched and sent; otherwise nothing is requested here.
        String token = PersistentConfiguration.getInstance().getGCMKeyOnRegistered();
        if (TextUtils.isEmpty(token)) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    // A failed lookup is logged and dropped, leaving both stored keys as they
                    // were.
                    if (!task.isSuccessful()) {
                        Logger.log(TAG, "getInstanceId failed", task.getException());
                        return;
                    }
                    // Get new Instance ID token
                    InstanceIdResult result = task.getResult();
                    if (result != null) {
                        Logger.log(TAG, "InstanceIdResult result.getId=" + result.getId());
                        Logger.log(TAG, "InstanceIdResult result.getToken=" + result.getToken());
                    }
                    // A missing or empty token is ignored, so an empty key is never stored over an
                    // existing one.
                    if (result != null && !TextUtils.isEmpty(result.getToken())) {
                        PersistentConfiguration.getInstance().setGCMkey(result.getToken());
                        FCMManager.getInstance().checkSendingTokenToServer();
                    }
                }
            });
        } else {
            Logger.log(TAG, "saved token="+PersistentConfiguration.getInstance().getGCMKeyOnRegistered());
        }
    }

   /**
    * Runs on the AsyncTask's background thread because the ThirdPartyAuth call below returns its
    * response synchronously.
    */
   private void sendTokenToServer(String newToken) {
       // An empty argument falls back to the stored key, so the task can be started without a
       // token.
       if (TextUtils.isEmpty(newToken)) {
           newToken = PersistentConfiguration.getInstance().getGCMKey();
       }
       PersistentConfiguration.getInstance().setGCMkey(newToken);
       // The key is stored before the session check, so without a valid session it is kept for a
       // later call rather than lost.
       if (!PersistentConfiguration.getInstance().isValidSessionID()) {
           Logger.log(TAG, "No Session ID");
           return;
       }
       if (!TextUtils.isEmpty(newToken)) {
           String gcmOnRegistered = PersistentConfiguration.getInstance().getGCMKeyOnRegistered();
           // Skips the request when the server already has this key, e.g. after a successful
           // update has made the stored and registered keys equal.
           if (!newToken.equals(gcmOnRegistered)) {
               ThirdPartyAuthRequest authRequest = new ThirdPartyAuthRequest("google", newToken);
               Map<Object, Object> response = authRequest.webServiceCallExecution("ThirdPartyAuth", "Update", "jsonrpc");
               // Both the success and the already-used codes count as registered. Any other code,
               // or a null response, leaves the registered key unchanged, so the next check tries
               // again.
               if (response != null && (((Long) response.get("code") == ThirdPartyAuthRequest.SUCCESS) || ((Long) response.get("code") == ThirdPartyAuthRequest.THIRD_PARTY_ALREADY_USED))) {
                   PersistentConfiguration.getInstance().setGCMkeyOnRegistered(newToken);
               } else {
                   Logger.log(TAG, "Error in sending to server - Check Response");
               }
           }
       }
    }

    public void checkSendingTokenToServer(){
        //send token to server if it exists!!
        String token = PersistentConfiguration.getInstance().getGCMKey();
        // An empty stored key means no token has arrived yet, so no task is started.
        if (!TextUtils.isEmpty(token)) {
            processSendingTokenToServer(token);
        }
    }

    /**
     * Clearing the registered key makes the next checkSendingTokenToServer resend the current key,
     * because sendTokenToServer only skips keys equal to it.
     */
    public void onSignout() {
        PersistentConfiguration.getInstance().setGCMkeyOnRegistered("");
    }

    /**
     * Static with a weak reference, so the queued task does not keep the manager reachable. If the
     * reference has been cleared, nothing is sent.
     */
    private static class SendTokenToServerAsyncTask extends AsyncTask<Void,Void,Void>{
        private WeakReference<FCMManager> managerWeakReference;
        private String token;

        private SendTokenToServerAsyncTask(FCMManager manager, String token) {
            super();
            this.token = token;
            this.managerWeakReference = new WeakReference<>(manager);
        }

        @Override
        protected Void doInBackground(Void... params) {
            FCMManager manager = managerWeakReference.get();
            if (manager != null) {
               manager.sendTokenToServer(token);
            }
            return null;
        }
    };

    /**
     * The single tracked send task; it is replaced once it has finished or been cancelled.
     */
    private AsyncTask<Void,?,?> runningTask;

    /**
     * Cancels with interruption allowed; processSendingTokenToServer then sees the task as
     * cancelled and creates a new one on the next call.
     */
    public void cancel(){
        if(runningTask != null){
            runningTask.cancel(true);
        }
    }

    /**
     * Action names looked up in Configuration.MESSAGE_RECEIVERS. DEFAULT_ACTION is what
     * processIntent substitutes when a message has no action.
     */
    public static final class GCM_ACTION_KEYS {
        public static final String APPSTORE_ACTION = "appstore";
        public static final String VIDEO_ACTION = "video";
        public static final String PLAYLIST_ACTION = "playlist";
        public static final String URL_EXT_ACTION = "url_ext";
        public static final String URL_NATIVE_ACTION = "url_native";
        public static final String SONG_ACTION = "song";
        public static final String ALBUM_ACTION = "album";
        public static final String COMPILATION_ACTION = "compilation";
        public static final String CMPN_ACTION = "cmpn";
        public static final String DONATE_ACTION = "donate";
        public static final String SERMON_ACTION = "sermon";
        public static final String FILM_ACTION = "film";
        public static final String CHOIR_ACTION = "choir";
        public static final String LOCATION_ACTION = "location";
        public static final String SECTION_ACTION = "section";
        public static final String DEFAULT_ACTION = "default";
    }

    public static GCMAction processIntent(Intent intent) {
        // Intents without extras or without a notification id are rejected with null, which
        // PushMessageListenerService logs and drops.
        if (intent.getExtras() == null || intent.getStringExtra(GCMAction.GCM_KEYS.NOTIFICATION_ID_KEY) == null) {
            return null;
        }
        String action = intent.getStringExtra(GCMAction.GCM_KEYS.ACTION_KEY);
        if (action == null) {
            action = GCM_ACTION_KEYS.DEFAULT_ACTION;
        }
        // An action with no registered receiver gets a new GCMDefaultAction, e.g. action "foo"
        // when the map has no "foo" entry.
        GCMAction gcmAction = Configuration.MESSAGE_RECEIVERS.get(action);
        if (gcmAction == null) {
            gcmAction = new GCMDefaultAction();
        }
        return gcmAction;
    }

    /**
     * Packs a Message under the same extras keys a push intent carries, so processIntent and the
     * actions read both alike. String.valueOf never returns null, so the notification-id check in
     * processIntent passes.
     */
    public static Intent createIntent(Message messageModel) {
        Intent intent = new Intent(Configuration.GLOBALCONTEXT, Configuration.getMainActivityClass());
        Bundle notificationBundle = new Bundle();
        notificationBundle.putString(GCMAction.GCM_KEYS.ACTION_KEY, messageModel.getActionName());
        notificationBundle.putString(GCMAction.GCM_KEYS.ACTION_BUTTON_TEXT, messageModel.getActionButtonText());
        notificationBundle.putString(GCMAction.GCM_KEYS.ACTION_ID_KEY, messageModel.getActionID());
        notificationBundle.putString(GCMAction.GCM_KEYS.NOTIFICATION_ID_KEY, String.valueOf(messageModel.getPrimaryId()));
        notificationBundle.putString(GCMAction.GCM_KEYS.TEXT_KEY, messageModel.getSubtitle());
        notificationBundle.putString(GCMAction.GCM_KEYS.TITLE_KEY, messageModel.getName());
        notificationBundle.putString(GCMAction.GCM_KEYS.LINK_TYPE_KEY, messageModel.getLinkType());
        notificationBundle.putString(GCMAction.GCM_KEYS.LINK_URI_KEY, messageModel.getLinkUri());
        notificationBundle.putBoolean(GCMAction.GCM_KEYS.IS_NEW_KEY, messageModel.isNew());
        intent.putExtras(notificationBundle);
        return intent;
    }

    private void processSendingTokenToServer(String token) {
        // A new task is needed when none exists or the last one has finished or been cancelled,
        // since an AsyncTask can execute only once.
        if (runningTask == null ||
                runningTask.getStatus() == android.os.AsyncTask.Status.FINISHED ||
                runningTask.isCancelled()) {
            runningTask = new SendTokenToServerAsyncTask(this, token);
        }
        // While a send is running, this call is dropped. Its token came from storage and stays
        // there for a later check.
        if (runningTask.getStatus() == android.os.AsyncTask.Status.RUNNING) {
            return;
        }

        // The thread-pool executor lets the send run alongside other AsyncTasks instead of waiting
        // on the serial default executor.
        runningTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
