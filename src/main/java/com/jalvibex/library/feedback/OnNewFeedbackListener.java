/*
 * Called on the main thread with the new replies' texts, in the server's order.
 */
package com.jalvibex.library.feedback;

import java.util.List;

/**
 * The app's callback for developer replies that the SDK has not seen before.
 */
public interface OnNewFeedbackListener {
    void onNewFeedback(List<String> messages);
}
