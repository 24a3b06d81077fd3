package com.elveto.playanywhere_backend_v3.util;

import android.util.Log;

/**
 * Log output of the backend and the app, written to the Android log.
 */
public class Logger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
