/*
 * Receives one event as a type string and a value of any type.
 */
package com.jalvibex.library.events;

public interface EventListener {
    void onEvent(String type, Object value);
}
