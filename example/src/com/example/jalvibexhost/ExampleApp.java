/*
 * Starts the SDK once, when the application is created, with the app token and an option map that
 * names the backend endpoint.
 */
package com.example.jalvibexhost;

import android.app.Application;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexOptions;

import java.util.HashMap;

/**
 * The example host app: launches the SDK against the backend named by the jalvibex.endpoint property.
 */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        HashMap<String, Object> options = new HashMap<>();
        // An unset property gives null, and JalvibexOptions.getEndpoint then falls back to its
        // default endpoint.
        options.put(JalvibexOptions.Endpoint, System.getProperty("jalvibex.endpoint"));
        Jalvibex.launch(this, "example-token", options);
    }
}
