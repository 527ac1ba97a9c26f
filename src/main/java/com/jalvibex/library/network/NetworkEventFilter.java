/*
 * Called by NetworkCapture.record only while capture is started and network monitoring is on.
 */
package com.jalvibex.library.network;

/**
 * The app's filter of network events: returns the event to record, changed or not, or null to drop it.
 */
public interface NetworkEventFilter {
    NetworkEvent filter(NetworkEvent event);
}
