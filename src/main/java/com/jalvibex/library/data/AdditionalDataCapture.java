/*
 * Lets the app supply extra text that a report carries along.
 */
package com.jalvibex.library.data;

/**
 * The app's provider of additional data for a report.
 */
public interface AdditionalDataCapture {
    String getAdditionalData();
}
