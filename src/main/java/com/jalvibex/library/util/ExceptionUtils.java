/*
 * Tells whether a throwable or any throwable in its cause chain is an instance of a given class.
 */
package com.jalvibex.library.util;

import java.util.IdentityHashMap;

public class ExceptionUtils {
    /**
     * True when the throwable or any of its causes is of the given class.
     */
    public static boolean hasSpecificException(Throwable throwable, Class<? extends Throwable> type) {
        IdentityHashMap<Throwable, Boolean> seen = new IdentityHashMap<>();
        // The identity map stops at a throwable met before: for a chain a→b→a the loop checks a
        // and b, and ends when a comes back.
        for (Throwable t = throwable; t != null && seen.put(t, Boolean.TRUE) == null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }

        return false;
    }
}
