/*
 * Detects a blocked main thread. A daemon watchdog thread posts a tick to the main looper and
 * sleeps for timeoutMs; when the tick still has not run, it builds an AnrException carrying the
 * main thread's stack and passes it to the core's CrashMonitor as unhandled. start and stop own
 * the single watchdog thread, and the watchdog field both holds it and tells the loop whether to
 * keep running. Only one report is made per blocked stretch, until the main thread runs a tick
 * again.
 */
package com.jalvibex.library.crashes;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import com.jalvibex.library.JalvibexCore;

/**
 * ANR watchdog on the main looper; an ANR goes through the crash monitor.
 */
public class CrashHandler implements Runnable {
    /** How long the main thread may stay blocked before it is an ANR. */
    static long timeoutMs = 5000;

    static class AnrException extends Exception {
        AnrException(Thread main) {
            super("Main thread blocked for " + timeoutMs + " ms");
            // Carries the main thread's stack at the moment of detection, not the watchdog's, so
            // the report shows where the main thread is stuck.
            setStackTrace(main.getStackTrace());
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ignoreDebugger;
    private volatile Thread watchdog;
    private volatile boolean ticked;

    public void setIgnoreDebugger(boolean ignoreDebugger) {
        this.ignoreDebugger = ignoreDebugger;
    }

    public synchronized void start() {
        if (watchdog == null) {
            watchdog = new Thread(this, "JalvibexAnrWatchdog");
            // A daemon thread does not keep the process alive on its own.
            watchdog.setDaemon(true);
            watchdog.start();
        }
    }

    public synchronized void stop() {
        if (watchdog != null) {
            watchdog.interrupt();
            // Clearing the field lets a later start build a new thread.
            watchdog = null;
        }
    }

    /**
     * Posts a tick to the main looper and reports once when it has not run after the timeout.
     */
    @Override
    public void run() {
        boolean reported = false;
        // Starting as true makes the first pass post a tick at once.
        ticked = true;
        try {
            // A stopped watchdog ends even when its interrupt was swallowed (an ANR report's own stop
            // interrupts this thread while it waits), so that a restart never runs two.
            while (watchdog == Thread.currentThread()) {
                if (ticked) {
                    ticked = false;
                    reported = false;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ticked = true;
                        }
                    });
                }

                Thread.sleep(timeoutMs);
                // With the 5000 ms timeout and the main thread blocked for 12 s: at 5 s the tick
                // has not run, so one report is made; at 10 s reported is still true, so nothing
                // more happens; the tick runs at about 12 s, and the next pass posts a new one and
                // clears reported. When ignoreDebugger is set, no report is made while a debugger
                // is attached.
                if (!ticked && !reported && !(ignoreDebugger && Debug.isDebuggerConnected())) {
                    reported = true;
                    Thread main = Looper.getMainLooper().getThread();
                    // handled is false, so the ANR reaches the listener as an unhandled failure.
                    JalvibexCore.getInstance().getCrashMonitor().handleException(main, new AnrException(main), false);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }
}
