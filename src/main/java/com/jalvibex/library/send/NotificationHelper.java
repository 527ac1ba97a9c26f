package com.jalvibex.library.send;

import android.content.Context;

/**
 * The ongoing "report a bug" notification that opens the report screen.
 */
public class NotificationHelper {
    public void showNotification(Context context) {
    }

    public void hideNotification(Context context) {
    }
}
