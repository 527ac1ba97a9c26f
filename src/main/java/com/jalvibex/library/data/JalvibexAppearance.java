package com.jalvibex.library.data;

import android.graphics.Color;

/**
 * Colours of the SDK's screens.
 */
public class JalvibexAppearance {
    public int backgroundColor = Color.WHITE;
    public int textColor = Color.BLACK;
    public int accentColor = Color.rgb(0x1E, 0x5A, 0xA8);
}
