/*
 * Tells whether an activity can't be captured because the activity, its window or its decor view
 * is missing. peekDecorView only reads, so the check never creates the decor view.
 */
package com.jalvibex.library.util.gui;

import android.app.Activity;

public class ActivityStateUtils {
    /**
     * Capture needs the activity's window and its decor view.
     */
    public static boolean isUnsupported(Activity activity) {
        return activity == null || activity.getWindow() == null || activity.getWindow().peekDecorView() == null;
    }
}
