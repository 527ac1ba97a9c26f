/*
 * Tells whether a report's screenshot was replaced, comparing object references rather than
 * pixels.
 */
package com.jalvibex.library.attachment;

public class AttachmentUtils {
    /**
     * The screenshot counts as modified when the app replaced the one the report was created with.
     */
    public static boolean isScreenshotModified(ExtendedReport report) {
        // A new Bitmap with the same content counts as modified, setting back the original object
        // does not, and two nulls are not modified.
        return report.getScreenshot() != report.getOriginalScreenshot();
    }
}
