/*
 * Listens for battery-changed and connectivity broadcasts while started, and traces each one as a
 * "battery" level or a "connectivity" state through the core's event recorder. start() and stop()
 * register and unregister the receiver on the application context. A flag guards both, so repeated
 * calls do nothing. getEventsState() reads the same two values on demand, without waiting for a
 * broadcast.
 */
package com.jalvibex.library.events;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * While started, traces the device's battery level and connectivity into the session.
 */
public class AppStateMonitor extends BroadcastReceiver implements TraceEventSource {
    private final Application application;
    /**
     * Read and changed only under the object's lock, so a second start() cannot register twice and
     * stop() never unregisters a receiver that is not registered, which Android rejects with an
     * exception.
     */
    private boolean started;

    public AppStateMonitor(Application application) {
        this.application = application;
    }

    @Override
    public synchronized void start() {
        if (!started) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            application.registerReceiver(this, filter);
            started = true;
        }
    }

    @Override
    public synchronized void stop() {
        if (started) {
            application.unregisterReceiver(this);
            started = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the two actions in the filter arrive here, so anything that is not a battery change
        // is taken as a connectivity change.
        String key = Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()) ? "battery" : "connectivity";
        Object value = "battery".equals(key) ? batteryLevel(intent) : connectivity();
        JalvibexCore.getInstance().getEventRecorder().trace(key, new TraceEvent().withValue(value));
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        HashMap<String, TraceEvent> state = new HashMap<>();
        state.put("connectivity", new TraceEvent().withValue(connectivity()));
        // Registering a null receiver for the sticky battery intent returns its last broadcast
        // without listening; it is null if none has been sent yet.
        Intent battery = application.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            state.put("battery", new TraceEvent().withValue(batteryLevel(battery)));
        }

        return state;
    }

    private static int batteryLevel(Intent intent) {
        // The raw level, not scaled by EXTRA_SCALE; -1 when the intent carries no level extra.
        return intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }

    /**
     * "wifi", "mobile" or "none".
     */
    private String connectivity() {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, no active network, or a network that is not connected all give
        // "none"; any connected type other than Wi-Fi is reported as "mobile".
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }

        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }
}
