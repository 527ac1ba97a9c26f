/*
 * Posts and removes a single ongoing notification under a fixed id, so showing it again replaces
 * it and hide removes it. Tapping it starts SendBundleActivity with no bundle and a
 * NotificationBar source.
 */
package com.jalvibex.library.send;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalvibex.library.R;
import com.jalvibex.library.data.ReportType;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;

/**
 * The ongoing "report a bug" notification that opens the report screen.
 */
public class NotificationHelper {
    private static final int ID = 0x4a4c5642;
    private static final String CHANNEL = "jalvibex_report";

    public void showNotification(Context context) {
        Intent intent = SendBundleActivity.getIntent(context, null, new CreateIssueRequest.Source(ReportType.NotificationBar.toString()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(context.getString(R.string.jalvibex_report_bug))
                .setContentText(context.getString(R.string.jalvibex_report_bug_text))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Notification channels exist from Android 8. It is created on every show, and creating a
        // channel that already exists keeps it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager(context).createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.jalvibex_report_bug), NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(CHANNEL);
        }

        manager(context).notify(ID, builder.build());
    }

    public void hideNotification(Context context) {
        // Uses the same ID as showNotification, so only this notification is removed.
        manager(context).cancel(ID);
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
