package com.jalvibex.library.natives;

/**
 * Sends a crash dump that the NDK intercept left behind.
 */
public class NativeCrashProcessor {
    public static boolean processPendingCrash(boolean enabled, String tag) {
        return false;
    }
}
