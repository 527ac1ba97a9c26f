/*
 * Supplies trace events by key, read when a session's recording starts.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

public interface TraceProvider {
    HashMap<String, TraceEvent> getTraceEvents();
}
