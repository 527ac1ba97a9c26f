/*
 * onRecordingStarted only logs the scaled flag through JalvibexLogger. getEventsState always
 * returns null, so any caller that merges its result must handle null.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.JalvibexLogger;

import java.util.HashMap;

/**
 * Bridge to the Unity engine, which is not part of this SDK: it hears that recording started and
 * adds no trace state of its own.
 */
public class JalvibexUnityAdapter {
    public static void onRecordingStarted(boolean scaled) {
        JalvibexLogger.log("Unity", "Recording started, scaled: " + scaled, true);
    }

    public static HashMap<String, TraceEvent> getEventsState() {
        return null;
    }
}
