/*
 * Installs itself as the process's default uncaught-exception handler and turns each failure into
 * a CrashInfo for the listener. handleException is also the entry point for reports that are not
 * uncaught exceptions, such as CrashHandler's ANR. After reporting, the previous handler still
 * runs.
 */
package com.jalvibex.library.crashes;

import com.jalvibex.library.data.CrashInfo;

/**
 * The default uncaught-exception handler: reports the crash, then hands on to the handler that was
 * there before.
 */
public class CrashMonitor implements Thread.UncaughtExceptionHandler {
    public interface CrashListener {
        void onCrash(CrashInfo crashInfo);
    }

    private Thread.UncaughtExceptionHandler previous;
    private volatile CrashListener crashListener;

    public void install() {
        // Skipping when already installed keeps previous from pointing at this monitor, which
        // would make uncaughtException call itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void setCrashListener(CrashListener listener) {
        this.crashListener = listener;
    }

    public void handleException(Thread thread, Throwable ex, boolean handled) {
        // The volatile field is read once, so a listener cleared by another thread between the
        // check and the call cannot cause a call on null. With no listener, nothing is reported.
        CrashListener listener = crashListener;
        if (listener != null) {
            listener.onCrash(new CrashInfo(thread, ex, handled));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            handleException(thread, ex, false);
        } finally {
            // In finally so that the previous handler runs even when the listener throws; with no
            // previous handler, nothing further happens here.
            if (previous != null) {
                previous.uncaughtException(thread, ex);
            }
        }
    }
}
