package com.jalvibex.library;

import android.app.Activity;

/**
 * Asks for the screen-capture permission of the extended video mode.
 */
public class RequestPermissionsActivity extends Activity {
}
