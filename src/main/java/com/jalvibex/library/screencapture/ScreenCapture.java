/*
 * A singleton that reports the start of capture to its listener. start calls
 * onRecordingStarted(false) at once when the mode has no video, and otherwise calls nothing; stop
 * is empty. takeScreenshot draws the activity's decor view into an ARGB bitmap and then hides what
 * must not show. An activity registered as secure gives an all-black bitmap, and for any other
 * activity each area from the core's SecureViewManager is painted black over the drawing.
 */
package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.events.ActivityEventListener;

/**
 * Screen capture. The SDK's video encoder is native and absent here, so without video it reports
 * recording started at once; screenshots are drawn from the activity's views.
 */
public class ScreenCapture {
    public interface ScreenCaptureListener {
        void onRecordingStarted(boolean scaled);
    }

    private static ScreenCapture instance;
    private ScreenCaptureListener listener;
    private boolean freshStart;
    private final ActivityEventListener activityCallbacks = new ActivityEventListener() {
    };

    public static synchronized ScreenCapture getInstance() {
        if (instance == null) {
            instance = new ScreenCapture();
        }

        return instance;
    }

    public void setListener(ScreenCaptureListener listener) {
        this.listener = listener;
    }

    public void setFreshStart(boolean freshStart) {
        this.freshStart = freshStart;
    }

    public ActivityEventListener getActivityCallbacks() {
        return activityCallbacks;
    }

    public void start(Activity activity, VideoState videoState, InternalVideoMode mode) {
        // The listener must be set before start is called, or this notice is lost.
        if (!mode.hasVideo() && listener != null) {
            listener.onRecordingStarted(false);
        }
    }

    public void stop(boolean notify) {
    }

    /**
     * The activity drawn into a bitmap, or null when it can't be drawn.
     */
    public Bitmap takeScreenshot(Activity activity) {
        View root = activity == null ? null : activity.getWindow().getDecorView();
        // A width or height of 0 means the view has no layout yet, and Bitmap.createBitmap throws
        // on a zero size.
        if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        JalvibexCore core = JalvibexCore.getInstance();
        // Checked by class name. The view is never drawn, so none of the activity's content
        // reaches the bitmap.
        if (core.getActivityDispatcher().isSecureActivity(activity.getClass().getName())) {
            canvas.drawColor(Color.BLACK);
            return bitmap;
        }

        root.draw(canvas);
        // The secure areas are in screen coordinates.
        int[] origin = new int[2];
        root.getLocationOnScreen(origin);
        // Shifting by the negative origin maps screen coordinates onto the bitmap. For example,
        // with the root at (0, 63), an area whose top is at 100 is drawn at y 37.
        canvas.translate(-origin[0], -origin[1]);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        // Painted after root.draw, so the black rectangles cover the drawn content.
        for (Rect area : core.getSecureViewManager().getSecureAreas(root)) {
            canvas.drawRect(area, black);
        }

        return bitmap;
    }
}
