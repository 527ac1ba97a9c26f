/*
 * Shows a yes/no dialog about adding the app's additional data and keeps the answer for the next
 * report. show clears any earlier answer; on yes it asks AdditionalDataCapture for the data, and
 * either button runs the callback. SendManager.send reads the data once with takeAdditionalData,
 * which clears it.
 */
package com.jalvibex.library.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalvibex.library.R;
import com.jalvibex.library.data.AdditionalDataCapture;

/**
 * Asks whether the app's additional data goes with the report.
 */
public class ReportDialog {
    private static ReportDialog instance;
    /**
     * Written by the dialog's click handler and read by takeAdditionalData, which may run on
     * another thread, hence volatile.
     */
    private volatile String additionalData;

    public static synchronized ReportDialog getInstance() {
        if (instance == null) {
            instance = new ReportDialog();
        }

        return instance;
    }

    public void show(Activity activity, final AdditionalDataCapture additionalDataCapture, final Runnable callback) {
        // Clears the answer first, so data from an earlier dialog never reaches a report made
        // after this one.
        additionalData = null;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "No", or a missing capture, leaves the data null.
                if (which == DialogInterface.BUTTON_POSITIVE && additionalDataCapture != null) {
                    additionalData = additionalDataCapture.getAdditionalData();
                }

                // The callback runs for both buttons, so the caller goes on whatever the answer.
                if (callback != null) {
                    callback.run();
                }
            }
        };
        // Not cancelable, so the dialog only closes through a button, and the callback runs every
        // time it closes.
        new AlertDialog.Builder(activity).setMessage(R.string.jalvibex_add_additional_data).setCancelable(false)
                .setPositiveButton(R.string.jalvibex_yes, listener).setNegativeButton(R.string.jalvibex_no, listener).show();
    }

    /**
     * The data the user agreed to add to the next report; handed out once.
     */
    public String takeAdditionalData() {
        // Hands out the data once and clears it, so a second report gets null.
        String data = additionalData;
        additionalData = null;
        return data;
    }
}
