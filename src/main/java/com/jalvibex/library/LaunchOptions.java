/*
 * Builds the launch option map. Each set overload accepts one of the value types JalvibexOptions
 * reads and returns this for chaining, and toMap hands out the result.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.IssueSeverity;

import java.util.HashMap;

/**
 * Launch options with typed values, keyed by Jalvibex.Option names.
 */
public class LaunchOptions {
    private final HashMap<String, Object> options = new HashMap<>();

    public LaunchOptions set(String key, Boolean value) {
        // A repeated key keeps the last value. A null value is stored but reads as missing, so
        // JalvibexOptions uses its default.
        options.put(key, value);
        return this;
    }

    public LaunchOptions set(String key, Integer value) {
        options.put(key, value);
        return this;
    }

    public LaunchOptions set(String key, Long value) {
        options.put(key, value);
        return this;
    }

    public LaunchOptions set(String key, String value) {
        options.put(key, value);
        return this;
    }

    public LaunchOptions set(String key, IssueSeverity value) {
        options.put(key, value);
        return this;
    }

    public HashMap<String, Object> toMap() {
        // A copy, so later set calls do not change a map already passed on.
        return new HashMap<>(options);
    }
}
