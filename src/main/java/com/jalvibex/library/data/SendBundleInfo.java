/*
 * Serializable carrier of a report's fields, kept public and capitalised so callers set them
 * directly after construction. The constructors fill only the no-video reason, summary,
 * description, severity and labels. Type, email, crash, source, screenshot attributes and video
 * info start null until a caller sets them, as the native crash path does for Type and CrashInfo.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Everything a report carries besides the session's recorded data.
 */
public class SendBundleInfo implements Serializable {
    public String Summary;
    public String Description;
    public IssueSeverity Severity;
    public ArrayList<String> Labels;
    public IssueType Type;
    public String Email;
    public NoVideoReason NoVideoReason;
    public CrashInfo CrashInfo;
    public CreateIssueRequest.Source IssueSource;
    public ScreenshotAttrs ScreenshotAttrs;
    public CompositeVideoInfo VideoInfo;

    public SendBundleInfo(NoVideoReason noVideoReason, String summary, String description, IssueSeverity severity) {
        this(noVideoReason, summary, description, severity, null);
    }

    public SendBundleInfo(NoVideoReason noVideoReason, String summary, String description, IssueSeverity severity,
                          ArrayList<String> labels) {
        this.NoVideoReason = noVideoReason;
        this.Summary = summary;
        this.Description = description;
        this.Severity = severity;
        this.Labels = labels;
    }

    /**
     * Built from an extended report: its summary, severity and type are taken, while description
     * and labels stay null.
     */
    public SendBundleInfo(NoVideoReason noVideoReason, ExtendedReport report) {
        this(noVideoReason, report.getSummary(), null, report.getSeverity(), null);
        this.Type = report.getType();
    }
}
