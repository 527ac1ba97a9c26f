/*
 * Queues SDK uploads on disk and posts them to the server in order. send builds an issue report
 * from a session's stored data plus the bundle's fields, and completeSession takes a session's
 * data as it is. Both write a JSON file to the pending directory through store, remove the session
 * and call resendPending. resendPending runs on one background thread, so uploads never overlap;
 * it posts files oldest first and stops at the first one that fails, which stays on disk. It runs
 * again after initialize sets the app token, and whenever the listener from getEventListener gets
 * a connectivity event other than "none".
 */
package com.jalvibex.library.send;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.EventListener;
import com.jalvibex.library.logs.LogCapture;
import com.jalvibex.library.resourcestore.SessionStorage;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.view.ReportDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends reports to /issues and completed sessions to /sessions. Each goes to disk first and is
 * POSTed on a background thread; it stays on disk until the server takes it.
 */
public class SendManager {
    private static final String TAG = "SendManager";
    /**
     * Media type of every POST body, since each pending file holds one JSON object written as
     * UTF-8.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * instance.
     */
    private static SendManager instance;

    /**
     * One worker thread runs every resend pass, so two passes never walk the pending directory at
     * once and files go out in order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Null until initialize; a resend pass does nothing while it is null, so files stored earlier
     * wait on disk. Volatile because the executor thread reads it.
     */
    private volatile String appToken;
    /**
     * Volatile because send may run on a different thread from the setter; send copies it into a
     * local before the null check.
     */
    private volatile ReportAttachmentsProvider attachmentsProvider;
    /**
     * Only changed inside the synchronized store; it keeps apart file names made in the same
     * millisecond.
     */
    private int counter;

