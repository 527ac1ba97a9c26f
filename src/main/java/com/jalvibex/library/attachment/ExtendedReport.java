package com.jalvibex.library.attachment;

import android.graphics.Bitmap;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;

import java.util.ArrayList;

/**
 * A report created after stop(), which the app can change before it is uploaded.
 */
public class ExtendedReport {
    private final IssueType type;
    private final Bitmap originalScreenshot;
    private IssueSeverity severity;
    private String summary;
    private String description;
    private ArrayList<String> labels;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<String> getLabels() {
        return labels;
    }

    public void setLabels(ArrayList<String> labels) {
        this.labels = labels;
    }

    public Bitmap getScreenshot() {
        return screenshot;
    }

    public void setScreenshot(Bitmap screenshot) {
        this.screenshot = screenshot;
    }

    Bitmap getOriginalScreenshot() {
        return originalScreenshot;
    }
}
