/*
 * Optional per-activity lifecycle callbacks; every method has an empty default, so an implementer
 * overrides only the events it wants, while the dispatcher forwards all six.
 */
package com.jalvibex.library.events;

import android.app.Activity;
import android.os.Bundle;

public interface ActivityEventListener {
    default void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    default void onActivityStarted(Activity activity) {
    }

    default void onActivityResumed(Activity activity) {
    }

    default void onActivityPaused(Activity activity) {
    }

    default void onActivityStopped(Activity activity) {
    }

    default void onActivityDestroyed(Activity activity) {
    }
}
