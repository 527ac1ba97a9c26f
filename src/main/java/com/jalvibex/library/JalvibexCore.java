/*
 * Keeps one process-wide core that owns the SDK's parts and its running state. getInstance creates
 * it lazily. The parts built in field initializers exist at once, but the application, options,
 * stores and video state stay null until initialize runs, and the trackers and dispatcher stay
 * null until their setters are called. Other classes reach every part through the getters, so
 * anything read before initialize sees null or false. Email, the pause flags and the no-video
 * reason are volatile and the attributes live in a ConcurrentHashMap, so a write on one thread is
 * seen on others without locking.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.crashes.CrashMonitor;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.events.AppStateMonitor;
import com.jalvibex.library.events.EventDispatcher;
import com.jalvibex.library.events.EventListener;
import com.jalvibex.library.events.recorder.EventRecorder;
import com.jalvibex.library.events.tracker.ActivityTracker;
import com.jalvibex.library.feedback.FeedbackManager;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.resourcestore.SessionStorage;
import com.jalvibex.library.screencapture.ScreenCapture;
import com.jalvibex.library.screencapture.SecureViewManager;
import com.jalvibex.library.screencapture.VideoState;
import com.jalvibex.library.screencapture.ViewTracker;
import com.jalvibex.library.send.NotificationHelper;
import com.jalvibex.library.send.ReportingState;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the SDK's parts and the state of the running SDK.
 */
public class JalvibexCore {
    public static final String VERSION = "2.1.1";

    /**
     * The SDK's own activities, which are never captured.
     */
    public static final Set<Class<? extends Activity>> ignoredActivityClasses = new HashSet<>(Arrays.<Class<? extends Activity>>asList(
            SendBundleActivity.class, FeedbackActivity.class, RequestPermissionsActivity.class));

    private static JalvibexCore instance;

