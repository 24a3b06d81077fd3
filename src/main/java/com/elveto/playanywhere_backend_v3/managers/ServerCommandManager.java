/*
 * Turns numeric server command codes into starts of ServerCommandsService, each start carrying one
 * code as an int extra under KEY_SERVER_COMMAND_CODE. One overload reads the codes from the
 * server_commands list of a parsed JSON map, and the other sends a single code directly.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elveto.playanywhere_backend_v3.logic.servercommand.ServerCommandsService;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerCommandManager {

    public static final String KEY_SERVER_COMMAND_CODE = "key_server_command_code";
    public static final String PROPERTY_SERVER_COMMANDS = "server_commands";
    public static final String PROPERTY_CODE = "code";

    /**
     * Each entry with a non-empty code string starts the service once, so three entries start it
     * three times, duplicates included. Entries without a code are skipped, and a missing or empty
     * list does nothing. Integer.parseInt throws NumberFormatException on a non-numeric code,
     * which ends the loop before the later entries.
     */
    public static void sendCommands(Context context, HashMap<Object, Object> json) {
        ArrayList<HashMap> commands_collection = (ArrayList<HashMap>) json.get(PROPERTY_SERVER_COMMANDS);
        if (commands_collection == null || commands_collection.isEmpty()) {
            return;
        }
        for (HashMap<String, String> server_commands : commands_collection) {
            String code = server_commands.get(PROPERTY_CODE);
            if (code != null && code.length() > 0) {
                int commandCode = Integer.parseInt(code);
                Log.i("SERVER COMMAND MANAGER", code + " ");
                Intent intent = new Intent(context.getApplicationContext(), ServerCommandsService.class);
                intent.putExtra(KEY_SERVER_COMMAND_CODE, commandCode);
                context.startService(intent);
            }
        }
    }

    public static void sendCommands(Context context, int code) {
        Log.i("SERVER COMMAND MANAGER", code + " ");
        Intent intent = new Intent(context.getApplicationContext(), ServerCommandsService.class);
        intent.putExtra(KEY_SERVER_COMMAND_CODE, code);
        context.startService(intent);
    }

    /**
     * Known values for the code passed to sendCommands(Context, int).
     */
    public interface ServiceCommandType {
        int INVENTORY_UPDATE = 10004;
        int RESCAN = 10007;
        int INVENTORY_RESYNC = 10008;
        int ACTIVATE_LOGGING = 10009;
        int SEND_LOG = 10010;
        int REQUEST_REVOCATION_LIST = 10011;
        int DECTIVATE_LOGGING = 10012;
        int REFRESH_CAMPAGINS = 10015;
        int THEME_APP = 10018;
        int REFRESH_INBOX = 10019;
        int INBOX_BADGE_TAB_CLEAR = 10020;
        int REFRESH_CREDITS_SUMMARY = 10021;
        int CLEAR_CACHE = 10017;
    }

}
