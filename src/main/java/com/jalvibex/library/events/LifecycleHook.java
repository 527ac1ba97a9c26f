/*
 * A part that is switched on by start() and off by stop().
 */
package com.jalvibex.library.events;

public interface LifecycleHook {
    void start();

    void stop();
}
