/*
 * Tests the in-app feedback feature against a mock server whose dispatcher stores every POST body
 * and answers any request with all stored bodies as a "messages" array. Tests add developer
 * replies to that list, then check that the feedback screen shows them, that sending posts a user
 * message, and that new replies reach a registered listener once each. The helper await polls a
 * condition while draining the main looper, because replies arrive off the main thread.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvibex.library.activity.FeedbackActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends SdkTestBase {
    /**
     * The dispatcher thread writes to this list while the test thread reads it, so it is a
     * copy-on-write list.
     */
    private final List<String> stored = new CopyOnWriteArrayList<>();

    @Before
    public void setUpFeedback() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Only POSTs are stored, so polling GETs never grow the list: index 0 holds the
                // added reply and index 1 the first posted message.
                if (r.getMethod().equals("POST")) {
                    stored.add(r.getBody().readUtf8());
                }

                // List.toString joins the entries as "[a, b]", which is a valid JSON array because
                // each entry is itself a JSON object string.
                return new MockResponse().setBody("{\"messages\":" + stored + "}");
            }
        });
    }

    @Test
    public void feedbackScreenShowsSendsAndResumes() throws Exception {
        stored.add("{\"text\":\"Thanks\",\"from\":\"developer\"}");
        Jalvibex.launch(app, "token", options());
        var host = Robolectric.buildActivity(Activity.class).setup();
        Jalvibex.setDefaultFeedbackGreeting("Hello");
        Jalvibex.showFeedbackActivity(host.get());
        // showFeedbackActivity only starts an intent, so the test builds the activity from that
        // intent itself.
        var started = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
        var screen = Robolectric.buildActivity(FeedbackActivity.class, started).setup();
        // The host is stopped only after the feedback screen is set up, in the same order as a
        // normal switch between activities.
        host.stop();
        var feedback = screen.get();
        TextView messages = feedback.findViewById(R.id.jalvibex_feedback_messages);
        await(() -> messages.getText().toString().contains("Developer: Thanks"));
        assertEquals("Hello", ((TextView) feedback.findViewById(R.id.jalvibex_feedback_greeting)).getText().toString());

        var send = feedback.findViewById(R.id.jalvibex_feedback_send);
        // With the text field empty, the click must be refused with a toast instead of posting
        // anything.
        send.performClick();
        assertEquals(app.getString(R.string.jalvibex_feedback_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.jalvibex_feedback_text)).setText("Great");
        send.performClick();
        await(() -> messages.getText().toString().contains("You: Great"));
        // Every request should carry the app token, so checking the first request the server
        // recorded is enough.
        assertEquals("token", server.takeRequest().getHeader("X-App-Token"));
        // stored.get(1) is the body the screen posted, read after the "You: Great" line has
        // appeared.
        var posted = new JSONObject(stored.get(1));
        assertEquals(Jalvibex.getDeviceId(), posted.getString("device_id"));
        assertEquals("user", posted.getString("from"));

        // Closing the screen and bringing the host back must leave service mode off.
        feedback.finish();
        screen.pause();
        host.restart();
        assertFalse(JalvibexCore.getInstance().getResourceStore().isServiceMode(true));
    }

    @Test
    public void newRepliesReachListenerOnce() throws Exception {
        stored.add("{\"text\":\"Hi\",\"from\":\"developer\"}");
        List<List<String>> got = new ArrayList<>();
        Jalvibex.setOnNewFeedbackListener(got::add);
        Jalvibex.launch(app, "token", options());
        // Right after launch, the listener receives the added reply as a one-item list.
        await(() -> got.size() == 1);

        stored.add("{\"text\":\"Bye\",\"from\":\"developer\"}");
        // Starting the feedback manager again polls once more, and the listener must get only the
        // new reply, so "Hi" is not delivered twice.
        JalvibexCore.getInstance().getFeedbackManager().start();
        await(() -> got.size() == 2);
        assertEquals(List.of(List.of("Hi"), List.of("Bye")), got);
    }

    @Test
    public void showFeedbackBeforeLaunchOpensNothing() {
        Jalvibex.showFeedbackActivity(app);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), idling the main looper each time so
     * that posted UI updates run; the final assert fails the test if the condition never became
     * true.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(done.call());
    }
}
