/*
 * Robolectric tests of handled-exception, crash, ANR and native-crash reporting, driven through
 * the public Jalvibex calls. Each test launches the SDK with options built by options(...) and
 * checks the JSON that next(path) returns for the issues and sessions paths. The summary helper
 * makes type, severity and summary one string. ANR tests shorten CrashHandler's static timeoutMs
 * by reflection, and the @After method sets it back and stops recording, because static state
 * carries over to later tests.
 */
package com.jalvibex.library;

import android.os.Debug;
import android.os.Looper;

import com.jalvibex.library.crashes.CrashHandler;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.natives.NativeCrashProcessor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;


import static com.jalvibex.library.Jalvibex.Option.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CrashTest extends SdkTestBase {
    /**
     * Collects throwables passed on to the earlier default handler, and lifecycle events.
     */
    private final List<Object> seen = new ArrayList<>();

    @Implements(Debug.class)
    public static class ShadowDebugger {
        @Implementation
        protected static boolean isDebuggerConnected() {
            return true;
        }
    }

    @After
    public void stopWatchdog() throws Exception {
        Jalvibex.stopRecording(false);
        anrTimeout(5000);
    }

    private static void anrTimeout(long ms) throws Exception {
        // timeoutMs is static, so set is called with a null instance.
        Field timeout = CrashHandler.class.getDeclaredField("timeoutMs");
        timeout.setAccessible(true);
        timeout.set(null, ms);
    }

    private static String summary(JSONObject report) throws Exception {
        // Gives strings such as "Error Medium Handled java.lang.Exception".
        return report.getString("type") + " " + report.getString("severity") + " " + report.getString("summary");
    }

    @Test
    public void handledException() throws Exception {
        // Before launch the call only logs a hint that names launch().
        Jalvibex.logException(new Exception());
        assertTrue(ShadowLog.getLogsForTag(Jalvibex.TAG).get(0).msg.contains("launch()"));
        Jalvibex.launch(app, "token", options());
        // A null exception makes no report, so the first issue checked is the "boom" one.
        Jalvibex.logException(null);
        Jalvibex.logException(new Exception("boom"), new ArrayList<>(List.of("tag1")));
        JSONObject report = next("issues");
        assertEquals("Error Medium Handled java.lang.Exception", summary(report));
        assertEquals("tag1", report.getJSONArray("labels").get(0));
        assertEquals("UnsupportedDevice", report.getString("no_video_reason"));
        JSONObject crash = report.getJSONObject("crash");
        assertEquals("boom", crash.getString("reason"));
        // The stack names this test method, so it is the stack of the exception that was logged.
        assertTrue(crash.getString("stack").contains("handledException"));
    }

    @Test
    public void crashTypeAndSeverity() throws Exception {
        // Low becomes the default priority for crashes.
        Jalvibex.launch(app, "token", options(DefaultCrashPriority, IssueSeverity.Low));
        var info = new CrashInfo.ExceptionInfo("UnityError", "r", "s");
        // With the second argument true the report is a handled Error at Medium, whatever the
        // default priority. With false, and for an uncaught exception, it is a Crash at the
        // default Low.
        Jalvibex.logExceptionInfo(info, true, false, null);
        assertEquals("Error Medium Handled UnityError", summary(next("issues")));
        Jalvibex.logExceptionInfo(info, false, false, null);
        assertEquals("Crash Low UnityError", summary(next("issues")));
        Jalvibex.onUncaughtException(Thread.currentThread(), new Exception());
        assertEquals("Crash Low java.lang.Exception", summary(next("issues")));
    }

    @Test
    public void uncaughtCrashSentOnNextLaunch() throws Exception {
        // Set before launch, so the test can see that the SDK still passes the crash on to the
        // earlier handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
        Jalvibex.launch(app, "token", options());
        // With the server down the crash report can't be posted and stays pending.
        server.shutdown();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new Exception());
        assertEquals(1, seen.size());
        // Sets the SDK up again, like a new start of the app after the crash.
        setUpSdk();
        Jalvibex.setLifecycleEventsListener(seen::add);
        Jalvibex.launch(app, "token", options());
        // The crash reaches the server on the next launch, at Blocker severity.
        assertEquals("Crash Blocker java.lang.Exception", summary(next("issues")));
        assertEquals(1, seen.stream().filter(LifecycleEventTypes.RelaunchedAfterCrash::equals).count());
        // The launch after the crash also clears the crash flag in the resource store.
        assertFalse(JalvibexCore.getInstance().getResourceStore().wasCrashed());
    }

    @Test
    public void crashReportOffSendsNothing() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
        // With crash reporting off the uncaught exception makes no issue, so the first one seen is
        // the manual upload.
        Jalvibex.launch(app, "token", options(CrashReport, false));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new Exception());
        Jalvibex.upload("after", "", null);
        assertEquals("after", next("issues").getString("summary"));
    }

    @Test
    public void anrSent() throws Exception {
        // A 200 ms timeout against a 600 ms sleep on the main thread makes the watchdog see a
        // hang.
        anrTimeout(200);
        Jalvibex.launch(app, "token", options(HandleAnr, true));
        Thread.sleep(600);
        // The stack contains this test's name, so it is the main thread's stack taken during the
        // sleep.
        assertTrue(next("issues").getJSONObject("crash").getString("stack").contains("anrSent"));
    }

    @Test
    public void laterAnrReportedOnce() throws Exception {
        anrTimeout(200);
        Jalvibex.launch(app, "token", options(HandleAnr, true));
        Thread.sleep(600);
        // Runs the main looper's queued work before the report is read.
        shadowOf(Looper.getMainLooper()).idle();
        next("issues");
        // Relaunching sends the previous session to the sessions path.
        Jalvibex.relaunch(options(HandleAnr, true));
        next("sessions");
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        next("issues");
        // No third request within a second: each hang produces exactly one issue.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void reportAfterNativeCrashUploadHasSessionUuid() throws Exception {
        Jalvibex.launch(app, "token", options());
        SendBundleInfo bundle = new SendBundleInfo(NoVideoReason.Unknown, "Native", "r", IssueSeverity.High);
        bundle.Type = IssueType.Crash;
        Jalvibex.uploadNativeCrash(bundle, false);
        String sent = next("issues").getString("uuid");
        Jalvibex.logException(new Exception());
        JSONObject report = next("issues");
        String uuid = report.getString("uuid");
        // 36 characters is the standard text form of a UUID.
        assertEquals(36, uuid.length());
        assertNotEquals(sent, uuid);
        // The report's uuid is new for this report and matches the uuid inside its crash object.
        assertEquals(uuid, report.getJSONObject("crash").getString("uuid"));
    }

    @Test
    @Config(shadows = ShadowDebugger.class)
    public void anrIgnoredUnderDebugger() throws Exception {
        anrTimeout(200);
        // With the debugger shown as attached and AnrIgnoreDebugger on, the hang yields no request
        // at all.
        Jalvibex.launch(app, "token", options(HandleAnr, true, AnrIgnoreDebugger, true));
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void nativeDumpSentWhenEnabled() throws Exception {
        // A fake native dump is written into the ndk directory before launch.
        File dump = new File(app.getFilesDir(), "jalvibex/ndk/1.dmp");
        dump.getParentFile().mkdirs();
        Files.writeString(dump.toPath(), "signal 11");
        var options = options(NdkCrashReport, true);
        Jalvibex.launch(app, "token", options);
        // After launch the option reads false in the passed options and the dump is still there,
        // so launch did not send it.
        assertEquals(false, options.get(NdkCrashReport));
        assertTrue(dump.exists());
        // processPendingCrash sends the dump as a Blocker crash whose stack is the dump's text.
        assertTrue(NativeCrashProcessor.processPendingCrash(true, "test"));
        JSONObject report = next("issues");
        assertEquals("Crash Blocker Native crash", summary(report));
        assertEquals("signal 11", report.getJSONObject("crash").getString("stack"));
        // The video object carries zero start and last times.
        assertEquals("{\"start\":0,\"last\":0}", report.getJSONObject("video").toString());
        // The dump is deleted once it has been sent.
        assertFalse(dump.exists());
    }
}
