/*
 * Receives server push commands as intents carrying an integer code. Each known code maps to one
 * call on the manager for that job: sync, the logging flag, uploading the client log, cache,
 * theme, inbox or credits. IntentService runs onHandleIntent on its single worker thread, so
 * commands are handled one at a time in arrival order, and the service stops itself once the queue
 * is empty. Unknown codes are only logged.
 */
package com.elveto.playanywhere_backend_v3.logic.servercommand;

import android.app.IntentService;
import android.content.Intent;

import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;
import com.elveto.playanywhere_backend_v3.managers.InboxManager;
import com.elveto.playanywhere_backend_v3.managers.ServerCommandManager;
import com.elveto.playanywhere_backend_v3.managers.ServerCommandManager.ServiceCommandType;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_backend_v3.managers.comm.ClientLogManager;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.util.Map;

/**
 * Carries out one server command per start (ServerCommandManager.KEY_SERVER_COMMAND_CODE) through
 * the manager that does that job, one command after the other on a worker thread.
 */
public class ServerCommandsService extends IntentService {
    private static final String TAG = "ServerCommandsService";

    public ServerCommandsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no code, so there is nothing to do.
        if (intent == null) {
            return;
        }
        // Reads -1 when the intent carries no code.
        int code = intent.getIntExtra(ServerCommandManager.KEY_SERVER_COMMAND_CODE, -1);
        Logger.log(TAG, "server command " + code);
        switch (code) {
            case ServiceCommandType.INVENTORY_UPDATE:
                SyncManager.getInstance().checkOrCallSyncIntent();
                break;
            case ServiceCommandType.INVENTORY_RESYNC:
                SyncManager.getInstance().resyncIntent();
                break;
            case ServiceCommandType.ACTIVATE_LOGGING:
                PersistentConfiguration.getInstance().setSCLoggingStatus(true);
                break;
            case ServiceCommandType.DECTIVATE_LOGGING:
                PersistentConfiguration.getInstance().setSCLoggingStatus(false);
                break;
            case ServiceCommandType.SEND_LOG:
                // The upload result is obtained on this worker thread, so later commands wait
                // until it returns. The result map is only logged, with no retry on failure.
                Map<Object, Object> result = new ClientLogManager().webServiceCallExecution(ClientLogManager.TYPE, ClientLogManager.METHOD, CommunicationManager.JSONRPC);
                Logger.log(TAG, "ClientLog result: " + result);
                break;
            case ServiceCommandType.REQUEST_REVOCATION_LIST:
                CacheManager.getInstance().cacheRevocation();
                break;
            case ServiceCommandType.CLEAR_CACHE:
                CacheManager.getInstance().clearCache();
                break;
            case ServiceCommandType.THEME_APP:
                AppThemeManager.getInstance().loadAppThemeAsync();
                break;
            case ServiceCommandType.REFRESH_INBOX:
                InboxManager.getInstance().onServerCommandInboxReadReceived();
                break;
            case ServiceCommandType.INBOX_BADGE_TAB_CLEAR:
                InboxManager.getInstance().onServerCommandBadgeTabClearReceived();
                break;
            case ServiceCommandType.REFRESH_CREDITS_SUMMARY:
                AddContentManager.getInstance().readSummary();
                break;
            // Any code without a case, including -1 from an intent that had no code, only produces
            // this log line.
            default:
                // RESCAN and REFRESH_CAMPAGINS have no manager that does them.
                Logger.log(TAG, "server command not supported: " + code);
                break;
        }
    }
}
