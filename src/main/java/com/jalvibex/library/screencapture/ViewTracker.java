/*
 * Builds a JSON tree of the dispatcher's top activity: one node per view with its class, id,
 * position, size and visibility, and a children array for each ViewGroup. The activity callbacks
 * are empty.
 */
package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.ActivityEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view hierarchy of the shown activity, which goes with a report when ViewHierarchyEnabled.
 */
public class ViewTracker {
    // The shown activity is the event dispatcher's top one, so the started ones need no copy here.
    private final ActivityEventListener activityCallbacks = new ActivityEventListener() {
    };

    public ActivityEventListener getActivityCallbacks() {
        return activityCallbacks;
    }

    /**
     * {"activity", "root"} of the shown app activity, or null when there is none.
     */
    public JSONObject getViewHierarchy() throws JSONException {
        // JSONException goes to the caller; nothing is logged here.
        Activity shown = JalvibexCore.getInstance().getActivityDispatcher().getTopActivity();
        return shown == null ? null : new JSONObject().put("activity", shown.getClass().getName())
                .put("root", describe(shown.getWindow().getDecorView()));
    }

    private static JSONObject describe(View view) throws JSONException {
        // x and y come from getLeft and getTop, so they are relative to the parent, not the
        // screen. A view without an id shows View.NO_ID, which is -1.
        JSONObject node = new JSONObject().put("class", view.getClass().getName()).put("id", view.getId())
                .put("x", view.getLeft()).put("y", view.getTop()).put("width", view.getWidth())
                .put("height", view.getHeight()).put("visibility", view.getVisibility());
        if (view instanceof ViewGroup) {
            JSONArray children = new JSONArray();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Gone and invisible children are included too. The recursion goes as deep as the
                // hierarchy does.
                children.put(describe(((ViewGroup) view).getChildAt(i)));
            }

            node.put("children", children);
        }

        return node;
    }
}
