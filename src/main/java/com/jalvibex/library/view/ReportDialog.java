package com.jalvibex.library.view;

import android.app.Activity;

import com.jalvibex.library.data.AdditionalDataCapture;

/**
 * Asks whether the app's additional data goes with the report.
 */
public class ReportDialog {
    private static ReportDialog instance;

    public static synchronized ReportDialog getInstance() {
        if (instance == null) {
            instance = new ReportDialog();
        }

        return instance;
    }

    public void show(Activity activity, AdditionalDataCapture additionalDataCapture, Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }
}
