/*
 * Tests network logging: OkHttp 3 clients built through the SDK's builder hook, OkHttp 2 clients,
 * Picasso's OkHttp3Downloader and wrapped WebSockets all record calls, which then appear in the
 * "network" array of an uploaded report. A network event filter can rewrite or drop events,
 * MaxNetworkBodySize cuts bodies short, and with MonitorNetwork off nothing is recorded. The
 * logcat tests write a log file at the path named by JALVIBEX_LOGCAT and set a log filter, then
 * check which lines reach a report or a completed session. The field web is a separate mock server
 * for the app's own traffic, apart from the SDK's server.
 */
package com.jalvibex.library;

import com.jalvibex.library.Jalvibex.Option;
import com.squareup.picasso.OkHttp3Downloader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NetworkLogTest extends SdkTestBase {
    /**
     * The JUnit rule starts this server before each test and shuts it down afterward.
     */
    @Rule
    public final MockWebServer web = new MockWebServer();

    private static OkHttpClient client() {
        return Jalvibex.addNetworkLoggingToOkHttpBuilder(new OkHttpClient.Builder()).build();
    }

    private Request get(String path) {
        return new Request.Builder().url(web.url(path)).build();
    }

    /**
     * Uploads a report with a null severity and returns its network array; a test must make its
     * calls before calling this.
     */
    private JSONArray uploadedNetwork() throws Exception {
        Jalvibex.upload("Summary", "Desc", null);
        return next("issues").getJSONArray("network");
    }

    @Test
    public void okHttp3CallGoesThroughFilterIntoReport() throws Exception {
        Jalvibex.launch(app, "token", options());
        Jalvibex.setNetworkEventFilter(event -> {
            // The filter may change the event it receives; the header value it sets here is the
            // one the report must show.
            event.requestHeaders.put("Authorization", "hidden");
            // Returning null drops the event, so of the two calls only /items stays in the report.
            return event.url.endsWith("/drop") ? null : event;
        });
        OkHttpClient client = client();
        web.enqueue(new MockResponse().setResponseCode(201).setHeader("Content-Type", "text/plain").setBody("created"));
        // The empty second response answers the /drop call.
        web.enqueue(new MockResponse());
        client.newCall(new Request.Builder().url(web.url("/items")).header("Authorization", "s3")
                .post(RequestBody.create(MediaType.get("application/json"), "{\"a\":1}")).build()).execute().close();
        client.newCall(get("/drop")).execute().close();

        JSONArray network = uploadedNetwork();
        assertEquals(1, network.length());
        JSONObject event = network.getJSONObject(0);
        assertEquals(web.url("/items").toString(), event.getString("url"));
        assertEquals("POST", event.getString("method"));
        assertEquals(201, event.getInt("status"));
        // The header name is stored in lowercase, with the value the filter set instead of "s3".
        assertEquals("{\"authorization\":\"hidden\"}", event.getJSONObject("request_headers").toString());
        assertEquals("{\"a\":1}", event.getString("request_body"));
        assertEquals("created", event.getString("response_body"));
    }

    @Test
    public void bodiesAreCutAndUntypedOnesLeftOut() throws Exception {
        // With MaxNetworkBodySize 4, the logged response body "abcdefgh" is cut to "abcd", while
        // the caller still reads the whole body.
        Jalvibex.launch(app, "token", options(Option.MaxNetworkBodySize, 4));
        web.enqueue(new MockResponse().setHeader("Content-Type", "text/plain").setBody("abcdefgh"));
        assertEquals("abcdefgh", client().newCall(new Request.Builder().url(web.url("/"))
                .post(RequestBody.create(null, "untyped")).build()).execute().body().string());

        JSONObject event = uploadedNetwork().getJSONObject(0);
        assertEquals("abcd", event.getString("response_body"));
        assertFalse(event.has("request_body"));
    }

    @Test
    public void okHttp2CallIsRecorded() throws Exception {
        Jalvibex.launch(app, "token", options());
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
        Jalvibex.addNetworkLoggingToOkHttpClient(client);
        web.enqueue(new MockResponse().setResponseCode(404));
        // OkHttp 2's request builder takes the URL as a string.
        client.newCall(new com.squareup.okhttp.Request.Builder().url(web.url("/old").toString()).build()).execute();

        JSONObject event = uploadedNetwork().getJSONObject(0);
        assertEquals(web.url("/old").toString(), event.getString("url"));
        assertEquals(404, event.getInt("status"));
    }

    @Test
    public void picassoDownloaderCallIsRecorded() throws Exception {
        Jalvibex.launch(app, "token", options());
        OkHttp3Downloader downloader = new OkHttp3Downloader(new OkHttpClient());
        // The call returns true when logging was attached to the downloader.
        assertTrue(Jalvibex.addNetworkLoggingToPicassoDownloader(downloader));
        web.enqueue(new MockResponse());
        downloader.load(get("/img.png")).close();

        assertEquals(web.url("/img.png").toString(), uploadedNetwork().getJSONObject(0).getString("url"));
    }

    @Test
    public void wrappedWebSocketIsRecorded() throws Exception {
        Jalvibex.launch(app, "token", options());
        // The server side sends "hi" and then starts a close with code 1000 as soon as the socket
        // opens.
        web.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send("hi");
                webSocket.close(1000, "bye");
            }
        }));
        // Counts down twice: once for the text message and once when the close completes.
        CountDownLatch heard = new CountDownLatch(2);
        Jalvibex.newOkHttpWrappedWebSocket(new OkHttpClient(), get("/ws"), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                heard.countDown();
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the server's close finishes the closing handshake, which lets onClosed
                // fire.
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                heard.countDown();
            }
        });
        assertTrue(heard.await(10, TimeUnit.SECONDS));

        String network = uploadedNetwork().toString();
        // The report must hold the open, the "hi" message and the close as network entries.
        assertTrue(network, network.contains("ws_open") && network.contains("\"hi\"") && network.contains("ws_close"));
    }

    @Test
    public void nothingIsRecordedWithMonitorNetworkOff() throws Exception {
        Jalvibex.launch(app, "token", options(Option.MonitorNetwork, false));
        web.enqueue(new MockResponse());
        client().newCall(get("/")).execute().close();
        Jalvibex.upload("Summary", "Desc", null);

        // With monitoring off, the report has no "network" key at all, not even an empty array.
        assertFalse(next("issues").has("network"));
    }

    /**
     * The logcat stand-in's buffer: a line from before, then the given lines stamped a little later than now.
     */
    private static void logcat(String... lines) throws Exception {
        // The lines are stamped 10 seconds ahead so they fall after capture starts, while the
        // fixed 01-01 line comes before it and must be skipped.
        String later = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(System.currentTimeMillis() + 10000);
        StringBuilder text = new StringBuilder("01-01 00:00:00.000 I App: before\n");
        for (String line : lines) {
            text.append(later).append(" I ").append(line).append('\n');
        }
        Files.write(Paths.get(System.getenv("JALVIBEX_LOGCAT")), text.toString().getBytes());
    }

    private static CountDownLatch logsUntil(String last) {
        CountDownLatch seen = new CountDownLatch(1);
        // The filter signals when the last line arrives, drops any line containing "secret" and
        // uppercases the rest, so the report asserts use uppercase text.
        Jalvibex.setLogFilter(line -> {
            if (line.endsWith(last)) {
                seen.countDown();
            }
            return line.contains("secret") ? null : line.toUpperCase();
        });
        return seen;
    }

    @Test
    public void logcatLinesFromCaptureStartGoThroughFilterIntoReport() throws Exception {
        logcat("App: started", "App: secret", "App: last");
        CountDownLatch last = logsUntil("last");
        Jalvibex.launch(app, "token", options(Option.CaptureLogs, true));
        // Logs are read asynchronously, so the test waits until the filter has seen the last line
        // before uploading.
        assertTrue(last.await(10, TimeUnit.SECONDS));
        Jalvibex.upload("Summary", "Desc", null);

        String logs = next("issues").getJSONArray("logs").toString();
        assertTrue(logs, logs.contains("APP: STARTED"));
        // BEFORE is missing because its timestamp comes before capture start, and SECRET because
        // the filter returned null for it.
        assertFalse(logs, logs.contains("SECRET") || logs.contains("BEFORE"));
    }

    @Test
    public void logcatLinesGoWithTheSessionCompletedWithoutReport() throws Exception {
        logcat("App: started", "App: last");
        CountDownLatch last = logsUntil("last");
        Jalvibex.launch(app, "token", options(Option.CaptureLogs, true));
        assertTrue(last.await(10, TimeUnit.SECONDS));
        // Relaunching completes the session without a report, and the captured lines must travel
        // with that session.
        Jalvibex.relaunch(options());

        assertTrue(next("sessions").getJSONArray("logs").toString().contains("APP: STARTED"));
    }
}
