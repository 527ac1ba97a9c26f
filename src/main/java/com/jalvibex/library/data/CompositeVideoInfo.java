/*
 * Serializable snapshot of a video state's screen density and its start and last timestamps, read
 * once at construction so later changes to the state do not reach it.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.screencapture.VideoState;

import java.io.Serializable;

/**
 * The video state sent with a report; empty when the report goes without video.
 */
public class CompositeVideoInfo implements Serializable {
    public Float screenDensity;
    public long startTimestamp;
    public long lastTimestamp;

    /**
     * The no-argument form is the empty case: density stays null and both timestamps stay zero.
     */
    public CompositeVideoInfo() {
    }

    public CompositeVideoInfo(VideoState state) {
        screenDensity = state.getScreenDensity();
        startTimestamp = state.getStartTimestamp();
        lastTimestamp = state.getLastVideoTimestamp();
    }
}
