/*
 * Holds the library's process-wide state in static volatile fields: whether capture is on, the
 * current session id, the current logical page name and whether screen contents are captured. Call
 * enable first. It gives the Application to EOCore's environmental data service and starts a
 * session only when none exists, so calling it again keeps the current id. Other code reads these
 * fields from any thread, and volatile makes each write visible to every reader.
 */
package com.tl.uic;

import android.app.Application;

import com.ibm.eo.EOCore;

import java.util.UUID;

/**
 * The library's entry point: enables capture and keeps the current session and page.
 */
public final class Tealeaf {
    /**
     * False until enable runs; disable clears it and leaves the session id alone.
     */
    private static volatile boolean _enabled;
    private static volatile String _currentSessionId;
    private static volatile String _currentLogicalPageName;
    /**
     * Starts true, and only its setter changes it; the tests show that paused capture drops
     * gestures and refuses clicks.
     */
    private static volatile boolean _captureScreenContentsEnabled = true;

    private Tealeaf() { }

    /**
     * Hands the application to EOCore, enables the library and begins a session when there is none.
     */
    public static void enable(Application application) {
        EOCore.initEnvironmentalDataService(application);
        _enabled = true;
        // An id from an earlier enable survives disable and re-enable, so messages held while
        // disabled post under the same session.
        if (_currentSessionId == null) {
            startNewSession();
        }
    }

    /**
     * Flushed messages are then kept back, and DCIDs ignored, until the library is enabled again.
     */
    public static void disable() {
        _enabled = false;
    }

    public static boolean isEnabled() {
        return _enabled;
    }

    public static String getCurrentSessionId() {
        return _currentSessionId;
    }

    /**
     * Ends the current session id and begins a new one.
     */
    public static void startNewSession() {
        // Only the id is replaced; the queue and the page name carry over unless the caller clears
        // them, as CommonUtil does by calling TLFCache.terminate first.
        _currentSessionId = UUID.randomUUID().toString();
    }

    public static String getCurrentLogicalPageName() {
        return _currentLogicalPageName;
    }

    /**
     * The page the app shows now; the app sets it when it logs a screen view.
     */
    public static void setCurrentLogicalPageName(String logicalPageName) {
        _currentLogicalPageName = logicalPageName;
    }

    /**
     * True unless the app paused capture.
     */
    public static boolean isCaptureScreenContentsEnabled() {
        return _captureScreenContentsEnabled;
    }

    public static void setCaptureScreenContentsEnabled(boolean captureScreenContentsEnabled) {
        _captureScreenContentsEnabled = captureScreenContentsEnabled;
    }
}
