/*
 * Video modes; every mode except None means a report has video.
 */
package com.jalvibex.library.data;

public enum InternalVideoMode {
    None,
    Fallback,
    Extended;

    public boolean hasVideo() {
        return this != None;
    }
}
