/*
 * Runs a logcat child process from start() until stop(). A background thread reads its output,
 * passes each line through the optional filter and keeps it in a locked list. flush() moves the
 * kept lines into the event recorder as "logs" items, stamped with the flush time rather than the
 * log time. One shared instance is created lazily under the class lock.
 */
package com.jalvibex.library.logs;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.TraceEventSource;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * While started, reads the app's logcat output into the session.
 */
public class LogCapture implements TraceEventSource {
    private static LogCapture instance;
    private volatile LogFilter filter;
    private final ArrayList<String> lines = new ArrayList<>();
    /**
     * Non-null exactly while logcat runs; start() returns early when it is set, so only one
     * process is started at a time.
     */
    private Process process;

    public static synchronized LogCapture getInstance() {
        if (instance == null) {
            instance = new LogCapture();
        }

        return instance;
    }

    public void setFilter(LogFilter filter) {
        this.filter = filter;
    }

    /**
     * Runs the app's logcat and keeps each line the filter leaves until the next flush.
     */
    @Override
    public synchronized void start() {
        if (process != null) {
            return;
        }

        try {
            // Only the lines from now on: logcat prints its whole buffer first.
            String since = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // threadtime prints date, time, process, thread, level and tag on each line; stderr is
            // merged so error output reaches the same reader.
            final Process logcat = new ProcessBuilder("logcat", "-v", "threadtime", "-T", since).redirectErrorStream(true).start();
            process = logcat;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    read(logcat);
                }
            }, "JalvibexLogCapture").start();
        } catch (IOException e) {
            JalvibexLogger.error("LogCapture", "Failed to run logcat", e);
        }
    }

    @Override
    public synchronized void stop() {
        if (process != null) {
            // Killing the process ends its output, so the reader's readLine returns null or fails
            // and the reading thread finishes.
            process.destroy();
            process = null;
        }
    }

    /**
     * Hands the kept lines to the event recorder as "logs" items.
     */
    public void flush() {
        synchronized (lines) {
            for (String line : lines) {
                try {
                    // Lines handed over while the recorder is suspended are dropped by it, but
                    // they are still cleared here.
                    JalvibexCore.getInstance().getEventRecorder().record("logs",
                            new JSONObject().put("timestamp", System.currentTimeMillis()).put("message", line));
                } catch (JSONException e) {
                    JalvibexLogger.error("LogCapture", "Failed to record log line", e);
                }
            }

            lines.clear();
        }
    }

    private void read(Process logcat) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Read once per line, so a filter swapped in mid-stream applies from the next line
                // on.
                LogFilter lineFilter = filter;
                if (lineFilter != null) {
                    line = lineFilter.filter(line);
                }

                if (line != null) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            }
        } catch (IOException e) {
            // the process was stopped
        }
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        return null;
    }
}
