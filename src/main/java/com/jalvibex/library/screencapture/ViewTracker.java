package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.ActivityEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Keeps the started activity, whose view hierarchy goes with a report when ViewHierarchyEnabled.
 */
public class ViewTracker {
    private volatile WeakReference<Activity> activity = new WeakReference<>(null);
    private final ActivityEventListener activityCallbacks = new ActivityEventListener() {
        @Override
        public void onActivityStarted(Activity started) {
            if (!JalvibexCore.ignoredActivityClasses.contains(started.getClass())) {
                activity = new WeakReference<>(started);
            }
        }
    };

    public ActivityEventListener getActivityCallbacks() {
        return activityCallbacks;
    }

    /**
     * {"activity", "root"} of the last started app activity, or null when there is none.
     */
    public JSONObject getViewHierarchy() throws JSONException {
        Activity shown = activity.get();
        return shown == null ? null : new JSONObject().put("activity", shown.getClass().getName())
                .put("root", describe(shown.getWindow().getDecorView()));
    }

    private static JSONObject describe(View view) throws JSONException {
        JSONObject node = new JSONObject().put("class", view.getClass().getName()).put("id", view.getId())
                .put("x", view.getLeft()).put("y", view.getTop()).put("width", view.getWidth())
                .put("height", view.getHeight()).put("visibility", view.getVisibility());
        if (view instanceof ViewGroup) {
            JSONArray children = new JSONArray();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                children.put(describe(((ViewGroup) view).getChildAt(i)));
            }

            node.put("children", children);
        }

        return node;
    }
}
