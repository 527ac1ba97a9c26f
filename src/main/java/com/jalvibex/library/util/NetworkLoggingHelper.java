package com.jalvibex.library.util;

import com.squareup.picasso.OkHttp3Downloader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Hooks the app's HTTP clients into the SDK's network capture.
 */
public class NetworkLoggingHelper {
    public static OkHttpClient.Builder addToOkHttpBuilder(OkHttpClient.Builder builder) {
        return builder;
    }

    public static void addToOkHttpClient(com.squareup.okhttp.OkHttpClient client) {
    }

    public static boolean addToPicassoDownloader(OkHttp3Downloader downloader) {
        return false;
    }

    public static WebSocket newWebSocket(OkHttpClient client, Request request, WebSocketListener listener) {
        return client.newWebSocket(request, listener);
    }
}
