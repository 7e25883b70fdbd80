// Stand-in for the EOCore library, which can't be had: its log, written to android.util.Log.
package com.ibm.eo.util;

import android.util.Log;

public final class LogInternal {
    private static final String TAG = "EOCore";

    private LogInternal() { }

    public static void log(String message) {
        log(message, Log.DEBUG);
    }

    public static void log(String message, int level) {
        Log.println(level, TAG, message);
    }

    public static void logException(String module, Exception e) {
        Log.e(module, String.valueOf(e.getMessage()), e);
    }
}
