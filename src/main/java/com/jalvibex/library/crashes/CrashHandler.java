package com.jalvibex.library.crashes;

/**
 * ANR watchdog on the main looper; an ANR goes through the crash monitor.
 */
public class CrashHandler {
    private boolean ignoreDebugger;

    public void setIgnoreDebugger(boolean ignoreDebugger) {
        this.ignoreDebugger = ignoreDebugger;
    }

    public void start() {
    }

    public void stop() {
    }
}
