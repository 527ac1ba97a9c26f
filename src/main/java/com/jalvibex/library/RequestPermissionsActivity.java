/*
 * Shows the system screen-capture consent dialog and keeps the user's answer in the ResourceStore.
 * The dialog is skipped, and the screen closes at once, when a decision is already stored; either
 * way the activity finishes after one pass.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.jalvibex.library.resourcestore.ResourceStore;

/**
 * Asks for the screen-capture permission of the extended video mode, unless a kept decision exists.
 */
public class RequestPermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourceStore store = JalvibexCore.getInstance().getResourceStore();
        // The kept decision is read only after applyResetVideoCaptureDecision has run on the
        // store.
        store.applyResetVideoCaptureDecision();
        if (store.getVideoCaptureDecision() != null) {
            finish();
        } else if (savedInstanceState == null) {
            // A non-null savedInstanceState means the activity was recreated while the dialog was
            // open, so no second request is started.
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        JalvibexCore core = JalvibexCore.getInstance();
        if (core.getOptions().isRememberUserDecisionForScreenCapture()) {
            // RESULT_OK stores true and any other result, such as a cancel, stores false. With
            // RememberUserDecisionForScreenCapture off nothing is stored, so the dialog is shown
            // again next time.
            core.getResourceStore().setVideoCaptureDecision(resultCode == RESULT_OK);
        }

        finish();
    }
}
