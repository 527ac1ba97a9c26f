/*
 * Tells whether the app runs as an instant app; below API 26 the answer is always false, without
 * asking the package manager.
 */
package com.jalvibex.library.util;

import android.content.Context;
import android.os.Build;

public class InstantAppChecker {
    public static boolean isInstantApp(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().isInstantApp();
    }
}
