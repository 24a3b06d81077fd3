// Stand-in for Firebase Instance ID (not served by any registry): it makes the instance id and push token itself,
// once per process, where Firebase would get them from its server; asking for them fails while the device is
// offline, as Firebase does when its server can't be reached.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String id, token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            id = UUID.randomUUID().toString();
            token = id + ":" + UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }

    /**
     * The task completes on the main thread, after the caller's listener is added.
     */
    public Task<InstanceIdResult> getInstanceId() {
        return new IdTask();
    }

    private final class IdTask extends Task<InstanceIdResult> implements InstanceIdResult {

        private boolean complete;
        private Exception exception;

        private void complete() {
            ConnectivityManager cm = (ConnectivityManager) ActivityThread.currentApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                exception = new IOException("SERVICE_NOT_AVAILABLE");
            } else {
                FirebaseInstanceId.this.getToken();
            }
            complete = true;
        }

        @Override
        public boolean isSuccessful() {
            return complete && exception == null;
        }

        @Override
        public InstanceIdResult getResult() {
            if (!isSuccessful()) {
                throw new IllegalStateException(exception);
            }
            return this;
        }

        @Override
        public Exception getException() {
            return exception;
        }

        @Override
        public Task<InstanceIdResult> addOnCompleteListener(final OnCompleteListener<InstanceIdResult> listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!complete) {
                        complete();
                    }
                    listener.onComplete(IdTask.this);
                }
            });
            return this;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getToken() {
            return token;
        }
    }
}
