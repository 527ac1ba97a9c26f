/*
 * Forwards SDK log lines to android.util.Log at the matching level, always under one fixed tag,
 * with the caller's tag put before the message.
 */
package com.jalvibex.library.util;

import android.util.Log;

/**
 * The SDK's own log lines, all under the "Jalvibex" tag; verbose ones at verbose level.
 */
public class JalvibexLogger {
    private static final String TAG = "Jalvibex";

    /**
     * verbose true writes at verbose level, false at info level.
     */
    public static void log(String tag, String message, boolean verbose) {
        if (verbose) {
            Log.v(TAG, tag + ": " + message);
        } else {
            Log.i(TAG, tag + ": " + message);
        }
    }

    public static void debug(String tag, String message) {
        Log.d(TAG, tag + ": " + message);
    }

    public static void warn(String tag, String message) {
        Log.w(TAG, tag + ": " + message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(TAG, tag + ": " + message, throwable);
    }
}
