/*
 * Runs inventory syncing and clearing on an IntentService worker thread, chosen by the incoming
 * action. A sync pulls inventory pages from the "InventoryLight.py" JSON-RPC service and applies
 * each to the database. It stores the returned consumer and household revisions and repeats until
 * both match the server and the last page is reached, or until the shared static cancel flag is
 * raised. A clear resets both stored revisions, wipes the database, lowers the flag and calls
 * SyncManager.syncIntent. Progress goes out as local broadcasts: started, one per applied page,
 * error, and finished.
 */
package com.elveto.playanywhere_backend_v3.logic.sync;

import android.app.IntentService;
import android.content.Intent;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.DatabaseManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_backend_v3.managers.comm.InventoryLightManager;

import java.util.Map;

public class SyncService extends IntentService {
    /**
     * Static and shared across threads, and changed through the synchronized accessors. While it
     * is true, sync requests are dropped and a running sync stops after its current page.
     */
    public static volatile boolean cancelCurrentSync = false;
    public static synchronized boolean isCancelCurrentSync() {
        return cancelCurrentSync;
    }
    public static synchronized void setCancelCurrentSync(boolean sync) {
        SyncService.cancelCurrentSync = sync;
    }
	private static final String TAG = "SyncService";
	private static final int FIRST_REVISION = 0;
    private PersistentConfiguration mConfiguration;
    private LocalBroadcastManager mLocalBroadcastManager;
    private DatabaseManager mDatabaseManager;
	
	public SyncService() {
		super(TAG);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Lowers this worker thread's scheduling priority so that long network and database work
		// competes less with foreground threads.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        if(SyncManager.SyncMessages.ACTION_REQUEST_SYNCING.second.equals(intent.getAction())) {
            // A sync request that arrives while the cancel flag is set is ignored, and no
            // broadcasts are sent for it.
            if(!isCancelCurrentSync()) {
                syncInventoryData();
            }
        } else if(SyncManager.SyncMessages.ACTION_REQUEST_CLEAR.second.equals(intent.getAction())) {
            clearInventoryData();
        }

	}

    @Override
    public void onCreate() {
        mConfiguration = PersistentConfiguration.getInstance();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mDatabaseManager = DatabaseManager.getInstance();
        super.onCreate();
    }

	private void clearInventoryData() {
		// Both revisions go back to zero before the database is wiped. The flag is then cleared
		// before the next sync is requested, because a request handled while the flag is still set
		// is skipped in onHandleIntent.
		mConfiguration.setConsumerClientRevision(FIRST_REVISION);
		mConfiguration.setHouseholdClientRevision(FIRST_REVISION);
		DatabaseManager.getInstance().clearDatabase();
        setCancelCurrentSync(false);
		SyncManager.getInstance().syncIntent();
	}
	
	private void syncInventoryData() {
        Log.i(TAG, "Start syncing inventory...");
        Intent startSyncing = new Intent(SyncManager.SyncMessages.ACTION_STARTED_SYNCING_INVENTORY.second);
        mLocalBroadcastManager.sendBroadcast(startSyncing);
        boolean hasDifferences;
        do {
			// A fresh manager is built for each page, and the revisions read below come from the
			// manager that made this page's call.
			InventoryLightManager mInventoryLightManager = new InventoryLightManager();
            //read inventory
	        @SuppressWarnings("unchecked")
	        Map result = mInventoryLightManager.webServiceCallExecution("InventoryLight.py", "Read", "jsonrpc");
			int currentClientRevision = mInventoryLightManager.getConsumerRevision();
            int currentClientHouseholdRevision = mInventoryLightManager.getHouseholdRevision();
	        long code = 0;
            // A null result leaves code at 0, which takes the error branch below.
            if (result != null) {
	            code = (Long) result.get("code");
            }
	        //if we got a result back, process the data
	        if ( code == 200L ) {
		        //if update failed, stop syncing
		        if ( !mDatabaseManager.updateInventory(result) ) {
			        // If the database update fails, the loop stops with no error broadcast and the
			        // stored revisions unchanged; the finished broadcast is still sent.
			        Log.i(TAG, "Error Updating to revision - " + currentClientRevision);
			        break;
		        } else {
			        //Update the revisions
			        mConfiguration.setConsumerClientRevision(currentClientRevision);
			        mConfiguration.setHouseholdClientRevision(currentClientHouseholdRevision);
                    int currentServerRevision = mInventoryLightManager.getConsumerServerRevision();
                    // Another page is fetched if either revision differs from the server's or the
                    // page was not the last one. For example, with client 5 and server 7 the loop
                    // runs again; with both revisions equal on the last page it stops.
                    hasDifferences = currentClientRevision != currentServerRevision;
                    hasDifferences |= currentClientHouseholdRevision != mInventoryLightManager.getHouseholdeServerRevision();
                    hasDifferences |= !mInventoryLightManager.isLastPage();
                    Intent inventoryPartComplete = new Intent(SyncManager.SyncMessages.ACTION_INVENTORY_PAGE_UPDATE.second);
                    mLocalBroadcastManager.sendBroadcast(inventoryPartComplete);
		        }
	        } else {
                Intent inventoryCallError = new Intent(SyncManager.SyncMessages.ACTION_INVENTORY_ERROR.second);
                mLocalBroadcastManager.sendBroadcast(inventoryCallError);
                break;
            }
        } while(hasDifferences && !isCancelCurrentSync());
        Log.i(TAG, "Done syncing inventory...");

        // Sent on every exit from the loop, including the error and failed-update breaks, so
        // listeners can always end their progress state.
        Intent finishedSyncing = new Intent(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second);
        mLocalBroadcastManager.sendBroadcast(finishedSyncing);
	}
}
