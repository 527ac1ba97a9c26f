/*
 * Loads the native libraries at start-up and keeps whether each load worked in two volatile flags
 * that other threads can read. A failed load is logged and leaves its flag false instead of
 * throwing.
 */
package com.jalvibex.library.natives;

import android.content.Context;

import com.jalvibex.library.util.JalvibexLogger;

/**
 * Loads the SDK's native libraries: the video encoder and the NDK crash intercept.
 */
public class NativeLibLoader {
    public static volatile boolean mainLibraryLoaded;
    public static volatile boolean ndkLibraryLoaded;

    public static void load(Context context, boolean ndkCrashReport) {
        mainLibraryLoaded = loadLibrary("jalvibex");
        // The && short-circuits, so when ndkCrashReport is false the intercept library is never
        // loaded and its flag stays false.
        ndkLibraryLoaded = ndkCrashReport && loadLibrary("jalvibex-ndk-intercept");
    }

    private static boolean loadLibrary(String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            JalvibexLogger.warn("NativeLibLoader", "Can't load native library " + name + ": " + e.getMessage());
            return false;
        }
    }
}
