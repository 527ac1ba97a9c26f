/*
 * A single-method callback the app implements to hand files over for a report.
 */
package com.jalvibex.library.attachment;

import java.io.File;
import java.util.List;

/**
 * The app's files to attach to a report.
 */
public interface ReportAttachmentsProvider {
    List<File> getAttachments();
}
