/*
 * Holds a report's type, severity, summary and screenshot after creation. The app may change
 * severity, summary and screenshot, while the type stays fixed.
 */
package com.jalvibex.library.attachment;

import android.graphics.Bitmap;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;

/**
 * A report created after stop(), which the app can change before it is uploaded.
 */
public class ExtendedReport {
    private final IssueType type;
    /**
     * Set once to the constructor's screenshot and never changed, so AttachmentUtils can tell
     * whether setScreenshot replaced it.
     */
    private final Bitmap originalScreenshot;
    private IssueSeverity severity;
    /**
     * Null until setSummary is called.
     */
    private String summary;
    private Bitmap screenshot;

    public ExtendedReport(IssueType type, IssueSeverity severity, Bitmap screenshot) {
        this.type = type;
        this.severity = severity;
        this.screenshot = screenshot;
        this.originalScreenshot = screenshot;
    }

    public IssueType getType() {
        return type;
    }

    public IssueSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(IssueSeverity severity) {
        this.severity = severity;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Bitmap getScreenshot() {
        return screenshot;
    }

    public void setScreenshot(Bitmap screenshot) {
        this.screenshot = screenshot;
    }

    /**
     * Package-private, so only this package's code, such as AttachmentUtils, reads the first
     * screenshot.
     */
    Bitmap getOriginalScreenshot() {
        return originalScreenshot;
    }
}
