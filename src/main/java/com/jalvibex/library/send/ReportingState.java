/*
 * Holds one volatile flag, which SendBundleActivity sets when it is created and clears when it
 * closes; any thread can read it without locking.
 */
package com.jalvibex.library.send;

/**
 * Whether a report screen is in progress.
 */
public class ReportingState {
    private volatile boolean reportInProgress;

    public boolean isReportInProgress() {
        return reportInProgress;
    }

    public void setReportInProgress(boolean reportInProgress) {
        this.reportInProgress = reportInProgress;
    }
}
