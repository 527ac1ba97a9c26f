/*
 * A value stamped with the time the object was made, filled through the chained withValue.
 */
package com.jalvibex.library.serverapi.data.event;

public class TraceEvent {
    public final long timestamp = System.currentTimeMillis();
    private Object value;

    public TraceEvent withValue(Object value) {
        this.value = value;
        return this;
    }

    public Object getValue() {
        return value;
    }
}