    private final EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(String type, Object value) {
            // What waits on disk is retried when connectivity comes back.
            if ("connectivity".equals(type) && !"none".equals(value)) {
                resendPending();
            }
        }
    };

    public static synchronized SendManager getInstance() {
        if (instance == null) {
            instance = new SendManager();
        }

        return instance;
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    public void setReportAttachmentsProvider(ReportAttachmentsProvider provider) {
        this.attachmentsProvider = provider;
    }

    /**
     * Keeps the token and at once tries whatever was left on disk by earlier runs.
     */
    public void initialize(String appToken, Long backgroundSince) {
        this.appToken = appToken;
        resendPending();
    }

    /**
     * Stores the report with the session's recorded data, removes the session and sends the report.
     */
    public void send(SendBundleInfo bundle, int sessionId) {
        JalvibexCore core = JalvibexCore.getInstance();
        SessionStorage storage = core.getSessionStorage();
        try {
            // The session's stored JSON is the base of the report, and the bundle's fields are put
            // into it, so a key the session already has is overwritten.
            JSONObject report = storage.readSession(sessionId);
            // Android's JSONObject.put removes the key when the value is null, so a null email, or
            // a view hierarchy with the option off, leaves the key out. takeAdditionalData clears
            // what the dialog kept, so that data goes with this report only.
            report.put("type", bundle.Type).put("summary", bundle.Summary).put("description", bundle.Description)
                    .put("severity", bundle.Severity).put("email", bundle.Email)
                    .put("no_video_reason", bundle.NoVideoReason).put("additional_data", ReportDialog.getInstance().takeAdditionalData())
                    .put("build_uuid", core.getBuildUuid()).put("device_id", core.getResourceStore().getDeviceId())
                    .put("attributes", new JSONObject(core.getAttributes()))
                    .put("device", core.getDeviceInfoProvider().getDeviceInfo())
                    .put("view_hierarchy", core.getOptions().isViewHierarchyEnabled() ? core.getViewTracker().getViewHierarchy() : null);
            if (bundle.Labels != null) {
                report.put("labels", new JSONArray(bundle.Labels));
            }

            if (bundle.IssueSource != null) {
                report.put("source", new JSONObject().put("type", bundle.IssueSource.type).put("origin", bundle.IssueSource.origin));
            }

            if (bundle.CrashInfo != null) {
                report.put("crash", new JSONObject().put("name", bundle.CrashInfo.exception.name)
                        .put("reason", bundle.CrashInfo.exception.reason).put("stack", bundle.CrashInfo.exception.stackTrace)
                        .put("thread", bundle.CrashInfo.threadName).put("handled", bundle.CrashInfo.handled)
                        .put("uuid", bundle.CrashInfo.uuid).put("timestamp", bundle.CrashInfo.timestamp));
            }

            if (bundle.VideoInfo != null) {
                report.put("video", new JSONObject().put("density", bundle.VideoInfo.screenDensity)
                        .put("start", bundle.VideoInfo.startTimestamp).put("last", bundle.VideoInfo.lastTimestamp));
            }

            // The screenshot goes in only when the bundle has its attributes and the file exists.
            // The whole PNG is Base64 text with no line breaks.
            File screenshot = storage.getScreenshotFile(sessionId);
            if (bundle.ScreenshotAttrs != null && screenshot.exists()) {
                report.put("screenshot", new JSONObject().put("width", bundle.ScreenshotAttrs.width)
                        .put("height", bundle.ScreenshotAttrs.height).put("modified", bundle.ScreenshotAttrs.modified)
                        .put("png", encode(screenshot)));
            }

            // Read once into a local so the null check and the call below use the same provider.
            ReportAttachmentsProvider provider = attachmentsProvider;
            List<File> attachments = provider == null ? null : provider.getAttachments();
            if (attachments != null) {
                JSONArray files = new JSONArray();
                for (File file : attachments) {
                    // An unreadable attachment is logged and skipped, and the others still go. An
                    // empty list still writes an empty "attachments" array.
                    try {
                        files.put(new JSONObject().put("name", file.getName()).put("data", encode(file)));
                    } catch (IOException e) {
                        JalvibexLogger.warn(TAG, "Left out attachment " + file + ": " + e);
                    }
                }

                report.put("attachments", files);
            }

            // "issues" is both the upload path and the middle part of the file name that post
            // later cuts out.
            store("issues", report);
        } catch (JSONException | IOException e) {
            JalvibexLogger.error(TAG, "Failed to store the report", e);
        }

        // Runs whether or not storing succeeded, and before the resend so the pass below sees the
        // new file.
        storage.removeSession(sessionId);
        resendPending();
    }

    /**
     * Stores the session's recorded data, removes the session and sends the data.
     */
    public void completeSession(int sessionId) {
        SessionStorage storage = JalvibexCore.getInstance().getSessionStorage();
        // Only the running session still holds buffered logs and events, so only it is flushed
        // before its data is read.
        if (sessionId == storage.getCurrentSessionIndex()) {
            LogCapture.getInstance().flush();
            JalvibexCore.getInstance().getEventRecorder().flush();
        }

        try {
            // The session's JSON is stored unchanged, with none of the report fields that send
            // adds.
            store("sessions", storage.readSession(sessionId));
        } catch (IOException e) {
            JalvibexLogger.error(TAG, "Failed to store the session", e);
        }

        storage.removeSession(sessionId);
        resendPending();
    }

    /**
     * Sends what waits on disk, oldest first, until the server can't be reached.
     */
    public void resendPending() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // listFiles gives null when the directory has not been made yet, which ends the
                // pass at once.
                File[] files = pendingDir().listFiles();
                // The pass also ends before the first initialize and, with wifi-only upload on,
                // whenever Wi-Fi is not connected.
                if (files == null || appToken == null || !canUpload()) {
                    return;
                }

                // Names begin with a 13-digit zero-padded timestamp, so sorting by path is sorting
                // by creation time: "0999999999999-…" sorts before "1000000000000-…" as it should.
                Arrays.sort(files);
                for (File file : files) {
                    // Stopping at the first failure keeps the order: later files wait for the next
                    // pass rather than overtaking the one that failed.
                    if (!post(file)) {
                        return;
                    }
                }
            }
        });
    }

    private boolean canUpload() {
        JalvibexCore core = JalvibexCore.getInstance();
        // Without the wifi-only option any network state passes; when offline, post then fails and
        // the files stay.
        if (!core.getOptions().isWifiOnlyUpload()) {
            return true;
        }

        ConnectivityManager cm = (ConnectivityManager) core.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Needs an active, connected network whose type is Wi-Fi. A missing ConnectivityManager
        // also blocks upload.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * False when the server could not be reached, so the file stays for a later try.
     */
    private boolean post(File file) {
        JalvibexCore core = JalvibexCore.getInstance();
        // The path is the text between the first and last '-': for
        // "1700000000000-issues-0007.json" the dashes are at 13 and 20, so substring(14, 20) is
        // "issues".
        String path = file.getName().substring(file.getName().indexOf('-') + 1, file.getName().lastIndexOf('-'));
        try (InputStream in = new FileInputStream(file)) {
            byte[] body = readAll(in);
            // The endpoint string and the path are joined with nothing between them.
            Request request = new Request.Builder().url(core.getOptions().getEndpoint() + path)
                    .header("X-App-Token", appToken).post(RequestBody.create(JSON, body)).build();
            try (Response response = client.newCall(request).execute()) {
                // The body is read in full before the status is checked. The try-with-resources
                // closes the response on every path.
                String answer = response.body() == null ? "" : response.body().string();
                // Any 2xx status, and also 403, counts as taken, and the file is deleted below.
                // Every other status keeps the file and ends the pass.
                if (!response.isSuccessful() && response.code() != 403) {
                    JalvibexLogger.warn(TAG, "Server answered " + response.code() + " for " + path);
                    return false;
                }

                // An empty or non-object answer becomes an empty object, so both flags read as
                // false. An answer that starts with "{" but does not parse throws JSONException,
                // and the file stays.
                JSONObject json = answer.startsWith("{") ? new JSONObject(answer) : new JSONObject();
                if (json.optBoolean("disabled")) {
                    core.getResourceStore().setDisabled(appToken);
                }

                // Written on every accepted upload, so a later answer without the flag sets it
                // back to false.
                core.getResourceStore().setVersionTooOld(json.optBoolean("version_too_old"));
                file.delete();
                return true;
            }
        } catch (IOException | JSONException e) {
            JalvibexLogger.warn(TAG, "Failed to send " + path + ": " + e);
            return false;
        }
    }

    /**
     * Pending files are named time-path-counter.json, so that they sort in the order they were made.
     */
    private synchronized void store(String path, JSONObject body) throws IOException {
        File dir = pendingDir();
        dir.mkdirs();
        // For time 1700000000000, path "sessions" and counter 12 the name is
        // "1700000000000-sessions-0012.json". The counter wraps after 9999 in the name.
        File file = new File(dir, String.format("%013d-%s-%04d.json", System.currentTimeMillis(), path, counter++ % 10000));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(body.toString().getBytes("UTF-8"));
        }
    }

    private static File pendingDir() {
        // Lives under the app's private files directory, the same place for store and
        // resendPending.
        return new File(JalvibexCore.getInstance().getApplicationContext().getFilesDir(), "jalvibex/pending");
    }

    private static String encode(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // NO_WRAP gives one line of Base64, ready to sit in a JSON string.
            return Base64.encodeToString(readAll(in), Base64.NO_WRAP);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies 8 KiB at a time until read returns -1 at the end of the stream.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }

        return out.toByteArray();
    }
}
