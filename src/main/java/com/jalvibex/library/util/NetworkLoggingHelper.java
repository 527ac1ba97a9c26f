/*
 * Records HTTP exchanges and WebSocket traffic of the app's own clients as NetworkEvent entries in
 * NetworkCapture. The OkHttp 3 interceptor, the legacy com.squareup.okhttp interceptor and the
 * Picasso hook follow the same steps. The call runs first; then, only while capture is started,
 * the code copies URL, method, status, headers and a size-limited text copy of the bodies.
 * WebSocket listeners are wrapped so open, message and close events are recorded before the app's
 * listener sees them. The body limit, and whether untyped bodies are kept, are read from the core
 * options on each call.
 */
package com.jalvibex.library.util;

import android.text.TextUtils;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.network.NetworkCapture;
import com.jalvibex.library.network.NetworkEvent;
import com.squareup.picasso.OkHttp3Downloader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

/**
 * Hooks the app's HTTP clients into the SDK's network capture.
 */
public class NetworkLoggingHelper {
    /**
     * One shared interceptor, added to every OkHttp 3 builder passed in.
     */
    private static final Interceptor INTERCEPTOR = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // The call proceeds first, so it runs even with capture off and the status is known
            // before anything is recorded.
            Response response = chain.proceed(request);
            if (!NetworkCapture.getInstance().isStarted()) {
                return response;
            }

            NetworkEvent event = event("http", request.url().toString(), request.method(), response.code());
            event.requestHeaders = headers(request.headers().toMultimap());
            event.responseHeaders = headers(response.headers().toMultimap());
            RequestBody requestBody = request.body();
            // writeTo runs a second time here, after the network write. One-shot and duplex bodies
            // can't be written again, so their content is never recorded.
            if (requestBody != null && !requestBody.isOneShot() && !requestBody.isDuplex() && keepBody(requestBody.contentType() != null)) {
                Buffer buffer = new Buffer();
                // The whole request body is copied into memory; peek then keeps at most the limit.
                requestBody.writeTo(buffer);
                event.requestBody = peek(buffer);
            }

            ResponseBody responseBody = response.body();
            if (responseBody != null && keepBody(responseBody.contentType() != null)) {
                // peek buffers up to the limit from the live response source but leaves those
                // bytes for the app to read.
                event.responseBody = peek(responseBody.source());
            }

