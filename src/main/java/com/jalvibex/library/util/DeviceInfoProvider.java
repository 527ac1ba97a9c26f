/*
 * Keeps a JSON description of the device, app and network for reports, rebuilt by updateDeviceInfo
 * and read by getDeviceInfo. It also compares the current screen density with the one saved in the
 * core's video state. updateDeviceInfo fills a fresh object and swaps it in at the end, so a
 * reader gets the old or the new object, never one half filled. Until the first update,
 * getDeviceInfo returns an empty object.
 */
package com.jalvibex.library.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.jalvibex.library.JalvibexCore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The device's description sent with each report.
 */
public class DeviceInfoProvider {
    /**
     * Volatile so the object published by updateDeviceInfo is seen by readers on other threads.
     */
    private volatile JSONObject deviceInfo = new JSONObject();

    public Float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public boolean isScreenDensityChanged(Context context) {
        Float saved = JalvibexCore.getInstance().getVideoState().getScreenDensity();
        // No saved density means no change. Float.equals compares exactly, so 2.0 saved against
        // 2.625 now counts as changed.
        return saved != null && !saved.equals(getScreenDensity(context));
    }

    public void saveScreenDensity(Context context) {
        JalvibexCore.getInstance().getVideoState().setScreenDensity(getScreenDensity(context));
    }

    public JSONObject getDeviceInfo() {
        return deviceInfo;
    }

    public void updateDeviceInfo(Context context) {
        // A null context keeps the previously published description.
        if (context == null) {
            return;
        }

        JSONObject info = new JSONObject();
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            info.put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL)
                    .put("os_version", Build.VERSION.RELEASE).put("api_level", Build.VERSION.SDK_INT)
                    .put("screen", metrics.widthPixels + "x" + metrics.heightPixels).put("density", metrics.density)
                    .put("locale", Locale.getDefault().toString());
            // If the package can't be found, the remaining puts are skipped, but what was filled
            // so far is still published below.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("app_package", context.getPackageName()).put("app_version", pi.versionName);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
            // "none" when there is no active network or it is not connected; otherwise the type
            // name, such as "WIFI".
            info.put("network", network == null || !network.isConnected() ? "none" : network.getTypeName());
            // The device and network names are added only when this option is on. putOpt skips
            // null values, so a missing name leaves no key.
            if (JalvibexCore.getInstance().getOptions().isCaptureDeviceAndNetworkNames()) {
                info.putOpt("device_name", Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME));
                info.putOpt("network_name", network == null ? null : network.getExtraInfo());
            }
        } catch (JSONException | android.content.pm.PackageManager.NameNotFoundException e) {
            JalvibexLogger.error("DeviceInfoProvider", "Failed to read device info", e);
        }

        deviceInfo = info;
    }
}
