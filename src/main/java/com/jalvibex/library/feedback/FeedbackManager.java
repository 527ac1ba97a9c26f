/*
 * Talks to the feedback endpoint with blocking OkHttp calls that carry the app token header.
 * fetch() gets the device's messages, and post() sends one from the user as JSON. start() runs one
 * fetch on a new thread and counts the messages marked as from "developer". It compares that count
 * with the number stored as seen and delivers any excess replies to the listener on the main
 * thread.
 */
package com.jalvibex.library.feedback;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.TraceEventSource;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.ThreadUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The device's feedback conversation with the developers.
 */
public class FeedbackManager implements TraceEventSource {
    private final OkHttpClient client = new OkHttpClient();
    private volatile String defaultGreeting;
    private volatile OnNewFeedbackListener listener;

    public void setDefaultGreeting(String greeting) {
        this.defaultGreeting = greeting;
    }

    public String getDefaultGreeting() {
        return defaultGreeting;
    }

    public void setOnNewFeedbackListener(OnNewFeedbackListener listener) {
        this.listener = listener;
    }

    /** Fetches the device's messages and hands developer replies not seen before to the listener. */
    @Override
    public void start() {
        // Read once into a local, so a listener swapped in meanwhile does not change who gets the
        // replies; with no listener, nothing is fetched.
        final OnNewFeedbackListener l = listener;
        if (l == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                notifyNewReplies(l);
            }
        }).start();
    }

    private void notifyNewReplies(final OnNewFeedbackListener l) {
        try {
            final List<String> replies = new ArrayList<>();
            JSONArray messages = fetch();
            for (int i = 0; i < messages.length(); i++) {
                if ("developer".equals(messages.getJSONObject(i).optString("from"))) {
                    replies.add(messages.getJSONObject(i).optString("text"));
                }
            }

            final int seen = JalvibexCore.getInstance().getResourceStore().getSeenFeedbackReplies();
            // Replies are matched by position, not content. Example: 5 replies with 3 seen stores
            // 5 and delivers replies 4 and 5 as subList(3, 5); fewer replies than seen stores and
            // delivers nothing.
            if (replies.size() > seen) {
                // Stored before the main-thread delivery runs, so these replies count as seen from
                // now on.
                JalvibexCore.getInstance().getResourceStore().setSeenFeedbackReplies(replies.size());
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        l.onNewFeedback(replies.subList(seen, replies.size()));
                    }
                });
            }
        } catch (IOException | JSONException e) {
            JalvibexLogger.warn("FeedbackManager", "Failed to fetch feedback: " + e);
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        return null;
    }

    public JSONArray fetch() throws IOException, JSONException {
        // The response must be a JSON object with a "messages" array, or a JSONException follows.
        return new JSONObject(call(new Request.Builder().url(url() + "?device_id=" + Jalvibex.getDeviceId()))).getJSONArray("messages");
    }

    public void post(String text) throws IOException, JSONException {
        JSONObject body = new JSONObject().put("device_id", Jalvibex.getDeviceId()).put("text", text).put("from", "user");
        // The response body is read and ignored; only a failing status throws.
        call(new Request.Builder().url(url()).post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), body.toString())));
    }

    private static String url() {
        // The endpoint option is joined without a separator, so a base ending in "/" gives
        // ".../feedback".
        return JalvibexCore.getInstance().getOptions().getEndpoint() + "feedback";
    }

    private String call(Request.Builder request) throws IOException {
        // try-with-resources closes the response on every path; any status outside 200-299 becomes
        // an IOException carrying the code.
        try (Response response = client.newCall(request.header("X-App-Token", JalvibexCore.getInstance().getAppToken()).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Server answered " + response.code());
            }

            return response.body().string();
        }
    }
}
