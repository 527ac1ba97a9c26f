package com.jalvibex.library;

import com.jalvibex.library.data.IssueSeverity;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends SdkTestBase {
    @Test
    public void uploadSendsBugWithSessionData() throws Exception {
        Jalvibex.launch(app, "token", options());
        Jalvibex.setEmail("a@b.c");
        Jalvibex.setAttribute("plan", "gold");
        Jalvibex.event("opened");
        Jalvibex.log("hello");
        Jalvibex.trace("level", 3);
        Jalvibex.upload("Summary", "Desc", null);

        JSONObject report = next("issues");
        assertEquals("Bug", report.getString("type"));
        assertEquals(IssueSeverity.Medium.name(), report.getString("severity"));
        assertEquals("a@b.c", report.getString("email"));
        assertEquals("gold", report.getJSONObject("attributes").getString("plan"));
        assertEquals("opened", report.getJSONArray("events").getJSONObject(0).getString("name"));
        assertTrue(report.getJSONArray("logs").toString().contains("hello"));
        assertTrue(report.getJSONArray("traces").toString().contains("level"));
    }
}
