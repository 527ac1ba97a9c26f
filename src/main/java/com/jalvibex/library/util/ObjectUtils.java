/*
 * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
 */
package com.jalvibex.library.util;

public class ObjectUtils {
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
