/*
 * Listens to activity callbacks and, only between start() and stop(), traces "activity_started",
 * "activity_resumed", "activity_paused" or "activity_stopped" with the activity's class name. It
 * remembers the last resumed class whether started or not, and reports it as the "activity" state.
 */
package com.jalvibex.library.events.tracker;

import android.app.Activity;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.ActivityEventListener;
import com.jalvibex.library.events.TraceEventSource;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * Traces activity changes for the video timeline while started.
 */
public class ActivityTracker implements TraceEventSource, ActivityEventListener {
    private volatile boolean started;
    /**
     * Volatile so a value written by a callback is visible to a state read on another thread.
     */
    private volatile String current;

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void stop() {
        started = false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        track(activity, "started");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Set before the started check in track(), so the state stays current even when nothing is
        // traced; it is never cleared on pause or destroy.
        current = activity.getClass().getName();
        track(activity, "resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        track(activity, "paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        track(activity, "stopped");
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        HashMap<String, TraceEvent> state = new HashMap<>();
        if (current != null) {
            state.put("activity", new TraceEvent().withValue(current));
        }

        return state;
    }

    private void track(Activity activity, String change) {
        if (started) {
            JalvibexCore.getInstance().getEventRecorder().trace("activity_" + change,
                    new TraceEvent().withValue(activity.getClass().getName()));
        }
    }
}
