/*
 * Wraps one private SharedPreferences file with a getter and a setter for each key, so the values
 * survive process restarts. Most setters use apply, which writes to disk in the background. The
 * crash fields and the session index use commit, which blocks until the write finishes, so they
 * are on disk when the call returns. Getters with a boxed return type give null for a key that was
 * never stored, which keeps "unset" apart from a stored zero or false. The device id is created on
 * first request and is the only value clean keeps.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's flags and values that outlive the process.
 */
public class ResourceStore {
    private static final String DEVICE_ID = "deviceId";
    private static final String BACKGROUND_TIMESTAMP = "backgroundTimestamp";
    /**
     * Every read and write goes through this one preferences file, named "jalvibex" and private to
     * the app.
     */
    private final SharedPreferences prefs;

    public ResourceStore(Context context) {
        prefs = context.getSharedPreferences("jalvibex", Context.MODE_PRIVATE);
    }

    /**
     * True when anything at all is stored.
     */
    public boolean hasData() {
        // The device id counts too, so after clean this stays true whenever an id had been stored.
        return !prefs.getAll().isEmpty();
    }

    /**
     * Removes everything but the device id.
     */
    public void clean() {
        String deviceId = prefs.getString(DEVICE_ID, null);
        // The id is read before the clear. Android applies an editor's clear before its other
        // edits, whatever the call order, so the put survives the clear.
        prefs.edit().clear().putString(DEVICE_ID, deviceId).apply();
    }

    /**
     * Synchronized so that two first calls can't each create a different random id. apply updates
     * the in-memory value at once, so the next read sees the new id before it reaches disk.
     */
    public synchronized String getDeviceId() {
        String id = prefs.getString(DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID, id).apply();
        }

        return id;
    }

    public String getVersion() {
        return prefs.getString("version", null);
    }

    public void setVersion(String version) {
        prefs.edit().putString("version", version).apply();
    }

    public void setLaunchCounter(int counter) {
        prefs.edit().putInt("launchCounter", counter).apply();
    }

    public boolean isReportPending() {
        return prefs.getBoolean("reportPending", false);
    }

    public void setReportPending(boolean pending) {
        prefs.edit().putBoolean("reportPending", pending).apply();
    }

    public boolean isStopped() {
        return prefs.getBoolean("stopped", false);
    }

    public void setStopped(boolean stopped) {
        prefs.edit().putBoolean("stopped", stopped).apply();
    }

    public boolean wasCrashed() {
        return prefs.getBoolean("crashed", false);
    }

    public void setCrashed(boolean crashed) {
        prefs.edit().putBoolean("crashed", crashed).commit();
    }

    public void setCrashRecordingStart(long time) {
        prefs.edit().putLong("crashRecordingStart", time).commit();
    }

    public void setCrashTimestamp(long time) {
        prefs.edit().putLong("crashTimestamp", time).commit();
    }

    public void setCrashSessionIndex(int index) {
        prefs.edit().putInt("crashSessionIndex", index).commit();
    }

    public Long getBackgroundTimestamp() {
        // The contains check separates a stored 0, which returns 0L, from a key never written,
        // which returns null.
        return prefs.contains(BACKGROUND_TIMESTAMP) ? prefs.getLong(BACKGROUND_TIMESTAMP, 0) : null;
    }

    public void setBackgroundTimestamp(long time) {
        prefs.edit().putLong(BACKGROUND_TIMESTAMP, time).apply();
    }

    public void clearBackgroundTimestamp() {
        prefs.edit().remove(BACKGROUND_TIMESTAMP).apply();
    }

    public boolean isServiceMode(boolean defaultValue) {
        // The caller's default applies only while the key has never been stored.
        return prefs.getBoolean("serviceMode", defaultValue);
    }

    public void setServiceMode(boolean serviceMode) {
        prefs.edit().putBoolean("serviceMode", serviceMode).apply();
    }

    public void setResetVideoCaptureDecision(boolean reset) {
        prefs.edit().putBoolean("resetVideoCaptureDecision", reset).apply();
    }

    /**
     * Drops the kept screen-capture decision when resetVideoCapturePermissionDecision asked for it.
     */
    public void applyResetVideoCaptureDecision() {
        // The flag comes from setResetVideoCaptureDecision. Both keys go in one edit, so the reset
        // happens once. After it, getVideoCaptureDecision returns null until a new decision is
        // set.
        if (prefs.getBoolean("resetVideoCaptureDecision", false)) {
            prefs.edit().remove("videoCaptureDecision").remove("resetVideoCaptureDecision").apply();
        }
    }

    public Boolean getVideoCaptureDecision() {
        // null means no decision has been kept yet.
        return prefs.contains("videoCaptureDecision") ? prefs.getBoolean("videoCaptureDecision", false) : null;
    }

    public void setVideoCaptureDecision(boolean granted) {
        prefs.edit().putBoolean("videoCaptureDecision", granted).apply();
    }

    public int getSessionIndex() {
        // Returns 0 before any session. SessionStorage.nextSession adds one to it, so the first
        // session folder is "1".
        return prefs.getInt("sessionIndex", 0);
    }

    public void setSessionIndex(int index) {
        // commit puts the new index on disk before SessionStorage.nextSession writes the new
        // folder's uuid.
        prefs.edit().putInt("sessionIndex", index).commit();
    }

    public Float getScreenDensity() {
        return prefs.contains("screenDensity") ? prefs.getFloat("screenDensity", 0) : null;
    }

    public void setScreenDensity(Float density) {
        prefs.edit().putFloat("screenDensity", density).apply();
    }

    /**
     * The server's last answer: this token was refused.
     */
    public boolean isDisabled(String appToken) {
        // Only the token last passed to setDisabled counts, and a null token is never disabled.
        // For example, after setDisabled("a"), isDisabled("b") is false.
        return appToken != null && appToken.equals(prefs.getString("disabledToken", null));
    }

    public void setDisabled(String appToken) {
        prefs.edit().putString("disabledToken", appToken).apply();
    }

    public boolean isVersionTooOld() {
        return prefs.getBoolean("versionTooOld", false);
    }

    public void setVersionTooOld(boolean tooOld) {
        prefs.edit().putBoolean("versionTooOld", tooOld).apply();
    }

    public boolean isBackupRequested() {
        return prefs.getBoolean("backupRequested", false);
    }

    public void setBackupRequested(boolean requested) {
        prefs.edit().putBoolean("backupRequested", requested).apply();
    }

    public int getSeenFeedbackReplies() {
        return prefs.getInt("seenFeedbackReplies", 0);
    }

    public void setSeenFeedbackReplies(int count) {
        prefs.edit().putInt("seenFeedbackReplies", count).apply();
    }
}
