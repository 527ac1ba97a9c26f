/*
 * String helpers: a null-or-empty check, and MessageFormat formatting in the default locale, where
 * "{0} items" with 1200 gives "1,200 items" in an English locale.
 */
package com.jalvibex.library.util;

import java.text.MessageFormat;
import java.util.Locale;

public class StringUtils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String formatWithDefaultLocale(String pattern, Object... args) {
        return new MessageFormat(pattern, Locale.getDefault()).format(args);
    }
}
