package com.jalvibex.library.feedback;

import com.jalvibex.library.events.TraceEventSource;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * The device's feedback conversation with the developers.
 */
public class FeedbackManager implements TraceEventSource {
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

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        return null;
    }
}