    /**
     * These parts exist as soon as the core is built, before initialize, and live as long as it
     * does.
     */
    private final EventRecorder eventRecorder = new EventRecorder();
    private final SecureViewManager secureViewManager = new SecureViewManager();
    private final ReportingState reportingState = new ReportingState();
    private final NotificationHelper notificationHelper = new NotificationHelper();
    private final ViewTracker viewTracker = new ViewTracker();
    private final DeviceInfoProvider deviceInfoProvider = new DeviceInfoProvider();
    private final FeedbackManager feedbackManager = new FeedbackManager();
    private final CrashMonitor crashMonitor = new CrashMonitor();
    private final JalvibexAppearance appearance = new JalvibexAppearance();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(String type, Object value) {
            // The device info sent with reports follows connectivity changes.
            if ("connectivity".equals(type)) {
                deviceInfoProvider.updateDeviceInfo(application);
            }
        }
    };

    /**
     * Set by initialize or setApplication; the connectivity listener, the build UUID and the disk
     * check read it, so they need it set first.
     */
    private Application application;
    private JalvibexOptions options;
    private LaunchOptions launchOptions;
    private ResourceStore resourceStore;
    private SessionStorage sessionStorage;
    private VideoState videoState;
    private AppStateMonitor appStateMonitor;
    private ActivityTracker activityTracker;
    private EventDispatcher activityDispatcher;
    private String appToken;
    private String buildUuid;
    private volatile String email;
    /**
     * Starts as Unknown until setNoVideoReason replaces it.
     */
    private volatile NoVideoReason noVideoReason = NoVideoReason.Unknown;
    private volatile boolean paused;
    private volatile boolean inBackground;
    private boolean mainLibraryLoaded;
    private boolean ndkLibraryLoaded;
    private long recordingStartTime;

    /**
     * synchronized so that two threads calling first at once get the same core; once created it is
     * never replaced.
     */
    public static synchronized JalvibexCore getInstance() {
        if (instance == null) {
            instance = new JalvibexCore();
        }

        return instance;
    }

    /**
     * Null options, a missing key or a non-Boolean value such as the string "true" all give
     * defaultValue. Because the result is unboxed to boolean, defaultValue must not be null.
     */
    public static boolean getBooleanOption(HashMap<String, Object> options, String key, Boolean defaultValue) {
        Object value = options == null ? null : options.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void initialize(Application application, HashMap<String, Object> options, String appToken) {
        this.application = application;
        this.options = new JalvibexOptions(options);
        this.appToken = appToken;
        // The stores are built only on the first call. A later initialize swaps application,
        // options and token but keeps the stores made for the first application.
        if (resourceStore == null) {
            resourceStore = new ResourceStore(application);
            sessionStorage = new SessionStorage(application, resourceStore);
            videoState = new VideoState(resourceStore);
        }

        // CrashMonitor.install checks whether it is already the default handler, so repeated
        // initialize calls keep the first saved previous handler.
        crashMonitor.install();
    }

    public Application getApplicationContext() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public JalvibexOptions getOptions() {
        return options;
    }

    public void setLaunchOptions(LaunchOptions launchOptions) {
        this.launchOptions = launchOptions;
    }

    public ResourceStore getResourceStore() {
        return resourceStore;
    }

    public SessionStorage getSessionStorage() {
        return sessionStorage;
    }

    public VideoState getVideoState() {
        return videoState;
    }

    public EventRecorder getEventRecorder() {
        return eventRecorder;
    }

    public SecureViewManager getSecureViewManager() {
        return secureViewManager;
    }

    public ReportingState getReportingState() {
        return reportingState;
    }

    public NotificationHelper getNotificationHelper() {
        return notificationHelper;
    }

    public ViewTracker getViewTracker() {
        return viewTracker;
    }

    public DeviceInfoProvider getDeviceInfoProvider() {
        return deviceInfoProvider;
    }

    public FeedbackManager getFeedbackManager() {
        return feedbackManager;
    }

    public CrashMonitor getCrashMonitor() {
        return crashMonitor;
    }

    public JalvibexAppearance getAppearance() {
        return appearance;
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    public AppStateMonitor getAppStateMonitor() {
        return appStateMonitor;
    }

    public void setAppStateMonitor(AppStateMonitor appStateMonitor) {
        this.appStateMonitor = appStateMonitor;
    }

    public ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    public void setActivityTracker(ActivityTracker activityTracker) {
        this.activityTracker = activityTracker;
    }

    public EventDispatcher getActivityDispatcher() {
        return activityDispatcher;
    }

    public void setActivityDispatcher(EventDispatcher activityDispatcher) {
        this.activityDispatcher = activityDispatcher;
    }

    public String getAppToken() {
        return appToken;
    }

    public String getBuildUuid() {
        return buildUuid;
    }

    public void setBuildUuid(String buildUuid) {
        this.buildUuid = buildUuid;
    }

    public void useAppTokenAsBuildUuid(String appToken) {
        this.buildUuid = appToken;
    }

    /**
     * Derived from the app's package and version code, so that each build of the app has its own.
     */
    public String getDefaultBuildUuid() {
        try {
            PackageInfo pi = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            // nameUUIDFromBytes gives a name-based UUID, so the same package and version code
            // always give the same value. For example, com.example.jalvibexhost at version code 7
            // hashes the bytes of "com.example.jalvibexhost:7".
            return UUID.nameUUIDFromBytes((application.getPackageName() + ":" + pi.getLongVersionCode()).getBytes()).toString();
        } catch (Exception e) {
            // Any exception yields null, including an unknown package or a call before initialize,
            // when application is null.
            return null;
        }
    }

    public String getSessionUuid() {
        // Null before initialize; otherwise the UUID that SessionStorage holds for its current
        // session index.
        return sessionStorage == null ? null : sessionStorage.getSessionUuid(sessionStorage.getCurrentSessionIndex());
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Object getAttribute(String key) {
        // get(null) on a ConcurrentHashMap would throw, so a null key answers null here.
        return key == null ? null : attributes.get(key);
    }

    /**
     * A null value removes the attribute.
     */
    public void setAttribute(String key, Object value) {
        // ConcurrentHashMap rejects null keys and values, hence the early return here and the
        // removal instead of put for a null value.
        if (key == null) {
            return;
        }

        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    public void clearAllAttributes() {
        attributes.clear();
    }

    public HashMap<String, Object> getAttributes() {
        // A snapshot copy: later changes to the attributes do not show in it, and changes to it do
        // not reach the core.
        return new HashMap<>(attributes);
    }

    public NoVideoReason getNoVideoReason() {
        return noVideoReason;
    }

    public void setNoVideoReason(NoVideoReason noVideoReason) {
        this.noVideoReason = noVideoReason;
    }

    public boolean isSuspended() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public boolean isResumed() {
        // Resumed only when neither paused nor in background. isSuspended looks at paused alone,
        // so a backgrounded but unpaused SDK is neither suspended nor resumed.
        return !paused && !inBackground;
    }

    public boolean isDisabled() {
        // False before initialize; afterwards the ResourceStore decides for the current app token.
        return resourceStore != null && resourceStore.isDisabled(appToken);
    }

    public boolean isVersionTooOld() {
        return resourceStore != null && resourceStore.isVersionTooOld();
    }

    public boolean isWrapper(String type) {
        Object info = options == null ? null : options.getMap().get("wrapper_info");
        // Expects options to hold "wrapper_info" as a Map. The result is true only when that map's
        // "type" entry equals type, which must not be null.
        return info instanceof Map && type.equals(((Map<?, ?>) info).get("type"));
    }

    public void setNativeLibrariesLoaded(boolean mainLibraryLoaded, boolean ndkLibraryLoaded) {
        this.mainLibraryLoaded = mainLibraryLoaded;
        this.ndkLibraryLoaded = ndkLibraryLoaded;
    }

    public InternalVideoMode getVideoMode() {
        // Fallback needs all three conditions: options set, VideoEnabled (true unless turned off),
        // and the main native library reported loaded through setNativeLibrariesLoaded. Anything
        // else gives None.
        return options != null && options.isVideoEnabled() && mainLibraryLoaded ? InternalVideoMode.Fallback : InternalVideoMode.None;
    }

    /**
     * Low when the free space left for the SDK's data is below MaxDataSize.
     */
    public DiskMemoryLevel getDiskMemoryLevel() {
        // Needs initialize first. With the default MaxDataSize of 400 MiB, 300 MiB of usable space
        // gives Low and 500 MiB gives Normal.
        return application.getFilesDir().getUsableSpace() < options.getMaxDataSize() ? DiskMemoryLevel.Low : DiskMemoryLevel.Normal;
    }

    public Bitmap getScreenshot() {
        // No screenshot before initialize, when ScreenshotEnabled is off (its default), or before
        // an activity dispatcher is set. Otherwise ScreenCapture takes it from the dispatcher's
        // top activity.
        if (options == null || !options.isScreenshotEnabled() || activityDispatcher == null) {
            return null;
        }

        return ScreenCapture.getInstance().takeScreenshot(activityDispatcher.getTopActivity());
    }

    public void setRecordingStarted(boolean started) {
        // Only a start stamps the time; passing false leaves the last start time as it was.
        if (started) {
            recordingStartTime = System.currentTimeMillis();
        }
    }

    public long getRecordingStartTime() {
        return recordingStartTime;
    }

    public void addTraceEvents(HashMap<String, TraceEvent> traceEvents) {
        // Overwrites any entries already under these two keys in the caller's map.
        traceEvents.put("in_background", new TraceEvent().withValue(inBackground));
        traceEvents.put("paused", new TraceEvent().withValue(paused));
    }

    /**
     * The service mode asked for by a repeated launch, kept for the next launch.
     */
    public void setServiceMode(boolean serviceMode) {
        // Needs initialize first, since resourceStore is null until then.
        resourceStore.setServiceMode(serviceMode);
    }

    public void setLastVideoTimestamp(long timestamp) {
        // Needs initialize first, since videoState is null until then.
        videoState.setLastVideoTimestamp(timestamp);
    }
}
