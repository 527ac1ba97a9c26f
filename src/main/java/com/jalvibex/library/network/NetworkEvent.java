/*
 * A plain mutable holder for one network exchange, read field by field by NetworkCapture.record; a
 * filter may change it in place. status stays 0 when never set.
 */
package com.jalvibex.library.network;

import java.util.Map;

/**
 * One recorded HTTP exchange or WebSocket event, which a NetworkEventFilter may change.
 */
public class NetworkEvent {
    public String type;
    public String url;
    public String method;
    public int status;
    public Map<String, String> requestHeaders;
    public Map<String, String> responseHeaders;
    public String requestBody;
    public String responseBody;
}
