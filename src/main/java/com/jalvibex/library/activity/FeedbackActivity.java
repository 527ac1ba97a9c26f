package com.jalvibex.library.activity;

import android.app.Activity;

/**
 * The feedback screen: greeting, this device's messages and a field to send a new one.
 */
public class FeedbackActivity extends Activity {
}
