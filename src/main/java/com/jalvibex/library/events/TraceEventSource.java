/*
 * Adds to start and stop a map from trace key to that key's current event.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * A part that runs while recording and tells its current state for the start of a session.
 */
public interface TraceEventSource extends LifecycleHook {
    HashMap<String, TraceEvent> getEventsState();
}
