/*
 * Fans one event out to a list of listeners in list order, skipping null entries; the list is kept
 * as given, not copied.
 */
package com.jalvibex.library.events;

import java.util.List;

public class CompositeEventListener implements EventListener {
    private final List<EventListener> listeners;

    public CompositeEventListener(List<EventListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onEvent(String type, Object value) {
        for (EventListener listener : listeners) {
            if (listener != null) {
                listener.onEvent(type, value);
            }
        }
    }
}
