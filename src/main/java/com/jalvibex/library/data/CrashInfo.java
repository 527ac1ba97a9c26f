/*
 * Serializable record of one crash: the exception's class name, message and stack trace, the
 * thread's name, and whether it was handled, plus an id and a creation time that callers may set
 * afterwards.
 */
package com.jalvibex.library.data;

import android.util.Log;

import java.io.Serializable;

public class CrashInfo implements Serializable {
    public static class ExceptionInfo implements Serializable {
        public String name;
        public String reason;
        public String stackTrace;

        public ExceptionInfo(String name, String reason, String stackTrace) {
            this.name = name;
            this.reason = reason;
            this.stackTrace = stackTrace;
        }
    }

    public final ExceptionInfo exception;
    public final String threadName;
    public final boolean handled;
    public boolean processAsHandled;
    public String uuid;
    /**
     * Set when the object is built, in milliseconds since the epoch; callers may overwrite it.
     */
    public long timestamp = System.currentTimeMillis();

    public CrashInfo(Thread thread, Throwable throwable, boolean handled) {
        this(thread, new ExceptionInfo(throwable.getClass().getName(), throwable.getMessage(),
                Log.getStackTraceString(throwable)), handled);
    }

    public CrashInfo(Thread thread, ExceptionInfo exception, boolean handled) {
        // A null thread, as native crash dumps pass, leaves the name null instead of failing.
        this.threadName = thread == null ? null : thread.getName();
        this.exception = exception;
        this.handled = handled;
    }
}
