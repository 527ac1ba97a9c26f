/*
 * Tests the SDK's launch lifecycle: which lifecycle events fire, how sessions begin, pause, resume
 * and complete, how an empty token and a repeated launch are handled, and what an uploaded report
 * carries. Sessions are compared through JalvibexCore's session UUID. Completed sessions and
 * reports are read back with the base class helper next under the names "sessions" and "issues".
 * listen must run before a launch so that the launch's events are collected.
 */
package com.jalvibex.library;

import android.app.Activity;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends SdkTestBase {
    /**
     * Collects the lifecycle events passed to the listener that listen registers.
     */
    private final List<LifecycleEventTypes> events = new ArrayList<>();

    /**
     * Clears earlier events so each check sees only the events fired after the latest listen.
     */
    private void listen() {
        events.clear();
        Jalvibex.setLifecycleEventsListener(events::add);
    }

    private static String session() {
        return JalvibexCore.getInstance().getSessionUuid();
    }

    @Test
    public void launchFormsStartASession() {
        listen();
        // The endpoint is set directly here instead of through options(), still pointing at the
        // mock server's root.
        Jalvibex.launch(app, "token", new LaunchOptions().set(JalvibexOptions.Endpoint, server.url("/").toString()));
        assertTrue(events.containsAll(Arrays.asList(LifecycleEventTypes.Launched, LifecycleEventTypes.Started)));
        assertNotNull(session());
        assertTrue(Jalvibex.isResumed());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // After stop, a launch with an activity as the context must emit Launched again.
        Jalvibex.stop();
        listen();
        Jalvibex.launch(activity, "token", options());
        assertTrue(events.contains(LifecycleEventTypes.Launched));
        Jalvibex.setEmail("a@b.c");
        assertEquals("a@b.c", Jalvibex.getEmail());
    }

    @Test
    public void emptyTokenLaunchesNothing() {
        listen();
        // An empty token must be rejected before any lifecycle event fires; setters then have no
        // effect, so the getters return null.
        Jalvibex.launch(app, "");
        assertTrue(events.isEmpty());
        Jalvibex.setEmail("a@b.c");
        assertNull(Jalvibex.getEmail());
        assertNull(Jalvibex.getAttribute("a"));
    }

    @Test
    public void secondLaunchOnlyRecordsServiceMode() {
        Jalvibex.launch(app, "token", options());
        String first = session();
        // A second launch with another token keeps the first session and token; the test then
        // expects relaunch to have applied the ServiceMode flag from that second launch.
        Jalvibex.launch(app, "other", options(Jalvibex.Option.ServiceMode, true));
        assertEquals(first, session());
        assertEquals("token", JalvibexCore.getInstance().getAppToken());
        Jalvibex.relaunch();
        assertTrue(JalvibexCore.getInstance().getResourceStore().isServiceMode(false));
    }

    @Test
    public void stopThenRelaunchCompletesTheSession() throws Exception {
        listen();
        Jalvibex.launch(app, "token", options());
        String first = session();
        Jalvibex.event("before stop");
        // stopRecording fires Stopped; the later relaunch sends the finished session, including
        // the event recorded before the stop, and starts a session with a new UUID.
        Jalvibex.stopRecording(false);
        assertTrue(events.contains(LifecycleEventTypes.Stopped));
        Jalvibex.stop();
        Jalvibex.relaunch(new LaunchOptions().set(JalvibexOptions.Endpoint, server.url("/").toString()));
        JSONObject completed = next("sessions");
        assertEquals(first, completed.getString("uuid"));
        assertEquals("before stop", completed.getJSONArray("events").getJSONObject(0).getString("name"));
        assertNotEquals(first, session());
    }

    @Test
    public void pausedEventsAreNotRecorded() throws Exception {
        Jalvibex.launch(app, "token", options());
        // Events recorded while paused are dropped, so the uploaded report lists "resumed" but not
        // "paused".
        Jalvibex.pause();
        assertFalse(Jalvibex.isResumed());
        Jalvibex.event("paused");
        Jalvibex.resume();
        assertTrue(Jalvibex.isResumed());
        Jalvibex.event("resumed");
        Jalvibex.upload("s", "d", IssueSeverity.Low);
        String events = next("issues").getJSONArray("events").toString();
        assertFalse(events.contains("\"paused\""));
        assertTrue(events.contains("\"resumed\""));
    }

    @Test
    public void backgroundWithinTimeoutResumesTheSession() throws Exception {
        Jalvibex.launch(app, "token", options());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        String first = session();
        // Pausing and stopping the only activity puts the app in the background; coming straight
        // back keeps the same session UUID.
        controller.pause().stop();
        assertFalse(Jalvibex.isResumed());
        controller.restart().resume();
        assertTrue(Jalvibex.isResumed());
        assertEquals(first, session());

        controller.pause().stop();
        // Moving the background timestamp 61 seconds into the past makes the next resume count as
        // a long absence: the old session is sent as completed and a new UUID begins.
        JalvibexCore.getInstance().getResourceStore().setBackgroundTimestamp(System.currentTimeMillis() - 61000);
        controller.restart().resume();
        assertEquals(first, next("sessions").getString("uuid"));
        assertNotEquals(first, session());
    }

    @Test
    public void attributesAndEmailGoWithTheReport() throws Exception {
        Jalvibex.launch(app, "token", options());
        Jalvibex.setEmail("a@b.c");
        Jalvibex.setAttribute("plan", "gold");
        Jalvibex.setAttribute("gone", 1);
        // Clearing "gone" before the upload leaves only "plan", so the attributes object
        // serializes as exactly {"plan":"gold"}.
        Jalvibex.clearAttribute("gone");
        assertEquals("gold", Jalvibex.getAttribute("plan"));
        HashMap<String, Object> details = new HashMap<>();
        details.put("screen", "home");
        Jalvibex.event("opened", details);
        // The explicit timestamp 42 must be kept as given on the second recorded event.
        Jalvibex.event("late", null, 42L);
        Jalvibex.log("hello", JalvibexLogLevel.Warning);
        Jalvibex.trace("level", 3);
        String first = session();
        // A null severity is reported as Medium and the type as Bug; the upload also starts a new
        // session, as the last assert checks.
        Jalvibex.upload("Summary", "Desc", null, new ArrayList<>(Arrays.asList("ui")));

        JSONObject report = next("issues");
        assertEquals("Bug", report.getString("type"));
        assertEquals("Summary", report.getString("summary"));
        assertEquals(IssueSeverity.Medium.name(), report.getString("severity"));
        assertEquals("ui", report.getJSONArray("labels").getString(0));
        assertEquals("a@b.c", report.getString("email"));
        assertEquals("{\"plan\":\"gold\"}", report.getJSONObject("attributes").toString());
        assertEquals("home", report.getJSONArray("events").getJSONObject(0).getJSONObject("params").getString("screen"));
        assertEquals(42L, report.getJSONArray("events").getJSONObject(1).getLong("timestamp"));
        assertEquals("Warning", report.getJSONArray("logs").getJSONObject(0).getString("level"));
        assertTrue(report.getJSONArray("traces").toString().contains("\"level\""));
        assertNotEquals(first, session());

        // clearAllAttributes empties the attributes, so the earlier "plan" value is gone.
        Jalvibex.clearAllAttributes();
        assertNull(Jalvibex.getAttribute("plan"));
    }

    @Test
    public void deviceIdAndRecordingStayAcrossLaunches() throws Exception {
        Jalvibex.launch(app, "token", options());
        String id = Jalvibex.getDeviceId();
        assertNotNull(id);
        // The device id must stay the same across newProcess, and the next report's traces must
        // hold a "connectivity" entry.
        newProcess();
        Jalvibex.launch(app, "token", options());
        assertEquals(id, Jalvibex.getDeviceId());
        Jalvibex.upload("s", "d", IssueSeverity.Low);
        assertTrue(next("issues").getJSONArray("traces").toString().contains("\"connectivity\""));
    }
}
