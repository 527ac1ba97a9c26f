/*
 * Tells whether the code runs in the app's main process, the one named after the package.
 */
package com.jalvibex.library.util;

import android.app.Application;
import android.os.Build;

public class ProcessUtils {
    /**
     * The main process is the one named after the package.
     */
    public static boolean isMainProcess(Application application) {
        // Below API 28 no process name is read here, so every process counts as the main one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return true;
        }

        String name = Application.getProcessName();
        // A null process name also counts as the main process.
        return name == null || name.equals(application.getPackageName());
    }
}
