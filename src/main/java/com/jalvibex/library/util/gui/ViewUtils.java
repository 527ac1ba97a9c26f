/*
 * Tells whether an activity may still be used: it must exist and be neither finishing nor
 * destroyed.
 */
package com.jalvibex.library.util.gui;

import android.app.Activity;

public class ViewUtils {
    /**
     * An activity can host SDK screens while it is neither finishing nor destroyed.
     */
    public static boolean canBeUsed(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
