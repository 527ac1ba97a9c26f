/*
 * One process-wide notifier that holds at most one listener; setListener replaces the previous
 * one. dispatch reads the listener once into a local and does nothing when none is set.
 */
package com.jalvibex.library.lifecycle;

public class LifecycleEventNotifier {
    private static final LifecycleEventNotifier instance = new LifecycleEventNotifier();
    private volatile LifecycleEventListener listener;

    public static LifecycleEventNotifier getInstance() {
        return instance;
    }

    public void setListener(LifecycleEventListener listener) {
        this.listener = listener;
    }

    public void dispatch(LifecycleEventTypes event) {
        LifecycleEventListener l = listener;
        if (l != null) {
            l.onEvent(event);
        }
    }
}
