/*
 * Main-thread helpers. isMainThread compares the caller's looper with the main looper.
 * runOnMainThread either runs the task inline or posts it, and in the second case the task runs
 * later while the caller does not wait.
 */
package com.jalvibex.library.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs at once on the main thread; from another thread it is posted to the main looper.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
