/*
 * Buffers each item as a kind string plus a JSON object in two parallel lists, under the lock of
 * the items list. flush() appends them in order to the storage's current session index and then
 * empties both lists. Every item gets a "timestamp" when it is built. addEvent, log and trace also
 * pass a short type and value to the listener. Markers and direct record calls notify no one.
 */
package com.jalvibex.library.events.recorder;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.EventListener;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.TraceProvider;
import com.jalvibex.library.resourcestore.SessionStorage;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Keeps what the current session records (events, logs, traces, network events, video markers)
 * until flush() writes it to the session's storage. Nothing is kept while the SDK is paused, but
 * the event listener hears every event.
 */
public class EventRecorder {
    public enum AppStateChange {
        Foreground,
        Background;

        /**
         * Matches an enum name ignoring case, so "background" gives Background; any other text,
         * null included, throws IllegalArgumentException.
         */
        public static AppStateChange parse(String value) {
            for (AppStateChange change : values()) {
                if (change.name().equalsIgnoreCase(value)) {
                    return change;
                }
            }

            throw new IllegalArgumentException("Unknown app state: " + value);
        }
    }

    /**
     * Parallel to items: index i of each list describes the same item, and record and flush keep
     * this by changing both lists under one lock.
     */
    private final ArrayList<String> kinds = new ArrayList<>();
    private final ArrayList<JSONObject> items = new ArrayList<>();
    private EventListener eventListener;
    private TraceProvider traceProvider;
    private boolean snapshotTaken;

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setTraceProvider(TraceProvider traceProvider) {
        this.traceProvider = traceProvider;
    }

    public void addEvent(GeneralEvent event) {
        try {
            // A JSON failure drops the item, but the listener is still told the event's name.
            record("events", event.toJson());
        } catch (JSONException e) {
            JalvibexLogger.error("EventRecorder", "Failed to record event", e);
        }

        notifyListener("event", event.getName());
    }

    public void log(String message) {
        log(message, JalvibexLogLevel.Info);
    }

    public void log(String message, JalvibexLogLevel level) {
        // A null level stores no "level" field, because putOpt skips null values; log(message)
        // uses Info.
        record("logs", item("message", message, "level", level == null ? null : level.name()));
        notifyListener("log", message);
    }

    public void trace(String key, TraceEvent event) {
        // The listener gets the trace key itself as the type, such as "battery", together with the
        // raw value.
        record("traces", traceItem(key, event));
        notifyListener(key, event.getValue());
    }

    public void addVideoMarker(String caption, long timestamp, boolean start) {
        // item() writes its build time first, so the "timestamp" pair here replaces it with the
        // marker's own time.
        record("markers", item("caption", caption, "start", start, "timestamp", timestamp));
    }

    /**
     * Records an item of the given kind, for parts that build their own JSON (logs, network).
     */
    public void record(String kind, JSONObject item) {
        // Checked on every call, so items are dropped while suspended rather than queued.
        if (JalvibexCore.getInstance().isSuspended()) {
            return;
        }

        synchronized (items) {
            kinds.add(kind);
            items.add(item);
        }
    }

    /**
     * Starting a session's record writes the current state of every trace source first, once
     * until the record is flushed.
     */
    public void setRecording(boolean recording) {
        // Passing false does nothing. Without a trace provider no snapshot is written and the flag
        // stays unset, so a later call may still take one.
        if (recording && !snapshotTaken && traceProvider != null) {
            snapshotTaken = true;
            for (Map.Entry<String, TraceEvent> entry : traceProvider.getTraceEvents().entrySet()) {
                record("traces", traceItem(entry.getKey(), entry.getValue()));
            }
        }
    }

    /**
     * Writes what was recorded to the current session's storage.
     */
    public void flush() {
        SessionStorage storage = JalvibexCore.getInstance().getSessionStorage();
        // Without storage the items stay buffered for a later flush.
        if (storage == null) {
            return;
        }

        synchronized (items) {
            // Everything buffered goes to the session that is current at flush time.
            int session = storage.getCurrentSessionIndex();
            for (int i = 0; i < items.size(); i++) {
                storage.append(session, kinds.get(i), items.get(i));
            }

            kinds.clear();
            items.clear();
            snapshotTaken = false;
        }
    }

    private void notifyListener(String type, Object value) {
        EventListener listener = eventListener;
        if (listener != null) {
            listener.onEvent(type, value);
        }
    }

    private static JSONObject traceItem(String key, TraceEvent event) {
        // The timestamp pair replaces item()'s build time with the event's own; wrap turns the
        // value into a JSON-compatible form, or null if it cannot.
        return item("key", key, "value", JSONObject.wrap(event.getValue()), "timestamp", event.timestamp);
    }

    /**
     * Takes alternating name and value arguments: names must be strings and the count even, or the
     * cast or the index fails. Null values are left out.
     */
    private static JSONObject item(Object... pairs) {
        JSONObject item = new JSONObject();
        try {
            item.put("timestamp", System.currentTimeMillis());
            for (int i = 0; i < pairs.length; i += 2) {
                item.putOpt((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            JalvibexLogger.error("EventRecorder", "Failed to record item", e);
        }

        return item;
    }
}
