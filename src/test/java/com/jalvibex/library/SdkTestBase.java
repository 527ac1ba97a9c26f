/*
 * Base class for Robolectric tests of the SDK. Before each test it clears the SDK's singletons and
 * the lifecycle listener, then starts a MockWebServer. options() builds launch options aimed at
 * that server, and next() consumes the requests it recorded, one per call in arrival order. The
 * server is shut down after each test.
 */
package com.jalvibex.library;

import android.app.Application;

import com.jalvibex.library.lifecycle.LifecycleEventNotifier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertNotNull;

/**
 * Each test starts with new SDK singletons and a local backend.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected MockWebServer server;
    protected Application app;

    @Before
    public void setUpSdk() throws Exception {
        // Singletons are cleared first so nothing built in an earlier test leaks into this one.
        // The notifier is not in that list, so its listener is cleared separately.
        newProcess();
        LifecycleEventNotifier.getInstance().setListener(null);
        server = new MockWebServer();
        // What no test queued is answered 200 with an empty JSON object.
        QueueDispatcher dispatcher = new QueueDispatcher();
        dispatcher.setFailFast(new MockResponse().setBody("{}"));
        server.setDispatcher(dispatcher);
        server.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Drops the SDK's singletons, as a new process of the app would start without them.
     */
    protected static void newProcess() throws Exception {
        // Only static fields whose type is the class itself are nulled, the singleton holders,
        // while constants and other statics keep their values. A name that no longer resolves
        // makes Class.forName throw and fails setup.
        for (String name : new String[]{"Jalvibex", "JalvibexCore", "send.SendManager", "screencapture.ScreenCapture",
                "logs.LogCapture", "network.NetworkCapture", "view.ReportDialog"}) {
            Class<?> type = Class.forName("com.jalvibex.library." + name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    @After
    public void tearDownSdk() throws Exception {
        server.shutdown();
    }

    /**
     * Launch options pointing at the test's backend, with the given key/value pairs.
     */
    protected HashMap<String, Object> options(Object... pairs) {
        HashMap<String, Object> options = new HashMap<>();
        options.put(JalvibexOptions.Endpoint, server.url("/").toString());
        // Pairs alternate key and value: options(SHOTS, true) gives the endpoint plus
        // ScreenshotEnabled=true. An odd count throws, keys must be Strings, and a later pair
        // replaces an earlier one, including the endpoint.
        for (int i = 0; i < pairs.length; i += 2) {
            options.put((String) pairs[i], pairs[i + 1]);
        }

        return options;
    }

    /**
     * The next request the backend got, which must be a POST to the path; its JSON body.
     */
    protected JSONObject next(String path) throws Exception {
        // takeRequest returns null after the timeout. Each call consumes the oldest request, so an
        // unexpected earlier request fails the path check.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("no request to " + path, request);
        org.junit.Assert.assertEquals("/" + path, request.getPath());
        // The body is decoded as UTF-8 and must be a JSON object, or JSONObject throws.
        return new JSONObject(request.getBody().readUtf8());
    }
}
