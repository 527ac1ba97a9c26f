/*
 * Lets the app rewrite or drop each captured log line.
 */
package com.jalvibex.library.logs;

/**
 * The app's filter of captured log lines: returns the line to keep, changed or not, or null to drop it.
 */
public interface LogFilter {
    String filter(String line);
}
