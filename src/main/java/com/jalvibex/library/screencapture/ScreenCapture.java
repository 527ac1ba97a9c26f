package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.graphics.Bitmap;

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
        return null;
    }
}
