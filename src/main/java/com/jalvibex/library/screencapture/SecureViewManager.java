/*
 * Holds three collections: fixed rectangles, weak references to views, and layout ids whose views
 * are marked again in each activity passed to onActivityStarted. getSecureAreas merges the
 * rectangles with the screen bounds of the views shown under a given root, and ScreenCapture
 * paints the result black. All state is guarded by the instance lock. Views are held weakly, and
 * prepare removes the entries whose views have been collected.
 */
package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Areas, views, layouts and WebViews that are blacked out in screenshots.
 */
public class SecureViewManager {
    private final ArrayList<Rect> rects = new ArrayList<>();
    private final List<WeakReference<View>> views = new ArrayList<>();
    private final Set<Integer> layoutIds = new HashSet<>();

    public synchronized void addSecureRectangle(Rect rect) {
        if (rect != null) {
            // A null rect is ignored. Equal rectangles can be added twice, and
            // removeSecureRectangle removes one equal copy at a time.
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
        // Returns a copy, so callers may change it; getSecureAreas adds view bounds to it.
        return new ArrayList<>(rects);
    }

    public synchronized void setSecureRects(List<Rect> newRects) {
        rects.clear();
        if (newRects != null) {
            rects.addAll(newRects);
        }
    }

    public synchronized void addSecureView(View view, boolean fromLayout) {
        // Views are compared by identity, so adding the same view twice keeps one entry.
        if (view != null && indexOf(view) < 0) {
            views.add(new WeakReference<>(view));
        }
    }

    public synchronized void removeSecureView(View view) {
        int index = indexOf(view);
        // A view that was never added is ignored.
        if (index >= 0) {
            views.remove(index);
        }
    }

    /**
     * Marks the activity's views that have the ids of the layout's views; the layout is also marked
     * in activities started later.
     */
    public synchronized boolean addSecureViews(int layoutId, Activity activity) {
        boolean found = markLayout(layoutId, activity);
        // The id is kept even when nothing matched, so later activities are still checked. Being a
        // set, it holds one entry per layout however often this is called.
        layoutIds.add(layoutId);
        return found;
    }

    public void addSecureWebView(WebView webView) {
        addSecureView(webView, false);
    }

    public synchronized void onActivityStarted(Activity activity) {
        for (int layoutId : layoutIds) {
            markLayout(layoutId, activity);
        }
    }

    /**
     * Drops the views that are gone.
     */
    public synchronized void prepare() {
        for (int i = views.size() - 1; i >= 0; i--) {
            // Walks backwards so that removing an entry doesn't shift the ones still to be
            // checked.
            if (views.get(i).get() == null) {
                views.remove(i);
            }
        }
    }

    /**
     * The secure rectangles and the on-screen bounds of the secure views shown under the root.
     */
    public synchronized List<Rect> getSecureAreas(View root) {
        List<Rect> areas = getAllSecureRectangles();
        int[] location = new int[2];
        for (WeakReference<View> ref : views) {
            View view = ref.get();
            // Only views in this root's window that are currently shown count; hidden views and
            // views in other windows are skipped.
            if (view != null && view.isShown() && view.getRootView() == root) {
                view.getLocationOnScreen(location);
                // For example, a view at screen (20, 300) sized 100x50 gives Rect(20, 300, 120,
                // 350).
                areas.add(new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight()));
            }
        }

        return areas;
    }

    private boolean markLayout(int layoutId, Activity activity) {
        List<Integer> ids = new ArrayList<>();
        // Inflates a detached copy of the layout only to learn its ids. Each id is then looked up
        // in the activity, and findViewById returns just the first match.
        collectIds(activity.getLayoutInflater().inflate(layoutId, null), ids);
        boolean found = false;
        for (int id : ids) {
            View view = activity.findViewById(id);
            if (view != null) {
                addSecureView(view, true);
                found = true;
            }
        }

        return found;
    }

    private static void collectIds(View view, List<Integer> ids) {
        // Views without an id can't be looked up, so they are left out.
        if (view.getId() != View.NO_ID) {
            ids.add(view.getId());
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectIds(((ViewGroup) view).getChildAt(i), ids);
            }
        }
    }

    private int indexOf(View view) {
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i).get() == view) {
                return i;
            }
        }

        return -1;
    }
}
