/*
 * Callback with an empty default, told when the app's first activity is created.
 */
package com.jalvibex.library.data;

import android.os.Bundle;

public interface AppLifecycleListener {
    default void onFirstActivityCreated(Bundle savedInstanceState) {
    }
}
