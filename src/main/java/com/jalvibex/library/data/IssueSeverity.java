/*
 * Issue severities, declared from Blocker down to Low.
 */
package com.jalvibex.library.data;

public enum IssueSeverity {
    Blocker,
    Critical,
    High,
    Medium,
    Low,
}
