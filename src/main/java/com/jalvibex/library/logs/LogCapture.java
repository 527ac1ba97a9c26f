package com.jalvibex.library.logs;

import com.jalvibex.library.events.TraceEventSource;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * While started, reads the app's logcat output into the session.
 */
public class LogCapture implements TraceEventSource {
    private static LogCapture instance;
    private volatile LogFilter filter;

    public static synchronized LogCapture getInstance() {
        if (instance == null) {
            instance = new LogCapture();
        }

        return instance;
    }

    public void setFilter(LogFilter filter) {
        this.filter = filter;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    public void flush() {
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        return null;
    }
}
