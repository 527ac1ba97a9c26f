/*
 * Keeps the start and last timestamps of the current session's video in memory. The first
 * timestamp set after construction or clear becomes the start. The density is passed straight
 * through to ResourceStore, so it survives launches.
 */
package com.jalvibex.library.screencapture;

import com.jalvibex.library.resourcestore.ResourceStore;

/**
 * The current session's video timeline; the screen density is kept across launches.
 */
public class VideoState {
    private final ResourceStore store;
    private long startTimestamp;
    private long lastVideoTimestamp;

    public VideoState(ResourceStore store) {
        this.store = store;
    }

    public Float getScreenDensity() {
        return store.getScreenDensity();
    }

    public void setScreenDensity(Float density) {
        store.setScreenDensity(density);
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getLastVideoTimestamp() {
        return lastVideoTimestamp;
    }

    public void setLastVideoTimestamp(long timestamp) {
        // 0 means no start yet. For example, setting 500 and then 900 gives start 500 and last
        // 900.
        if (startTimestamp == 0) {
            startTimestamp = timestamp;
        }

        lastVideoTimestamp = timestamp;
    }

    public void clear() {
        startTimestamp = 0;
        lastVideoTimestamp = 0;
    }
}
