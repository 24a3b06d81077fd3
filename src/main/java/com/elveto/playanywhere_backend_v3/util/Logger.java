package com.elveto.playanywhere_backend_v3.util;

import android.util.Log;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;

/**
 * Log output of the backend and the app, written to the Android log. While the server has asked for
 * logging (server command 10009, until 10012) the lines are also kept for its SEND_LOG (10010).
 */
public class Logger {

    private static final StringBuilder sKept = new StringBuilder();

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
        keep(tag + ": " + msg);
    }

    public static void log(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
        keep(tag + ": " + msg + "\n" + Log.getStackTraceString(t));
    }

    private static void keep(String line) {
        if (Configuration.GLOBALCONTEXT != null && PersistentConfiguration.getInstance().getSCLoggingStatus()) {
            synchronized (sKept) {
                sKept.append(line).append('\n');
            }
        }
    }

    /**
     * The lines kept since the last call; they are handed out once.
     */
    public static String takeKept() {
        synchronized (sKept) {
            String kept = sKept.toString();
            sKept.setLength(0);
            return kept;
        }
    }
}
