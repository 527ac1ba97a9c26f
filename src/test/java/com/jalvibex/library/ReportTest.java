/*
 * Drives the bug-report flow. Triggers (an API call, a shake, a notification) start
 * SendBundleActivity, the user fills it in and sends or cancels, and the resulting issue or
 * completed session reaches the mock server. launch builds a host activity around Jalvibex.launch,
 * open turns the next started intent into the report screen, and press clicks a button and returns
 * to the host, so tests call them in that order. Other tests cover uploading without the screen,
 * attachments and edited reports, the additional-data prompt, a token the server refuses, and
 * uploads that wait for Wi-Fi.
 */
package com.jalvibex.library;

import android.app.*;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.lifecycle.LifecycleEventNotifier;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.send.SendBundleActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import static com.jalvibex.library.Jalvibex.Option.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ReportTest extends SdkTestBase {
    /**
     * Filled by the listener set in listen; the refused-token test registers that listener again
     * after resetting the SDK.
     */
    private final ArrayList<LifecycleEventTypes> events = new ArrayList<>();
    private ActivityController<Activity> host;
    private ActivityController<SendBundleActivity> screen;

    @Before
    public void listen() {
        LifecycleEventNotifier.getInstance().setListener(events::add);
    }

    private void launch(Object... options) {
        // The host is only created before launch and then started and resumed, so the SDK sees the
        // activity come to the front after launch.
        host = Robolectric.buildActivity(Activity.class).create();
        Jalvibex.launch(host.get(), "token", options(options));
        host.start().resume();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() {
        idle();
        // The next started intent must target SendBundleActivity; the host pauses before the
        // screen is built and stops afterward, in the same order as a normal switch between
        // activities.
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(new ComponentName(app, SendBundleActivity.class), intent.getComponent());
        host.pause();
        screen = Robolectric.buildActivity(SendBundleActivity.class, intent).setup();
        host.stop();
    }

    private void press(int button) {
        // After the click, the screen pauses, the host comes back, then the screen is destroyed;
        // idle runs the queued main-thread work so the send or cancel completes.
        field(button).performClick();
        screen.pause();
        host.restart().resume();
        screen.stop().destroy();
        idle();
    }

    private TextView field(int id) {
        return screen.get().findViewById(id);
    }

    @Test
    public void screenSendsBugAndRestarts() throws Exception {
        launch(ReportLabelsEnabled, true, ViewHierarchyEnabled, true);
        // The second call arrives while the first screen is pending, so only one screen starts and
        // BeforeReportShown fires once.
        Jalvibex.showReportDialog("Sum", "Desc", IssueSeverity.High, new ArrayList<>(List.of("ui", "net")));
        Jalvibex.showReportDialog();
        open();
        assertNull(shadowOf(host.get()).getNextStartedActivity());
        assertEquals(1, Collections.frequency(events, LifecycleEventTypes.BeforeReportShown));
        field(R.id.jalvibex_email).setText("a@b.c");
        // Cleared so that the Started check after sending sees only events fired from the send
        // onward.
        events.clear();
        press(R.id.jalvibex_send);

        JSONObject report = next("issues");
        assertEquals("High", report.getString("severity"));
        assertEquals("a@b.c", report.getString("email"));
        assertEquals("[\"ui\",\"net\"]", report.get("labels").toString());
        assertEquals(Activity.class.getName(), report.getJSONObject("view_hierarchy").getString("activity"));
        // Started after sending shows that a new session began.
        assertTrue(events.contains(LifecycleEventTypes.Started));
    }

    @Test
    public void shakeRequiredFieldAndCancel() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(sensor);
        launch(ShakeToTrigger, true, ReportEmailRequired, true);
        // Sends eight readings of 30 on the x axis, 50 ms apart (timestamps in nanoseconds), which
        // must count as a shake.
        for (int i = 0; i < 8; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{30, 0, 0})
                    .setTimestamp(i * 50_000_000L).build());
        }

        open();
        field(R.id.jalvibex_send).performClick();
        // With ReportEmailRequired and the email left blank, sending sets an error on the field
        // and keeps the screen open.
        assertNotNull(field(R.id.jalvibex_email).getError());
        assertFalse(screen.get().isFinishing());
        // While the screen is open, another request starts nothing.
        Jalvibex.showReportDialog();
        assertNull(shadowOf(host.get()).getNextStartedActivity());
        press(R.id.jalvibex_cancel);
        // Cancel sends no issue, but the session is still sent as completed.
        next("sessions");
    }

    @Test
    public void uploadsWhenScreenCannotStart() throws Exception {
        // checkActivities makes Robolectric refuse to start an activity the package doesn't
        // declare, so removing SendBundleActivity forces the report to upload directly with a
        // toast.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, SendBundleActivity.class));
        launch();
        Jalvibex.showReportDialog();
        next("issues");
        assertEquals(app.getString(R.string.jalvibex_toast_started_to_send_report), ShadowToast.getTextOfLatestToast());
        // A second request must take the same direct path again.
        Jalvibex.showReportDialog();
        next("issues");
    }

    @Test
    public void notificationTrigger() throws Exception {
        launch(NotificationBarTrigger, true);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification is shown while the app is in the foreground, removed in the background,
        // and shown again on resume.
        assertEquals(1, shadowOf(manager).size());
        host.pause().stop();
        assertEquals(0, shadowOf(manager).size());
        host.restart().resume();
        idle();

        // The notification's saved content intent opens the screen, and the issue records
        // NotificationBar as its source.
        Intent intent = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        screen = Robolectric.buildActivity(SendBundleActivity.class, intent).setup();
        field(R.id.jalvibex_send).performClick();
        assertEquals("NotificationBar", next("issues").getJSONObject("source").getString("type"));
    }

    @Test
    public void extendedReportWithAttachments() throws Exception {
        File file = new File(app.getFilesDir(), "notes.txt");
        Files.write(file.toPath(), new byte[1]);
        launch();
        // The missing file is skipped, so notes.txt is the first and only attachment.
        Jalvibex.setReportAttachmentsProvider(() -> Arrays.asList(new File("missing"), file));
        // createReport returns null while recording runs and returns a report only after stop.
        assertNull(Jalvibex.createReport());
        Jalvibex.stop();
        var report = Jalvibex.createReport();
        report.setScreenshot(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        report.setSummary("Changed");
        report.setSeverity(IssueSeverity.Low);
        assertTrue(Jalvibex.upload(report));
        // The same report object cannot be uploaded a second time.
        assertFalse(Jalvibex.upload(report));

        JSONObject json = next("issues");
        assertEquals("Changed Low", json.getString("summary") + " " + json.getString("severity"));
        // Setting a screenshot on the report marks it as modified.
        assertTrue(json.getJSONObject("screenshot").getBoolean("modified"));
        assertEquals("notes.txt", json.getJSONArray("attachments").getJSONObject(0).getString("name"));
    }

    private JSONObject reportAnswering(int button) throws Exception {
        Jalvibex.showReportDialog();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        open();
        press(R.id.jalvibex_send);
        return next("issues");
    }

    @Test
    public void additionalDataOnlyWhenAgreed() throws Exception {
        // The option is passed by its string name instead of the imported constant.
        launch("AdditionalDataEnabled", true);
        Jalvibex.setAdditionalDataCapture(() -> "app data");
        assertEquals("app data", reportAnswering(AlertDialog.BUTTON_POSITIVE).getString("additional_data"));
        assertFalse(reportAnswering(AlertDialog.BUTTON_NEGATIVE).has("additional_data"));
    }

    @Test
    public void refusedTokenStopsNextLaunch() throws Exception {
        // The first upload gets a 403 carrying disabled true; the SDK marks itself disabled
        // asynchronously, so the test waits in a loop.
        server.enqueue(new MockResponse().setResponseCode(403).setBody("{\"disabled\":true}"));
        launch();
        Jalvibex.upload("S", "D", null);
        next("issues");
        while (!JalvibexCore.getInstance().isDisabled()) {
            Thread.sleep(20);
        }

        // After the server is shut down and the base class's setUpSdk runs, a launch with the same
        // token must emit no Launched event and must log the invalid-token message.
        server.shutdown();
        setUpSdk();
        listen();
        events.clear();
        Jalvibex.launch(app, "token", options());
        assertFalse(events.contains(LifecycleEventTypes.Launched));
        assertTrue(ShadowLog.getLogsForTag(Jalvibex.TAG).stream().anyMatch(l -> l.msg.startsWith("App token is invalid")));
    }

    private void network(int type) {
        // Reports an active, connected network of the given type.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
    }

    @Test
    public void wifiOnlyUploadWaitsForWifi() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        launch(WifiOnlyUpload, true);
        Jalvibex.upload("S", "D", null);
        // On mobile data nothing is sent within a second; once Wi-Fi is active and the
        // connectivity broadcast is delivered, the queued issue is sent.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        network(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        next("issues");
    }
}
