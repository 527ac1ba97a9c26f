package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Areas, views, layouts and WebViews that are blacked out in screenshots.
 */
public class SecureViewManager {
    private final ArrayList<Rect> rects = new ArrayList<>();

    public synchronized void addSecureRectangle(Rect rect) {
        if (rect != null) {
            rects.add(rect);
        }
    }

    public synchronized void removeSecureRectangle(Rect rect) {
        rects.remove(rect);
    }

    public synchronized void removeAllSecureRectangles() {
        rects.clear();
    }

    public synchronized ArrayList<Rect> getAllSecureRectangles() {
        return new ArrayList<>(rects);
    }

    public synchronized void setSecureRects(List<Rect> newRects) {
        rects.clear();
        if (newRects != null) {
            rects.addAll(newRects);
        }
    }

    public void addSecureView(View view, boolean fromLayout) {
    }

    public void removeSecureView(View view) {
    }

    public boolean addSecureViews(int layoutId, Activity activity) {
        return false;
    }

    public void addSecureWebView(WebView webView) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void prepare() {
    }
}
