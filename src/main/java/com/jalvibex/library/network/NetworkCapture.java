package com.jalvibex.library.network;

import com.jalvibex.library.events.TraceEventSource;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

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

    @Override
    public void stop() {
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        return null;
    }
}
