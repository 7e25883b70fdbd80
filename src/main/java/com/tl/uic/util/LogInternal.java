/*
 * Sends an error through EOCore's own logger in two calls: first the message at Android's ERROR
 * level, then the exception tagged with the lifecycle object's name.
 */
package com.tl.uic.util;

import android.util.Log;

import com.tl.uic.TealeafEOLifecycleObject;

public final class LogInternal {
    private LogInternal() { }

    /**
     * Logs the message and the exception through EOCore's log.
     */
    public static void logException(Exception e, String message) {
        com.ibm.eo.util.LogInternal.log(message, Log.ERROR);
        com.ibm.eo.util.LogInternal.logException(TealeafEOLifecycleObject.getInstance().name(), e);
    }
}
