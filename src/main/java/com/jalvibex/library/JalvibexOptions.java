/*
 * Wraps the raw launch option map and answers each option as a typed value, falling back to a
 * fixed default when the key is missing or holds a value of the wrong type. Booleans go through
 * JalvibexCore.getBooleanOption, numbers accept any Number, and severities must already be
 * IssueSeverity values. JalvibexCore builds one of these in initialize and reads it for video,
 * screenshots and the disk limit.
 */
package com.jalvibex.library;

import com.jalvibex.library.Jalvibex.Option;
import com.jalvibex.library.data.IssueSeverity;

import java.util.HashMap;

/**
 * The launch options, each read with its default.
 */
public class JalvibexOptions {
    /**
     * (String) Base URL of the SDK's backend.
     */
    public static final String Endpoint = "Endpoint";
    static final String DefaultEndpoint = "https://api.jalvibex.com/";
    private final HashMap<String, Object> options;

    public JalvibexOptions(HashMap<String, Object> options) {
        // A null map becomes an empty one, so every getter returns its default. A non-null map is
        // kept as given, so later changes the caller makes to it show through.
        this.options = options == null ? new HashMap<String, Object>() : options;
    }

    public HashMap<String, Object> getMap() {
        return options;
    }

    public String getEndpoint() {
        Object endpoint = options.get(Endpoint);
        // A missing or null value, as when ExampleApp passes an unset system property, gives
        // DefaultEndpoint; any other value goes through toString.
        String url = endpoint == null ? DefaultEndpoint : endpoint.toString();
        // Ensures a trailing slash so that paths can be appended: a value ending in "v1" becomes
        // "v1/", while "v1/" stays as it is.
        return url.endsWith("/") ? url : url + "/";
    }

    public IssueSeverity getDefaultBugSeverity() {
        return getSeverity(Option.DefaultBugPriority, IssueSeverity.Medium);
    }

    public IssueSeverity getDefaultCrashSeverity() {
        return getSeverity(Option.DefaultCrashPriority, IssueSeverity.Blocker);
    }

    public int getBackgroundRestartTimeout() {
        // Read under a literal key rather than an Option constant; a missing or non-numeric value
        // gives 60.
        return getInt("BackgroundRestartTimeout", 60);
    }

    public long getMaxDataSize() {
        Object value = options.get(Option.MaxDataSize);
        // Any Number works, so an Integer 100 gives 100L. Otherwise the default is 400 × 1024 ×
        // 1024 = 419,430,400 bytes.
        return value instanceof Number ? ((Number) value).longValue() : 400L * 1024 * 1024;
    }

    public int getMaxNetworkBodySize() {
        // The default is 1024 × 1024 = 1,048,576.
        return getInt(Option.MaxNetworkBodySize, 1024 * 1024);
    }

    public boolean isShakeToTriggerEnabled() {
        return get(Option.ShakeToTrigger, false);
    }

    public boolean isNotificationBarTriggerEnabled() {
        return get(Option.NotificationBarTrigger, false);
    }

    public boolean isCrashReportEnabled() {
        return get(Option.CrashReport, true);
    }

    public boolean isHandleAnrEnabled() {
        return get(Option.HandleAnr, false);
    }

    public boolean isAnrIgnoreDebugger() {
        return get(Option.AnrIgnoreDebugger, true);
    }

    public boolean isNdkCrashReportEnabled() {
        return get(Option.NdkCrashReport, false);
    }

    public boolean isCaptureLogsEnabled() {
        return get(Option.CaptureLogs, false);
    }

    public boolean isMonitorNetworkEnabled() {
        return get(Option.MonitorNetwork, true);
    }

    public boolean isRecordHttpBodyWithoutType() {
        return get(Option.RecordHttpBodyWithoutType, false);
    }

    public boolean isScreenshotEnabled() {
        return get(Option.ScreenshotEnabled, false);
    }

    public boolean isVideoEnabled() {
        return get(Option.VideoEnabled, true);
    }

    public boolean isViewHierarchyEnabled() {
        return get(Option.ViewHierarchyEnabled, false);
    }

    public boolean isWifiOnlyUpload() {
        return get(Option.WifiOnlyUpload, false);
    }

    public boolean isCaptureDeviceAndNetworkNames() {
        return get(Option.CaptureDeviceAndNetworkNames, false);
    }

    public boolean isRememberUserDecisionForScreenCapture() {
        return get(Option.RememberUserDecisionForScreenCapture, true);
    }

    public boolean isReportLabelsEnabled() {
        return get(Option.ReportLabelsEnabled, false);
    }

    public boolean isReportSummaryRequired() {
        return get(Option.ReportSummaryRequired, false);
    }

    public boolean isReportDescriptionRequired() {
        return get(Option.ReportDescriptionRequired, false);
    }

    public boolean isReportEmailRequired() {
        return get(Option.ReportEmailRequired, false);
    }

    public boolean isReportLabelsRequired() {
        return get(Option.ReportLabelsRequired, false);
    }

    /**
     * (Boolean) Whether the app is asked for its additional data when a report is made.
     */
    public boolean isAdditionalDataEnabled() {
        return get("AdditionalDataEnabled", false);
    }

    private boolean get(String key, boolean defaultValue) {
        return JalvibexCore.getBooleanOption(options, key, defaultValue);
    }

    /**
     * intValue keeps only the integer part, so a Double 2.9 gives 2; a missing or non-numeric
     * value gives defaultValue.
     */
    private int getInt(String key, int defaultValue) {
        Object value = options.get(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    /**
     * Only an IssueSeverity instance counts; a name string such as "High" gives the default.
     */
    private IssueSeverity getSeverity(String key, IssueSeverity defaultValue) {
        Object value = options.get(key);
        return value instanceof IssueSeverity ? (IssueSeverity) value : defaultValue;
    }
}
