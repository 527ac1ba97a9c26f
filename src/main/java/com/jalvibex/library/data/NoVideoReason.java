/*
 * Each reason carries a flag read through isStable(); only UnsupportedDevice and InstantApp set
 * it.
 */
package com.jalvibex.library.data;

/**
 * Why a report has no video. A stable reason comes from the device or the app and survives a restart.
 */
public enum NoVideoReason {
    Unknown(false),
    RecordingNotStarted(false),
    LowDiskMemory(false),
    UnsupportedDevice(true),
    InstantApp(true);

    /**
     * Fixed per constant where the constant is declared.
     */
    private final boolean stable;

    NoVideoReason(boolean stable) {
        this.stable = stable;
    }

    public boolean isStable() {
        return stable;
    }
}
