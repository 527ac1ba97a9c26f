/*
 * A process-wide singleton that, once started, turns each NetworkEvent passed to record into a
 * JSON object and hands it to the core's event recorder under the kind "network". An optional app
 * filter may rewrite or drop an event first. Recording also needs network monitoring enabled in
 * the core options. stop does nothing, so once started the capture stays started for the life of
 * the process.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.TraceEventSource;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Records the app's HTTP and WebSocket events into the session.
 */
public class NetworkCapture implements TraceEventSource {
    private static NetworkCapture instance;
    private volatile boolean started;
    private volatile NetworkEventFilter filter;

    public static synchronized NetworkCapture getInstance() {
        if (instance == null) {
            instance = new NetworkCapture();
        }

        return instance;
    }

    public void setFilter(NetworkEventFilter filter) {
        this.filter = filter;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() {
        started = true;
    }

    /**
     * Records the event, as the filter leaves it, when network monitoring is on.
     */
    public void record(NetworkEvent event) {
        JalvibexCore core = JalvibexCore.getInstance();
        // Copied into a local so that a concurrent setFilter can't swap the filter between the
        // null check and the call.
        NetworkEventFilter eventFilter = filter;
        if (!started || !core.getOptions().isMonitorNetworkEnabled()
                || (eventFilter != null && (event = eventFilter.filter(event)) == null)) {
            return;
        }

        try {
            // putOpt skips null values, so a missing method, headers or bodies leave no key at
            // all. The timestamp is the time of recording, not the time of the exchange.
            JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("type", event.type)
                    .put("url", event.url).putOpt("method", event.method).put("status", event.status)
                    .putOpt("request_headers", event.requestHeaders == null ? null : new JSONObject(event.requestHeaders))
                    .putOpt("response_headers", event.responseHeaders == null ? null : new JSONObject(event.responseHeaders))
                    .putOpt("request_body", event.requestBody).putOpt("response_body", event.responseBody);
            core.getEventRecorder().record("network", json);
        } catch (JSONException e) {
            JalvibexLogger.error("NetworkCapture", "Failed to record network event", e);
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        return null;
    }
}
