package com.jalvibex.library.send;

import android.app.Activity;
import android.content.Intent;

import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;

/**
 * The report screen.
 */
public class SendBundleActivity extends Activity {
    static final String EXTRA_BUNDLE = "bundle";
    static final String EXTRA_SOURCE = "source";

    public static Intent getIntent(Activity activity, SendBundleInfo bundle, CreateIssueRequest.Source source) {
        return new Intent(activity, SendBundleActivity.class)
                .putExtra(EXTRA_BUNDLE, bundle)
                .putExtra(EXTRA_SOURCE, source);
    }
}
