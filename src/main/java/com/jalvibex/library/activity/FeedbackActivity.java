/*
 * Runs the SDK's feedback conversation screen. onCreate marks a report as in progress, shows the
 * greeting from FeedbackManager or the built-in string, and loads the conversation; the send
 * button posts a trimmed, non-empty message. Each request runs on a new background thread, which
 * hands its results back through runOnUiThread. onPause clears the in-progress flag only when the
 * screen is closing.
 */
package com.jalvibex.library.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.R;
import com.jalvibex.library.feedback.FeedbackManager;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The feedback screen: greeting, this device's messages and a field to send a new one.
 */
public class FeedbackActivity extends Activity {
    /**
     * Taken from the core when the activity is constructed; getInstance creates the core if needed
     * and the manager is a final field, so this is never null.
     */
    private final FeedbackManager manager = JalvibexCore.getInstance().getFeedbackManager();
    private TextView messages;
    private EditText text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the SDK from restarting recording for this screen.
        JalvibexCore.getInstance().getReportingState().setReportInProgress(true);
        setContentView(R.layout.jalvibex_activity_feedback);
        getWindow().getDecorView().setBackgroundColor(JalvibexCore.getInstance().getAppearance().backgroundColor);
        // A null greeting from FeedbackManager falls back to the string resource.
        String greeting = manager.getDefaultGreeting();
        ((TextView) findViewById(R.id.jalvibex_feedback_greeting))
                .setText(greeting != null ? greeting : getString(R.string.jalvibex_feedback_greeting));
        messages = findViewById(R.id.jalvibex_feedback_messages);
        text = findViewById(R.id.jalvibex_feedback_text);
        findViewById(R.id.jalvibex_feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // A null message only fetches and shows the existing messages.
        refresh(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before the app's activity starts again, which then resumes recording.
        if (isFinishing()) {
            // isFinishing is false when the screen is only covered or recreated on rotation, so
            // the flag stays set in those cases.
            JalvibexCore.getInstance().getReportingState().setReportInProgress(false);
        }
    }

    private void send() {
        // Leading and trailing spaces are dropped, so a message of only spaces counts as empty: it
        // shows a toast and sends nothing.
        String message = text.getText().toString().trim();
        if (message.isEmpty()) {
            Toast.makeText(this, R.string.jalvibex_feedback_empty, Toast.LENGTH_SHORT).show();
        } else {
            refresh(message);
        }
    }

    /** Posts the message if any, then fetches the messages and shows them. */
    private void refresh(final String message) {
        // A fresh thread per call, since post and fetch may block and throw IOException. Two quick
        // sends run in parallel with no order between them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                load(message);
            }
        }).start();
    }

    private void load(String message) {
        try {
            if (message != null) {
                manager.post(message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs only after post returns, so a failed post leaves the typed text in
                        // place.
                        text.setText("");
                    }
                });
            }

            JSONArray list = manager.fetch();
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i < list.length(); i++) {
                JSONObject m = list.getJSONObject(i);
                // Each entry is an object. A "from" equal to "developer" picks the developer
                // format, while any other or missing value picks the user format; "text" fills the
                // format's argument, with one line per message.
                lines.append(getString("developer".equals(m.optString("from")) ? R.string.jalvibex_feedback_developer
                        : R.string.jalvibex_feedback_user, m.optString("text"))).append('\n');
            }

            // Views may only be touched on the UI thread, so the built text is handed over there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messages.setText(lines);
                }
            });
        } catch (IOException | JSONException e) {
            // Any failure in post, fetch or parsing ends the whole load with a warning, so the
            // shown messages stay as they were.
            JalvibexLogger.warn("FeedbackActivity", "Feedback failed: " + e);
        }
    }
}