            NetworkCapture.getInstance().record(event);
            return response;
        }
    };

    public static OkHttpClient.Builder addToOkHttpBuilder(OkHttpClient.Builder builder) {
        return builder.addInterceptor(INTERCEPTOR);
    }

    public static void addToOkHttpClient(com.squareup.okhttp.OkHttpClient client) {
        // Adds to the given client's own interceptor list. Unlike the OkHttp 3 path, request
        // bodies are written again with no one-shot or duplex check.
        client.interceptors().add(new com.squareup.okhttp.Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                com.squareup.okhttp.Request request = chain.request();
                com.squareup.okhttp.Response response = chain.proceed(request);
                if (!NetworkCapture.getInstance().isStarted()) {
                    return response;
                }

                NetworkEvent event = event("http", request.urlString(), request.method(), response.code());
                event.requestHeaders = headers(request.headers().toMultimap());
                event.responseHeaders = headers(response.headers().toMultimap());
                com.squareup.okhttp.RequestBody requestBody = request.body();
                if (requestBody != null && keepBody(requestBody.contentType() != null)) {
                    Buffer buffer = new Buffer();
                    requestBody.writeTo(buffer);
                    event.requestBody = peek(buffer);
                }

                com.squareup.okhttp.ResponseBody responseBody = response.body();
                if (responseBody != null && keepBody(responseBody.contentType() != null)) {
                    event.responseBody = peek(responseBody.source());
                }

                NetworkCapture.getInstance().record(event);
                return response;
            }
        });
    }

    /**
     * Replaces the downloader's client by a copy that logs; false when it is no OkHttpClient.
     */
    public static boolean addToPicassoDownloader(OkHttp3Downloader downloader) {
        try {
            // Reads the downloader's private "client" field. If no such field exists, the
            // ReflectiveOperationException is caught and the method returns false.
            Field field = OkHttp3Downloader.class.getDeclaredField("client");
            field.setAccessible(true);
            Object client = field.get(downloader);
            // Any other value, such as null, leaves the downloader as it is and returns false.
            if (client instanceof OkHttpClient) {
                // newBuilder starts from the old client's settings, so the new client differs only
                // by the logging interceptor.
                field.set(downloader, addToOkHttpBuilder(((OkHttpClient) client).newBuilder()).build());
                return true;
            }
        } catch (ReflectiveOperationException e) {
            JalvibexLogger.error("NetworkLoggingHelper", "Failed to hook Picasso downloader", e);
        }

        return false;
    }

    public static WebSocket newWebSocket(OkHttpClient client, Request request, final WebSocketListener listener) {
        final String url = request.url().toString();
        // The app's listener is wrapped, and each recorded callback is recorded before it is
        // forwarded.
        return client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                record("ws_open", url, response.code(), null);
                listener.onOpen(webSocket, response);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Messages have status 0 and the text as body. Binary frames are stored as Base64
                // text.
                record("ws_message", url, 0, text);
                listener.onMessage(webSocket, text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                record("ws_message", url, 0, bytes.base64());
                listener.onMessage(webSocket, bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Closing and failure are only forwarded, with no event recorded.
                listener.onClosing(webSocket, code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // The close code serves as the status and the reason as the body.
                record("ws_close", url, code, reason);
                listener.onClosed(webSocket, code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                listener.onFailure(webSocket, t, response);
            }
        });
    }

    private static void record(String type, String url, int status, String body) {
        if (!NetworkCapture.getInstance().isStarted()) {
            return;
        }

        // WebSocket events have no method, so it stays null.
        NetworkEvent event = event(type, url, null, status);
        int limit = JalvibexCore.getInstance().getOptions().getMaxNetworkBodySize();
        // Cut by characters, not bytes: with a limit of 5, "abcdefgh" becomes "abcde".
        event.responseBody = body == null || body.length() <= limit ? body : body.substring(0, limit);
        NetworkCapture.getInstance().record(event);
    }

    private static NetworkEvent event(String type, String url, String method, int status) {
        NetworkEvent event = new NetworkEvent();
        event.type = type;
        event.url = url;
        event.method = method;
        event.status = status;
        return event;
    }

    /**
     * Header names are case-insensitive in HTTP, so the map looks them up without regard to case.
     */
    private static Map<String, String> headers(Map<String, List<String>> multimap) {
        // Several values of one header are joined, so two Set-Cookie values "a" and "b" become "a,
        // b". Names differing only in case share one entry, and the later one wins.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> entry : multimap.entrySet()) {
            headers.put(entry.getKey(), TextUtils.join(", ", entry.getValue()));
        }

        return headers;
    }

    private static boolean keepBody(boolean typed) {
        // Bodies with a content type are always kept; untyped ones only when the option allows it.
        return typed || JalvibexCore.getInstance().getOptions().isRecordHttpBodyWithoutType();
    }

    /**
     * Up to bodySizeLimit bytes of the source as text, leaving the source unread.
     */
    private static String peek(BufferedSource source) throws IOException {
        long limit = JalvibexCore.getInstance().getOptions().getMaxNetworkBodySize();
        // request may stop short when the body is smaller; the read below uses the buffer's real
        // size. A 300-byte body with a 1024 limit gives all 300 bytes.
        source.request(limit);
        Buffer buffer = source.buffer();
        // The buffer may already hold more than the limit, so min caps the read. Reading from a
        // clone leaves the source's own buffer untouched.
        return buffer.clone().readUtf8(Math.min(limit, buffer.size()));
    }
}
