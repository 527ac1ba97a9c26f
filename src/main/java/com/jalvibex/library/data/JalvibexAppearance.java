/*
 * Holds the background colour of the SDK's screens, white by default.
 */
package com.jalvibex.library.data;

import android.graphics.Color;

/**
 * Colours of the SDK's screens, which the app may change.
 */
public class JalvibexAppearance {
    public int backgroundColor = Color.WHITE;
}
