/*
 * Robolectric tests that launch the SDK, show an activity whose only content is a red view,
 * trigger an issue upload and inspect the JSON body the local backend received. Screenshots arrive
 * as a base64 PNG with its width and a "modified" flag, and the centre pixel tells unmasked red
 * content from black masking. Secure views, rectangles, layouts and activities, the view
 * hierarchy, no-video reasons and the kept screen-capture permission decision are each checked
 * this way. SdkTestBase resets the SDK and the backend before every test.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.SendBundleInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes views draw real pixels, so the colour assertions below depend on it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest extends SdkTestBase {
    private static final String SHOTS = Jalvibex.Option.ScreenshotEnabled;

    /**
     * A single full-window view gives the same colour at the centre and at the corner, and the id
     * text1 lets tests find the view and look for that id in the reported hierarchy.
     */
    public static class RedActivity extends Activity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            View red = new View(this);
            red.setId(android.R.id.text1);
            red.setBackgroundColor(Color.RED);
            setContentView(red);
        }
    }

    /**
     * Key/value pairs go to options(), and the SDK is launched against the application before the
     * activity is started.
     */
    private Activity show(Object... pairs) {
        Jalvibex.launch(app, "token", options(pairs));
        return start(RedActivity.class);
    }

    private Activity start(Class<? extends Activity> type) {
        // setup() takes the activity through create, start and resume, and idling the main looper
        // then runs any work those callbacks posted.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Idling runs the upload work queued on the main thread before next() waits up to 10 seconds
     * for the POST to /issues.
     */
    private JSONObject upload() throws Exception {
        Jalvibex.upload("s", "d", null);
        shadowOf(Looper.getMainLooper()).idle();
        return next("issues");
    }

    /**
     * Base64 flag 0 is the default alphabet. The reported width must match the decoded image, and
     * "modified" must be false even in tests where secure areas are blacked out.
     */
    private Bitmap shot() throws Exception {
        JSONObject attrs = upload().getJSONObject("screenshot");
        byte[] png = Base64.decode(attrs.getString("png"), 0);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(bitmap.getWidth(), attrs.getInt("width"));
        assertFalse(attrs.getBoolean("modified"));
        return bitmap;
    }

    /**
     * Integer halves pick the middle pixel: a 480x800 bitmap gives (240, 400).
     */
    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void screenshotOfShownActivity() throws Exception {
        show(SHOTS, true);
        assertEquals(Color.RED, centre(shot()));
        // The native crash upload is expected to produce a second /issues request that also
        // carries a screenshot.
        SendBundleInfo bundle = new SendBundleInfo(NoVideoReason.Unknown, "Native", "r", IssueSeverity.High);
        bundle.Type = IssueType.Crash;
        Jalvibex.uploadNativeCrash(bundle, true);
        assertTrue(next("issues").has("screenshot"));
    }

    @Test
    public void secureViewsAndRectanglesAreBlack() throws Exception {
        View red = show(SHOTS, true).findViewById(android.R.id.text1);
        Jalvibex.addSecureView(red);
        Bitmap bitmap = shot();
        assertEquals(Color.BLACK, centre(bitmap));
        Jalvibex.removeSecureView(red);
        assertEquals(Color.RED, centre(shot()));
        // The rectangle spans x-5 inclusive to x+5 exclusive around the centre, so x+6 lies just
        // outside it and must stay red, proving only the rectangle is masked.
        int x = bitmap.getWidth() / 2, y = bitmap.getHeight() / 2;
        Jalvibex.addSecureRectangle(new Rect(x - 5, y - 5, x + 5, y + 5));
        bitmap = shot();
        assertEquals(Color.BLACK, centre(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(x + 6, y));
    }

    @Test
    public void layoutViewsAreSecureInLaterActivities() throws Exception {
        Activity activity = show(SHOTS, true);
        // Only simple_list_item_1 is expected to return true. Its TextView uses the id text1,
        // which RedActivity's view shares, so the RedActivity started afterwards must come out
        // masked.
        assertFalse(Jalvibex.addSecureViews(android.R.layout.list_content, activity));
        assertTrue(Jalvibex.addSecureViews(android.R.layout.simple_list_item_1, activity));
        start(RedActivity.class);
        assertEquals(Color.BLACK, centre(shot()));
    }

    @Test
    public void secureActivityIsAllBlack() throws Exception {
        show(SHOTS, true);
        String name = RedActivity.class.getName();
        Jalvibex.addSecureActivity(name);
        Bitmap bitmap = shot();
        // Both the corner and the centre are black, so the whole frame is masked, not only one
        // view.
        assertEquals(Color.BLACK, bitmap.getPixel(0, 0));
        assertEquals(Color.BLACK, centre(bitmap));
        Jalvibex.removeSecureActivity(name);
        assertEquals(Color.RED, centre(shot()));
    }

    @Test
    public void viewHierarchyOfActivityLaunchedFrom() throws Exception {
        // Here the SDK is launched from an already started activity, and the hierarchy must name
        // that activity's class and contain the id of its red view.
        Jalvibex.launch(start(RedActivity.class), "token", options(Jalvibex.Option.ViewHierarchyEnabled, true));
        JSONObject hierarchy = upload().getJSONObject("view_hierarchy");
        assertEquals(RedActivity.class.getName(), hierarchy.getString("activity"));
        assertTrue(hierarchy.toString().contains("\"id\":" + android.R.id.text1));
    }

    @Test
    public void noEncoderNoVideoNoScreenshot() throws Exception {
        // With no options, video is expected to be unavailable and the report to carry
        // "UnsupportedDevice" with no screenshot. Stopping then moves the state to "Paused" once
        // the looper is idled.
        show();
        assertFalse(JalvibexCore.getInstance().getVideoMode().hasVideo());
        assertEquals("ScreenCaptureResumeFinished", state());
        JSONObject report = upload();
        assertEquals("UnsupportedDevice", report.getString("no_video_reason"));
        assertFalse(report.has("screenshot"));
        Jalvibex.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paused", state());
    }

    /**
     * The private field "state" is read by reflection, and toString gives the name compared in the
     * tests, so renaming that field breaks them.
     */
    private static String state() {
        return ReflectionHelpers.getField(Jalvibex.getInstance(), "state").toString();
    }

    @Test
    public void instantAppHasNoVideo() throws Exception {
        // Sets bit 1 << 7 of the hidden privateFlags field, which this test expects the SDK to
        // report as "InstantApp".
        ReflectionHelpers.setField(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo, "privateFlags", 1 << 7);
        show();
        assertEquals("InstantApp", upload().getString("no_video_reason"));
    }

    @Test
    public void screenCaptureDecisionIsKeptUntilReset() throws Exception {
        show();
        // The permission activity starts another activity. Feeding RESULT_OK back makes it finish,
        // and the decision is then kept, so a second start launches nothing until the decision is
        // reset.
        Activity asking = start(RequestPermissionsActivity.class);
        shadowOf(asking).receiveResult(shadowOf(asking).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(asking.isFinishing());
        assertNull(shadowOf(start(RequestPermissionsActivity.class)).getNextStartedActivity());
        Jalvibex.resetVideoCapturePermissionDecision();
        assertNotNull(shadowOf(start(RequestPermissionsActivity.class)).getNextStartedActivity());
    }
}
