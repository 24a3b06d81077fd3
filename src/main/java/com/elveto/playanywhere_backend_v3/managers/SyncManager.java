/*
 * Starts SyncService runs and relays their progress to this manager's listeners. syncIntent and
 * resyncIntent start the service with a request or clear action. A SyncReceiver, registered on the
 * local broadcast manager during initialization, tracks the service's started and finished
 * broadcasts in serviceIsRunning. A request made during a run is deferred rather than dropped:
 * checkOrCallSyncIntent sets syncIntentShouldBeRecalled, and the finished broadcast then starts
 * one more run. Configuration.GLOBALCONTEXT must be set before the first getInstance call.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.logic.sync.SyncService;
import com.elveto.playanywhere_backend_v3.util.Logger;

public class SyncManager extends BaseManager {
    private static final String TAG = "SyncManager";

    private volatile static SyncManager mInstance;
    private LocalBroadcastManager mLocalBroadcastManager;
    private SyncReceiver mReceiver;
    private volatile boolean serviceIsRunning = false;
    private volatile boolean syncIntentShouldBeRecalled = false;

    /**
     * initialize runs before the instance is published, so the receiver is already registered when
     * any caller gets the instance.
     */
    public static SyncManager getInstance() {
        if (mInstance == null) {
            synchronized (SyncManager.class) {
                if (mInstance == null) {
                    SyncManager instance = new SyncManager();
                    instance.initialize();
                    mInstance = instance;
                }
            }
        }
        return mInstance;
    }

    private void initialize() {
        Log.i(TAG, "initialize");
        Context ctx = Configuration.GLOBALCONTEXT;
        if (ctx == null) {
            // If this throws, mInstance stays null, and a later getInstance call retries the whole
            // initialization.
            throw new IllegalStateException();
        }
        mContext = ctx;
        mReceiver = new SyncReceiver();

        //Intercepted Actions
        IntentFilter intentFilter = new IntentFilter();
        // Only the five actions SyncService reports back are listened for. The request and clear
        // actions are sent to the service, not received here.
        intentFilter.addAction(SyncMessages.ACTION_STARTED_SYNCING_INVENTORY.second);
        intentFilter.addAction(SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second);
        intentFilter.addAction(SyncMessages.ACTION_RECREATED_SESSION.second);
        intentFilter.addAction(SyncMessages.ACTION_INVENTORY_PAGE_UPDATE.second);
        intentFilter.addAction(SyncMessages.ACTION_INVENTORY_ERROR.second);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(ctx);
        mLocalBroadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Sets SyncService's static cancel flag for the current run, then starts the service with
     * ACTION_REQUEST_CLEAR. Unlike syncIntent, this ignores serviceIsRunning.
     */
    public void resyncIntent() {
        SyncService.setCancelCurrentSync(true);
        Intent syncIntent = new Intent(SyncMessages.ACTION_REQUEST_CLEAR.second);
        syncIntent.setComponent(new ComponentName(mContext, SyncService.class));
        mContext.startService(syncIntent);
    }

    /**
     * Each pair holds an integer id and an action name. The names serve both as Intent actions
     * sent to SyncService and as the broadcast actions it reports.
     */
    public static class SyncMessages {
        public static final Pair<Integer, String> ACTION_STARTED_SYNCING_INVENTORY = new com.elveto.playanywhere_backend_v3.util.Pair(1, "ACTION_STARTED_SYNCING_INVENTORY");
        public static final Pair<Integer, String> ACTION_FINISHED_SYNCING_INVENTORY = new com.elveto.playanywhere_backend_v3.util.Pair(2, "ACTION_FINISHED_SYNCING_INVENTORY");
        public static final Pair<Integer, String> ACTION_REQUEST_SYNCING = new com.elveto.playanywhere_backend_v3.util.Pair(3, "ACTION_REQUEST_SYNCING");
        public static final Pair<Integer, String> ACTION_REQUEST_CLEAR = new com.elveto.playanywhere_backend_v3.util.Pair(4, "ACTION_REQUEST_CLEAR");
        public static final Pair<Integer, String> ACTION_RECREATED_SESSION = new com.elveto.playanywhere_backend_v3.util.Pair(5, "ACTION_RECREATED_SESSION");
        public static final Pair<Integer, String> ACTION_INVENTORY_PAGE_UPDATE = new com.elveto.playanywhere_backend_v3.util.Pair(6, "ACTION_INVENTORY_PAGE_UPDATE");
        public static final Pair<Integer, String> ACTION_INVENTORY_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair(7, "ACTION_INVENTORY_ERROR");
    }

    /**
     * Lists all seven actions, including request and clear, which initialize does not register.
     * updateOrCreateFilter uses this list.
     */
    public static final Pair<?, ?>[] MESSAGES =
            new Pair[]{SyncMessages.ACTION_STARTED_SYNCING_INVENTORY,
                    SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY,
                    SyncMessages.ACTION_REQUEST_SYNCING,
                    SyncMessages.ACTION_REQUEST_CLEAR,
                    SyncMessages.ACTION_RECREATED_SESSION,
                    SyncMessages.ACTION_INVENTORY_PAGE_UPDATE,
                    SyncMessages.ACTION_INVENTORY_ERROR
            };

    /**
     * Adds all seven action strings to the given filter, or to a new filter when null is passed.
     */
    public IntentFilter updateOrCreateFilter(IntentFilter intentFilter) {
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
        }
        for (Pair<?, ?> msg : MESSAGES) {
            intentFilter.addAction((String) msg.second);
        }
        return intentFilter;
    }

    /**
     * Reflects the last started or finished broadcast received, not the service's real state. It
     * is false until the first started broadcast arrives.
     */
    public boolean isServiceRunning() {
        return serviceIsRunning;
    }

    /**
     * Invoke SyncService intent only when it is not running.
     *
     * @return true - invoked successfully
     * false - invocation failed
     */
    public boolean syncIntent() {
        Logger.log(TAG, "syncIntent: serviceIsRunning = " + serviceIsRunning);
        // serviceIsRunning turns true only when the started broadcast arrives, not when
        // startService is called. Calls made between startService and that broadcast therefore
        // also pass this check.
        if (serviceIsRunning) {
            return false;
        } else {
            Intent syncIntent = new Intent(SyncMessages.ACTION_REQUEST_SYNCING.second);
            syncIntent.setComponent(new ComponentName(mContext, SyncService.class));
            mContext.startService(syncIntent);
            return true;
        }
    }

    /**
     * sync intent will not be successful if it is currently running. That is why this message is used instead
     * to signal that sync should be reinvoked once the current sync instance is finished.
     */
    public void checkOrCallSyncIntent() {
        Logger.log(TAG, "checkOrCallSyncIntent: serviceIsRunning = " + serviceIsRunning);
        // While a run is active, any number of calls collapse into a single flag, which produces
        // exactly one follow-up run.
        if (serviceIsRunning) {
            syncIntentShouldBeRecalled = true;
        } else {
            // Clears a stale deferred request before starting directly, so the next finished
            // broadcast does not start a second run.
            syncIntentShouldBeRecalled = false;
            syncIntent();
        }
    }

    public final class SyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log(TAG, "SyncReceiver - " + intent.getAction() + "; serviceIsRunning=" + serviceIsRunning + "; syncIntentShouldBeRecalled=" + syncIntentShouldBeRecalled);
            // Each branch matches the intent's action against one SyncMessages name. Unmatched
            // actions are ignored.
            if (SyncMessages.ACTION_STARTED_SYNCING_INVENTORY.second.equals(intent.getAction())) {
                mInstance.sendMsg(SyncMessages.ACTION_STARTED_SYNCING_INVENTORY);
                // Set after forwarding, so listeners of the started message still read the
                // previous value from isServiceRunning.
                serviceIsRunning = true;
            } else if (SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second.equals(intent.getAction())) {
                mInstance.sendMsg(SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY);
                serviceIsRunning = false;
                // check if sync should be called again
                if (syncIntentShouldBeRecalled) {
                    // Cleared before calling syncIntent. serviceIsRunning is already false here,
                    // so syncIntent starts the service and returns true.
                    syncIntentShouldBeRecalled = false;
                    mInstance.syncIntent();
                }
            } else if (SyncMessages.ACTION_RECREATED_SESSION.second.equals(intent.getAction())) {
                // upon recreation of a new session, request syncing
                checkOrCallSyncIntent();
            } else if (SyncMessages.ACTION_INVENTORY_PAGE_UPDATE.second.equals(intent.getAction())) {
                SyncManager.this.sendMsg(SyncMessages.ACTION_INVENTORY_PAGE_UPDATE);
            } else if (SyncMessages.ACTION_INVENTORY_ERROR.second.equals(intent.getAction())) {
                SyncManager.this.sendMsg(SyncMessages.ACTION_INVENTORY_ERROR);
            }
        }
    }
}
