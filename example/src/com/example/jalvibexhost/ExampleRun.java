/*
 * Drives the whole example as a test. Robolectric creates ExampleApp, which launches the SDK, then
 * builds ExampleActivity, which files a report; the test then polls the backend's folder for it.
 */
package com.example.jalvibexhost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertTrue;

/**
 * Starts the example app and its activity under Robolectric, then waits until the backend in
 * jalvibex.example.dir has stored the report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // setup runs the activity through create, start and resume on the test thread.
        Robolectric.buildActivity(ExampleActivity.class).setup();
        File issues = new File(System.getProperty("jalvibex.example.dir"), "issues");
        // list() is null while the folder does not exist yet. The loop waits up to 100 times 100
        // ms, about ten seconds, and stops as soon as one entry appears.
        for (int i = 0; i < 100 && (issues.list() == null || issues.list().length == 0); i++) {
            Thread.sleep(100);
        }

        // Fails when the folder is still missing or empty after the wait.
        assertTrue("the backend got no report", issues.list() != null && issues.list().length > 0);
    }
}
