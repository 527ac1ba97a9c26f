package com.jalvibex.library.screencapture;

import com.jalvibex.library.events.ActivityEventListener;

/**
 * Keeps the started activity, whose view hierarchy goes with a report when ViewHierarchyEnabled.
 */
public class ViewTracker {
    private final ActivityEventListener activityCallbacks = new ActivityEventListener() {
    };

    public ActivityEventListener getActivityCallbacks() {
        return activityCallbacks;
    }
}
