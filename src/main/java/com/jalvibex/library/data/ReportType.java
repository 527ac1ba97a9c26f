/*
 * Four ways a report starts: shake, notification, code or upload.
 */
package com.jalvibex.library.data;

/**
 * What started a report.
 */
public enum ReportType {
    ShakeDevice,
    NotificationBar,
    DialogFromCode,
    Upload,
}
