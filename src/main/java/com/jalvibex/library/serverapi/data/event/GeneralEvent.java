/*
 * An app event with a name, optional parameters and a timestamp, built by chained calls and turned
 * into JSON. The no-argument constructor stamps the current time. withName and withParams return
 * the same object.
 */
package com.jalvibex.library.serverapi.data.event;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class GeneralEvent {
    private final long timestamp;
    private String name;
    private HashMap<String, Object> params;

    public GeneralEvent() {
        this(System.currentTimeMillis());
    }

    public GeneralEvent(long timestamp) {
        this.timestamp = timestamp;
    }

    public GeneralEvent withName(String name) {
        this.name = name;
        return this;
    }

    public GeneralEvent withParams(HashMap<String, Object> params) {
        this.params = params;
        return this;
    }

    public String getName() {
        return name;
    }

    public JSONObject toJson() throws JSONException {
        // Params are wrapped into a JSONObject and left out when null. A null name also leaves out
        // the "name" key, since put removes a key whose value is null.
        return new JSONObject().put("name", name).put("timestamp", timestamp)
                .putOpt("params", params == null ? null : JSONObject.wrap(params));
    }
}
