/*
 * Keeps a screenshot's width, height and modified flag, copied from the Bitmap at construction, so
 * the serializable object holds no bitmap.
 */
package com.jalvibex.library.serverapi.data;

import android.graphics.Bitmap;

import java.io.Serializable;

public class ScreenshotAttrs implements Serializable {
    public final int width;
    public final int height;
    public final boolean modified;

    public ScreenshotAttrs(Bitmap screenshot, boolean modified) {
        this.width = screenshot.getWidth();
        this.height = screenshot.getHeight();
        this.modified = modified;
    }
}
