/*
 * Static facade and singleton recording state machine for an in-app issue-reporting SDK. A launch
 * call initializes the core, loads native libraries, restores persisted state and installs
 * listeners, then either resumes recording or restarts it as a new session. Recording moves from
 * Paused to ListenersResumed to ScreenCaptureResumeStarted to ScreenCaptureResumeFinished;
 * PauseRequested marks a stop that was asked for before capture finished starting. Activity
 * callbacks, app state events, shake detection and crash callbacks all drive startWithActivity and
 * stopWithCallback under one shared lock. Reports stop recording, go through sendBundle to
 * SendManager, and usually end with restart() opening a new session.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.attachment.AttachmentUtils;
import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.crashes.CrashHandler;
import com.jalvibex.library.crashes.CrashMonitor;
import com.jalvibex.library.data.AdditionalDataCapture;
import com.jalvibex.library.data.AppLifecycleListener;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.ReportType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.ActivityEventListener;
import com.jalvibex.library.events.AppStateMonitor;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.CompositeEventListener;
import com.jalvibex.library.events.EventDispatcher;
import com.jalvibex.library.events.EventListener;
import com.jalvibex.library.events.LifecycleHook;
import com.jalvibex.library.events.TraceEventSource;
import com.jalvibex.library.events.TraceProvider;
import com.jalvibex.library.events.recorder.EventRecorder;
import com.jalvibex.library.events.tracker.ActivityTracker;
import com.jalvibex.library.feedback.OnNewFeedbackListener;
import com.jalvibex.library.lifecycle.LifecycleEventListener;
import com.jalvibex.library.lifecycle.LifecycleEventNotifier;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.logs.LogCapture;
import com.jalvibex.library.logs.LogFilter;
import com.jalvibex.library.natives.NativeCrashProcessor;
import com.jalvibex.library.natives.NativeLibLoader;
import com.jalvibex.library.network.NetworkCapture;
import com.jalvibex.library.network.NetworkEventFilter;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.screencapture.ScreenCapture;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.send.SendManager;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ExceptionUtils;
import com.jalvibex.library.util.InstantAppChecker;
import com.jalvibex.library.util.NetworkLoggingHelper;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.ProcessUtils;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.ThreadUtils;
import com.jalvibex.library.util.gui.ActivityStateUtils;
import com.jalvibex.library.util.gui.ViewUtils;
import com.jalvibex.library.view.ReportDialog;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.seismic.ShakeDetector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Jalvibex SDK
 */
public class Jalvibex {
    /**
     * Holds the ServiceMode option read by a launch call made while already launched; startCapture
     * applies it to the core on the next capture start and then clears the field.
     */
    public static class ServiceModeFlag {
        public ServiceModeFlag(boolean serviceMode) {
            this.enabled = serviceMode;
        }

        public final boolean enabled;
    }

    /**
     * Supported StopRecording modes
     */
    public enum StopReason {
        /**
         * Reporting
         */
        Reporting,

        /**
         * Background
         */
        Background,

        /**
         * Internal UI
         */
        InternalUI,

        /**
         * Resources Insufficiency
         */
        ResourcesInsufficiency,

        /**
         * Other
         */
        Other,
    }

    /**
     * Jalvibex states
     */
    public enum JalvibexState {
        /**
         * Paused
         */
        Paused,

        /**
         * ListenersResumed
         */
        ListenersResumed,

        /**
         * ScreenCaptureResumeStarted
         */
        ScreenCaptureResumeStarted,

        /**
         * ScreenCaptureResumeFinished
         */
        ScreenCaptureResumeFinished,

        /**
         * PauseRequested
         */
        PauseRequested,
    }

    /**
     * Options keys
     */
    public static class Option {
        /**
         * (Boolean) Enable screenshot capturing for crash reports
         */
        public static final String ScreenshotEnabled = "ScreenshotEnabled";

        /**
         * (Boolean value) True - ignore ANR if the application is being debugged
         */
        public static final String AnrIgnoreDebugger = "AnrIgnoreDebugger";

        /**
         * (Boolean value) Enable capturing of logs from the device
         */
        public static final String CaptureLogs = "CaptureLogs";

        /**
         * (Boolean value) True - Includes device's technical and network data to report
         */
        public static final String CaptureDeviceAndNetworkNames = "CaptureDeviceAndNetworkNames";

        /**
         * (IssueSeverity) Default bug IssueSeverity value
         */
        public static final String DefaultBugPriority = "JalvibexDefaultBugPriority";

        /**
         * (IssueSeverity) Default crash IssueSeverity value
         */
        public static final String DefaultCrashPriority = "JalvibexDefaultCrashPriority";

        /**
         * (Boolean) Enable ANR handling
         */
        public static final String HandleAnr = "HandleAnr";

        /**
         * (Integer value) Log level.
         *
         * @see JalvibexLogLevel
         */
        public static final String LogLevel = "LogLevel";

        /**
         * (Long value) Max data stored on device
         */
        public static final String MaxDataSize = "MaxDataSize";

        /**
         * (Int value) Maximum time of all videos
         */
        public static final String MaxRecordingTime = "MaxRecordingTime";

        /**
         * (Boolean value) Enable native crashes handling
         */
        public static final String NdkCrashReport = "NdkCrashReport";

        /**
         * Show report by shaking
         */
        public static final String ShakeToTrigger = "ShakeToReport";

        /**
         * Show report dialog from notification bar
         */
        public static final String NotificationBarTrigger = "NotificationBarTrigger";

        /**
         * (Boolean value) Enable monitoring of the application network activity
         */
        public static final String MonitorNetwork = "MonitorNetwork";

        /**
         * (Boolean value) Obsolete. The option has no effect.
         */
        @Deprecated
        public static final String UseSdCard = "UseSdCard";

        /**
         * (Integer value) Defines video mode. VideoMode chooses FallbackVideoMode or ExtendedVideoMode
         * based on Android version.
         *
         * @see com.jalvibex.library.data.VideoMode
         */
        public static final String FallbackVideoMode = "FallbackVideoMode";

        /**
         * (Integer value) Defines video mode. VideoMode chooses FallbackVideoMode or ExtendedVideoMode
         * based on Android version.
         *
         * @see com.jalvibex.library.data.VideoMode
         */
        public static final String ExtendedVideoMode = "ExtendedVideoMode";

        /**
         * (Integer value) Defines video mode. VideoMode chooses FallbackVideoMode or ExtendedVideoMode
         * based on Android version.
         *
         * @see com.jalvibex.library.data.VideoMode
         */
        public static final String VideoMode = "VideoMode";

        /**
         * (Boolean value) The option specifies whether video capture should be enabled
         */
        public static final String VideoEnabled = "VideoEnabled";

        /**
         * (Integer value) Video resolution as a value between 0 and 100. 100 represents full resolution.
         */
        public static final String VideoScale = "VideoScale";

        /**
         * (Integer value) Video frame rate.
         */
        public static final String FrameRate = "FrameRate";

        /**
         * (Integer value) Set max body size limit for recorded Http requests/responses.
         */
        public static final String MaxNetworkBodySize = "bodySizeLimit";

        /**
         * (Boolean) Sets whether report description is required.
         */
        public static final String ReportDescriptionRequired = "ReportDescriptionRequired";

        /**
         * (Boolean) Sets whether report summary is required.
         */
        public static final String ReportSummaryRequired = "ReportSummaryRequired";

        /**
         * (Boolean) Sets whether report labels support is enabled.
         */
        public static final String ReportLabelsEnabled = "ReportLabelsEnabled";

        /**
         * (Boolean) Sets whether report labels are required.
         */
        public static final String ReportLabelsRequired = "ReportLabelsRequired";

        /**
         * (Boolean) Sets whether report email is required.
         */
        public static final String ReportEmailRequired = "ReportEmailRequired";

        /**
         * (Boolean) Enable show preferred priorities on top of the priority selector
         */
        public static final String ReportPrioritySelector = "JalvibexReportPrioritySelector";

        /**
         * (Boolean) Enable capturing of http body for requests with text-related MIME types
         */
        public static final String RecordHttpBodyWithoutType = "RecordHttpBodyWithoutType";

        /**
         * (Boolean) Enable crash reporting
         */
        public static final String CrashReport = "CrashReport";

        /**
         * (Boolean value) Remember user's permission decision for video capturing
         */
        public static final String RememberUserDecisionForScreenCapture = "RememberUserDecisionForScreenCapture";

        /**
         * (Boolean value) Enable upload for Wi-Fi only
         */
        public static final String WifiOnlyUpload = "WifiOnlyUpload";

        /**
         * (Boolean value) Capture Service mode
         */
        public static final String ServiceMode = "ServiceMode";

        /**
         * (Boolean value) Enable capturing of the view hierarchy
         */
        public static final String ViewHierarchyEnabled = "ViewHierarchyEnabled";
    }

    /**
     * Public tag for Android Log messages aimed at the host app's developer, while internal
     * diagnostics go through JalvibexLogger with fallbackTag.
     */
    public static final String TAG = "Jalvibex";
    private static final String fallbackTag = "Bugseee";
    /**
     * Created lazily by getInstance() and kept for the life of the process, so every static API
     * call shares this one set of recording state.
     */
    private static Jalvibex instance;
    /**
     * Every LifecycleHook started and stopped together with recording, also read as trace sources
     * by traceProvider. setupListeners fills it, and each add there is guarded by its own check so
     * that repeated setup does not add a source twice.
     */
    private final ArrayList<TraceEventSource> listeners = new ArrayList<>();
    /**
     * Current recording phase; volatile because onSendBundleStarted reads it without holding the
     * lock. All writes go through setState so that previousState stays in step.
     */
    private volatile JalvibexState state = JalvibexState.Paused;
    /**
     * The state held before the most recent real transition; handleAppStateChange restores it when
     * a pending stop is cancelled by a return to the foreground.
     */
    private volatile JalvibexState previousState;
    /**
     * Guards state transitions, activityStarted, additionalDataCapture and the whole launch
     * sequence; the callbacks that start or stop recording all synchronize on it.
     */
    private final Object lock = new Object();
    private final Object captureLock = new Object();
    /**
     * Set on the first launch and not cleared by stop(), so relaunch() uses it to tell whether
     * launch ever ran and to get back the Application.
     */
    private WeakReference<Application> appContextRef;
    private AdditionalDataCapture additionalDataCapture;
    /**
     * True only after a complete first launch; stop() clears it. Most public methods log a warning
     * and return while it is false.
     */
    private volatile boolean launched;
    private CrashHandler crashHandler;
    /**
     * Makes startWithActivity write the opening video marker only the first time listeners start
     * after a launch; stop() resets it so the next launch writes a new one.
     */
    private boolean reportingActive = false;
    private ShakeDetector shakeDetector;
    /**
     * Most recently resumed activity (or the launch activity); hosts the report screen and dialog
     * and is the capture target when no activity is passed in.
     */
    private WeakReference<Activity> lastActivityRef;
    private final EventDispatcher eventDispatcher = new EventDispatcher();
    private ScreenCapture screenCapture;
    private LogCapture logCapture;
    /**
     * Non-null only between a repeated launch call and the next startCapture, which consumes it.
     */
    private ServiceModeFlag pendingServiceMode;
    /**
     * Set by the Activity overloads of launch; lets checkIdleStop treat the last activity as
     * started even when the dispatcher has counted no started activity.
     */
    private boolean launchedFromActivity;

    /**
     * Set when onActivityCreated already started capture for an activity, so that the following
     * onActivityStarted does not start it again; every onActivityStopped clears it.
     */
    private boolean activityStarted;
    /**
     * True while the SDK's own report or feedback screen owns the flow; foreground events then do
     * not restart recording. setServiceModeInternal mirrors it into ResourceStore so it survives
     * process restarts.
     */
    private boolean serviceMode;

    /**
     * Result of launch-time checks. needToRestart selects restart() (new session) over resuming,
     * sendPending asks for the current session to be completed first, and reportHandled records
     * that a pending native crash was processed.
     */
    public static class RestartDecision {
        public boolean needToRestart;
        public boolean sendPending;
        public boolean reportHandled;

        public RestartDecision(boolean needToRestart) {
            this.needToRestart = needToRestart;
        }
    }

    /**
     * Receives the capture start notice and finishes the transition to
     * ScreenCaptureResumeFinished.
     */
    private final ScreenCapture.ScreenCaptureListener screenCaptureListener = new ScreenCapture.ScreenCaptureListener() {
        @Override
        public void onRecordingStarted(boolean scaled) {
            JalvibexCore core = JalvibexCore.getInstance();
            // Only the RecordingNotStarted reason, which restart() sets, is cleared once frames
            // arrive; any other no-video reason is kept.
            if (core.getNoVideoReason() == NoVideoReason.RecordingNotStarted) {
                core.setNoVideoReason(NoVideoReason.Unknown);
            }

            synchronized (lock) {
                // A backup left by ServiceSetup is applied once recording is running, and sends
                // that were waiting on it are retried.
                if (ServiceSetup.hasPendingBackup(core.getResourceStore())) {
                    ServiceSetup.applyBackup(core);
                    SendManager.getInstance().resendPending();
                }

                // The old state is captured before the transition because a stop requested during
                // startup (PauseRequested) can only be carried out once the state is
                // ScreenCaptureResumeFinished, the only state in which stopWithCallback calls
                // performStop.
                JalvibexState oldState = state;
                setState(JalvibexState.ScreenCaptureResumeFinished);
                if (oldState == JalvibexState.PauseRequested) {
                    stopOnMainThread(true, StopReason.Other, null);
                } else if (getApplication() != null) {
                    if (core.getOptions().isShakeToTriggerEnabled()) {
                        SensorManager sensorManager = (SensorManager) getApplication().getSystemService(Context.SENSOR_SERVICE);
                        // From API 31 the detector is started with an explicit SENSOR_DELAY_GAME
                        // rate; on older versions the library's default rate is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            shakeDetector.start(sensorManager, SensorManager.SENSOR_DELAY_GAME);
                        } else {
                            shakeDetector.start(sensorManager);
                        }
                    }

                    // Shows the notification-bar trigger when that option is on and an activity is
                    // visible.
                    checkIdleStop();
                }
            }

            // The wrapper adapter is told about the start only when the core reports that matching
            // wrapper is in use.
            if (core.isWrapper("unity")) {
                JalvibexUnityAdapter.onRecordingStarted(scaled);
            }
        }
    };

    /**
     * Handles an unhandled crash: recording is stopped with capture notification, a Crash bundle
     * is sent with the default crash severity and the video state, and crash markers are persisted
     * for the next launch.
     */
    private final CrashMonitor.CrashListener crashListener = new CrashMonitor.CrashListener() {
        @Override
        public void onCrash(CrashInfo ci) {
            stopOnMainThread(true, StopReason.Other, null);

            JalvibexCore core = JalvibexCore.getInstance();

            // The session index is read before nextSession() so that the stored crash session
            // index points at the session in which the crash happened.
            int sessionId = core.getSessionStorage().getCurrentSessionIndex();
            ci.uuid = core.getSessionUuid();
            SendBundleInfo sendBundle = new SendBundleInfo(core.getNoVideoReason(), ci.exception.name,
                    ci.exception.reason, core.getOptions().getDefaultCrashSeverity());
            sendBundle.Type = IssueType.Crash;
            sendBundle.CrashInfo = ci;
            sendBundle.Email = core.getEmail();

            // dialogDismissed=true makes sendBundle hand the bundle to SendManager rather than
            // only completing the session.
            uploadBundleAsync(sendBundle, true);

            core.getSessionStorage().nextSession();
            // These persisted values let the next launch see wasCrashed() and dispatch
            // RelaunchedAfterCrash.
            core.getResourceStore().setCrashed(true);
            core.getResourceStore().setCrashRecordingStart(core.getRecordingStartTime());
            core.getResourceStore().setCrashTimestamp(System.currentTimeMillis());
            core.getResourceStore().setCrashSessionIndex(sessionId);
        }
    };

    /**
     * Part of the composite listener on the event recorder; events before launch are dropped and
     * only "app_state" events are acted on.
     */
    private final EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(final String type, final Object value) {
            if (!launched) {
                return;
            }

            if ("app_state".equals(type)) {
                // Handling is posted to the main thread because it starts or stops capture and
                // touches activity state; any Exception or OutOfMemoryError is logged and does not
                // propagate.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleAppStateChange(EventRecorder.AppStateChange.parse(value.toString()));
                        } catch (Exception | OutOfMemoryError e) {
                            JalvibexLogger.error(fallbackTag, "Failed to handle app state change.", e);
                        }
                    }
                });
            }
        }
    };

    /**
     * A shake opens the report flow with ShakeDevice as the source and no caller origin, since no
     * app frame triggered it.
     */
    private final ShakeDetector.Listener shakeListener = new ShakeDetector.Listener() {
        @Override
        public void hearShake() {
            showReportInternal(ReportType.ShakeDevice, null, null);
        }
    };

    private final AppLifecycleListener lifecycleListener = new AppLifecycleListener() {
        @Override
        public void onFirstActivityCreated(Bundle savedInstanceState) {
            if (savedInstanceState == null) {
                ScreenCapture.getInstance().setFreshStart(true);
            }
        }
    };

    /**
     * Forwards activity events to the activity tracker, screen capture, view tracker and secure
     * view manager, and starts capture on new activities while a start is pending.
     */
    private final ActivityEventListener activityCallbacks = new ActivityEventListener() {
        @Override
        public void onActivityResumed(Activity activity) {
            // Each resume replaces the last activity, so the report flow always opens over the
            // most recently resumed screen.
            lastActivityRef = new WeakReference<>(activity);
            JalvibexLogger.log(fallbackTag, "mLastActivity is set to " + activity + " in onActivityResumed()", true);
            if (JalvibexCore.getInstance().getActivityTracker() != null) {
                JalvibexCore.getInstance().getActivityTracker().onActivityResumed(activity);
            }

            if (screenCapture != null) {
                screenCapture.getActivityCallbacks().onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (lock) {
                // A restored activity means this is not a fresh start for the capture.
                if (savedInstanceState != null) {
                    ScreenCapture.getInstance().setFreshStart(false);
                }

                // Capture is started on the new activity only while listeners run but capture has
                // not finished starting, for example after startCapture returned because no
                // activity was available.
                if (state == JalvibexState.ListenersResumed || state == JalvibexState.ScreenCaptureResumeStarted) {
                    startWithActivity(activity);
                    activityStarted = true;
                }
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (lock) {
                // startCapture does not start capture while a RequestPermissionsActivity is
                // present or visible, so when one is destroyed during a pending start the start is
                // retried against the last activity.
                if ((activity instanceof RequestPermissionsActivity) &&
                        (state == JalvibexState.ListenersResumed || state == JalvibexState.ScreenCaptureResumeStarted)) {
                    JalvibexLogger.log(fallbackTag, "Calling start() inside onActivityDestroyed(activity) with activity " + activity, true);
                    startWithoutActivity();
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Fills the last activity only when none is held or it was collected;
            // onActivityResumed then replaces it with the definitive one.
            if (getLastActivity() == null) {
                lastActivityRef = new WeakReference<>(activity);
            }

            JalvibexLogger.log(fallbackTag, "mLastActivity is set to " + activity + " in onActivityStarted()", true);

            if (JalvibexCore.getInstance().getActivityTracker() != null) {
                JalvibexCore.getInstance().getActivityTracker().onActivityStarted(activity);
            }

            synchronized (lock) {
                // When onActivityCreated did not already start this activity: a pending start is
                // completed, or a service mode left over without a report in progress is cleared
                // so recording can start.
                if (!activityStarted) {
                    if (state == JalvibexState.ListenersResumed || state == JalvibexState.ScreenCaptureResumeStarted) {
                        startWithActivity(activity);
                    } else if (!JalvibexCore.getInstance().getReportingState().isReportInProgress() && serviceMode) {
                        setServiceModeInternal(false);
                        startWithActivity(activity);
                    }
                }

                // Once capture is fully running, each newly started activity rechecks whether the
                // notification-bar trigger should be shown.
                if (state == JalvibexState.ScreenCaptureResumeFinished) {
                    checkIdleStop();
                }
            }

            JalvibexCore core = JalvibexCore.getInstance();
            core.getViewTracker().getActivityCallbacks().onActivityStarted(activity);

            if (core.getSecureViewManager() != null) {
                core.getSecureViewManager().onActivityStarted(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (JalvibexCore.getInstance().getActivityTracker() != null) {
                JalvibexCore.getInstance().getActivityTracker().onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            JalvibexCore core = JalvibexCore.getInstance();
            if (core.getActivityTracker() != null) {
                core.getActivityTracker().onActivityStopped(activity);
            }

            if (screenCapture != null) {
                screenCapture.getActivityCallbacks().onActivityStopped(activity);
            }

            synchronized (lock) {
                // Cleared on each stop so that the next activity's onActivityStarted can start
                // capture again.
                activityStarted = false;
            }

            // With no started activity left, the notification-bar trigger is hidden.
            if (eventDispatcher != null && eventDispatcher.getStartedActivityCount() == 0) {
                core.getNotificationHelper().hideNotification(getApplication());
            }
        }
    };

    /**
     * Builds the snapshot of current trace values for the event recorder. Each source's map is
     * merged in list order and the wrapper adapter's map last, so a later source overwrites an
     * earlier one with the same key; the core then adds its own events to the same map, which is
     * returned.
     */
    private final TraceProvider traceProvider = new TraceProvider() {
        @Override
        public HashMap<String, TraceEvent> getTraceEvents() {
            HashMap<String, TraceEvent> traceEventsState = new HashMap<>();

            for (TraceEventSource provider : listeners) {
                HashMap<String, TraceEvent> providerState = provider.getEventsState();
                if (providerState != null) {
                    traceEventsState.putAll(providerState);
                }
            }

            HashMap<String, TraceEvent> unityState = JalvibexUnityAdapter.getEventsState();
            if (unityState != null) {
                traceEventsState.putAll(unityState);
            }

            JalvibexCore.getInstance().addTraceEvents(traceEventsState);

            return traceEventsState;
        }
    };

    /**
     * The singleton constructor registers the first-activity listener once, before any launch
     * installs the dispatcher as lifecycle callbacks.
     */
    private Jalvibex() {
        eventDispatcher.addAppLifecycleListener(lifecycleListener);
    }

    /**
     * Double-checked creation on the class monitor, so concurrent first calls build only one
     * instance.
     */
    public static Jalvibex getInstance() {
        if (instance == null) {
            synchronized (Jalvibex.class) {
                if (instance == null) {
                    instance = new Jalvibex();
                }
            }
        }

        return instance;
    }

    /**
     * Provides a callback for Jalvibex events.
     *
     * @param l A callback instance.
     */
    public static void setLifecycleEventsListener(LifecycleEventListener l) {
        LifecycleEventNotifier.getInstance().setListener(l);
    }

    /**
     * Returns null for a null builder; otherwise returns whatever the helper returns after adding
     * network logging.
     */
    public static OkHttpClient.Builder addNetworkLoggingToOkHttpBuilder(@NonNull OkHttpClient.Builder okHttpBuilder) {
        if (okHttpBuilder == null) {
            return null;
        }

        JalvibexLogger.log("API_CALL", "addNetworkLoggingToOkHttpBuilder() method called", true);

        return NetworkLoggingHelper.addToOkHttpBuilder(okHttpBuilder);
    }

    /**
     * Enables network request logging for OkHttpClient
     *
     * @param okHttpClient OkHttpClient
     */
    public static void addNetworkLoggingToOkHttpClient(@NonNull com.squareup.okhttp.OkHttpClient okHttpClient) {
        if (okHttpClient != null) {
            JalvibexLogger.log("API_CALL", "addNetworkLoggingToOkHttpClient() method called", true);
            NetworkLoggingHelper.addToOkHttpClient(okHttpClient);
        }
    }

    /**
     * Returns false for a null downloader, otherwise the helper's result.
     */
    public static boolean addNetworkLoggingToPicassoDownloader(@NonNull OkHttp3Downloader downloader) {
        if (downloader == null) {
            return false;
        }

        return NetworkLoggingHelper.addToPicassoDownloader(downloader);
    }

    /**
     * Adds specified activity to secure list to be skipped during capture.
     *
     * @param activityName Activity name
     */
    public static void addSecureActivity(@NonNull String activityName) {
        // Null or empty names are ignored, and any Exception or OutOfMemoryError from the
        // dispatcher is logged rather than thrown to the caller.
        if (StringUtils.isNullOrEmpty(activityName)) {
            return;
        }

        JalvibexLogger.log("API_CALL", "addSecureActivity() method called for " + activityName, true);

        try {
            final Jalvibex jalvibex = Jalvibex.getInstance();
            jalvibex.eventDispatcher.addSecureActivity(activityName);
        } catch (Exception | OutOfMemoryError ex) {
            JalvibexLogger.error(fallbackTag, "Failed to add secure activity with name " + activityName, ex);
        }
    }

    /**
     * Disable capturing into video for specified rectangle on screen
     *
     * @param rect Secure rectangle
     */
    public static void addSecureRectangle(Rect rect) {
        // Unlike most API calls this does not check launched; it goes straight to the core's
        // secure view manager.
        JalvibexLogger.log("API_CALL", "addSecureRectangle() method called for " + rect, true);
        JalvibexCore.getInstance().getSecureViewManager().addSecureRectangle(rect);
    }

    /**
     * Disable capturing into video for the particular view
     *
     * @param view View to exclude
     */
    public static void addSecureView(View view) {
        JalvibexLogger.log("API_CALL", "addSecureView() method called", true);
        JalvibexCore.getInstance().getSecureViewManager().addSecureView(view, false);
    }

    /**
     * Returns false for a null activity, otherwise the manager's result for the given layout.
     */
    public static boolean addSecureViews(@LayoutRes int layoutId, @NonNull Activity activity) {
        if (activity == null) {
            return false;
        }

        JalvibexLogger.log("API_CALL", "addSecureViews() method called for layoutId: " + layoutId, true);
        return JalvibexCore.getInstance().getSecureViewManager().addSecureViews(layoutId, activity);
    }

    /**
     * Adds WebView to secure list.
     *
     * @param webView WebView
     */
    public static void addSecureWebView(WebView webView) {
        Jalvibex jalvibex = Jalvibex.getInstance();
        if (jalvibex.launched) {
            JalvibexLogger.log("API_CALL", "addSecureWebView() method called", true);
            JalvibexCore.getInstance().getSecureViewManager().addSecureWebView(webView);
        } else {
            Log.w(TAG, "You need to call Jalvibex.launch() method before Jalvibex.addSecureWebView()");
        }
    }

    /**
     * Starts Jalvibex report collector.
     *
     * @param application Application object
     * @param appToken    Jalvibex application token.
     * @param options     List of options to change default Jalvibex behavior
     */
    public static void launch(Application application, String appToken, HashMap<String, Object> options) {
        // The HashMap overload launches without an activity, so capture waits for the activity
        // callbacks to supply one.
        Jalvibex.launchInternal(application, null, appToken, options);
    }

    /**
     * Clear all user's attributes.
     */
    public static void clearAllAttributes() {
        Jalvibex jalvibex = Jalvibex.getInstance();
        if (jalvibex.launched) {
            JalvibexLogger.log("API_CALL", "clearAllAttributes() method called", true);
            JalvibexCore.getInstance().clearAllAttributes();
        } else {
            Log.w(TAG, "You need to call Jalvibex.launch() method before Jalvibex.clearAllAttributes()");
        }
    }

    /**
     * Clear user's attribute.
     *
     * @param key attribute key
     */
    public static void clearAttribute(String key) {
        Jalvibex jalvibex = Jalvibex.getInstance();
        if (jalvibex.launched) {
            JalvibexLogger.log("API_CALL", "clearAttribute() method called for name: " + key, true);
            JalvibexCore.getInstance().setAttribute(key, null);
        } else {
            Log.w(TAG, "You need to call Jalvibex.launch() method before Jalvibex.clearAttribute()");
        }
    }

    /**
     * Creates a new incomplete report. An instance of ExtendedReport holds additional information you can populate,
     * modify or discard before uploading it.
     *
     * @return ExtendedReport object
     */
    public static ExtendedReport createReport() {
        // Returns null unless the core has options and a store and a report is pending, which
        // stop() sets. The report is a Bug with the default bug severity and the core's
        // screenshot; a constructor failure is logged and also yields null.
        JalvibexLogger.log("API_CALL", "createReport() method called", true);
        JalvibexCore core = JalvibexCore.getInstance();

        if (core.getOptions() == null || core.getResourceStore() == null) {
            return null;
        }

        if (!core.getResourceStore().isReportPending()) {
            return null;
        }

        try {
            return new ExtendedReport(IssueType.Bug, core.getOptions().getDefaultBugSeverity(), core.getScreenshot());
        } catch (Exception ex) {
            JalvibexLogger.error(fallbackTag, "createReport() method failed", ex);
        }

        return null;
    }

    /**
     * Logs custom event.
     *
     * @param key event name
     */
    public static void event(String key) {
        // Events go to the core's event recorder without a launched check.
        getEventRecorder().addEvent(new GeneralEvent().withName(key));
    }

    /**
     * Logs custom data.
     *
     * @param key     data key
     * @param details data value
     */
    public static void event(String key, HashMap<String, Object> details) {
        getEventRecorder().addEvent(new GeneralEvent().withName(key).withParams(details));
    }

    public static ArrayList<Rect> getAllSecureRectangles() {
        return JalvibexCore.getInstance().getSecureViewManager().getAllSecureRectangles();
    }

    public static JalvibexAppearance getAppearance() {
        return JalvibexCore.getInstance().getAppearance();
    }

    public static Object getAttribute(String key) {
        if (Jalvibex.getInstance().launched) {
            return JalvibexCore.getInstance().getAttribute(key);
        }

        Log.w(TAG, "You need to call Jalvibex.launch() method before Jalvibex.getAttribute()");
        return null;
    }

    /**
     * Returns null before the core has a resource store; no launched check.
     */
    public static String getDeviceId() {
        ResourceStore resourceStore = JalvibexCore.getInstance().getResourceStore();
        return resourceStore == null ? null : resourceStore.getDeviceId();
    }

    public static String getEmail() {
        if (Jalvibex.getInstance().launched) {
            return JalvibexCore.getInstance().getEmail();
        }

        Log.w(TAG, "You need to call Jalvibex.launch() method before Jalvibex.getEmail()");
        return null;
    }

    public static boolean isResumed() {
        return JalvibexCore.getInstance().isResumed();
    }

    /**
     * Null or empty names are never secure.
     */
    public static boolean isSecureActivity(@NonNull String activityName) {
        if (StringUtils.isNullOrEmpty(activityName)) {
            return false;
        }

        return Jalvibex.getInstance().eventDispatcher.isSecureActivity(activityName);
    }

    /**
     * Logs message
     *
     * @param message message
     */
    public static void log(String message) {
        Jalvibex.getEventRecorder().log(message);
    }

    /**
     * Logs exception
     *
     * @param exception exception
     */
    public static void logException(Throwable exception) {
        Jalvibex.logException(exception, null);
    }

    /**
     * Logs custom event.
     *
     * @param key       key
     * @param details   details
     * @param timestamp timestamp
     */
    public static void event(String key, HashMap<String, Object> details, long timestamp) {
        getEventRecorder().addEvent(new GeneralEvent(timestamp).withName(key).withParams(details));
    }

    /**
     * Enable tracing
     *
     * @param key   trace key
     * @param value trace value
     */
    public static void trace(String key, Object value) {
        getEventRecorder().trace(key, new TraceEvent().withValue(value));
    }

    /**
     * Logs custom exception
     *
     * @param exception exception
     * @param tags      tags
     */
    public static void logException(Throwable exception, @Nullable ArrayList<String> tags) {
        // Checks run in order: launched, non-null exception, supported version. An
        // OutOfMemoryError anywhere in the exception as judged by hasSpecificException stops
        // recording first with ResourcesInsufficiency.
        Jalvibex jalvibex = Jalvibex.getInstance();

        if (!jalvibex.launched) {
            Log.w(TAG, "You need to call Jalvibex.launch() method before Jalvibex.logException()");
            return;
        }

        if (exception == null) {
            return;
        }

        if (!Jalvibex.isVersionValid()) {
            return;
        }

        JalvibexLogger.log("API_CALL", "logException() method called", true);

        if (ExceptionUtils.hasSpecificException(exception, OutOfMemoryError.class)) {
            jalvibex.stopOnMainThread(true, StopReason.ResourcesInsufficiency, null);
        }

        // The bundle is an Error with summary "Handled " plus the exception name and Medium
        // severity; uploadInternal sends it without a screenshot and then restarts the session.
        CrashInfo crashInfo = new CrashInfo(Thread.currentThread(), exception, true);
        crashInfo.uuid = JalvibexCore.getInstance().getSessionUuid();
        crashInfo.timestamp = System.currentTimeMillis();

        SendBundleInfo sendBundle = new SendBundleInfo(JalvibexCore.getInstance().getNoVideoReason(), "Handled " + crashInfo.exception.name,
                crashInfo.exception.reason, IssueSeverity.Medium, tags);
        sendBundle.Type = IssueType.Error;
        sendBundle.CrashInfo = crashInfo;
        sendBundle.Email = JalvibexCore.getInstance().getEmail();

        jalvibex.uploadInternal(sendBundle, false);
    }

    /**
     * Returns null for a null client, otherwise the helper's wrapped WebSocket.
     */
    public static WebSocket newOkHttpWrappedWebSocket(@NonNull OkHttpClient client, Request request, WebSocketListener listener) {
        if (client == null) {
            return null;
        }

        JalvibexLogger.log("API_CALL", "newOkHttpWrappedWebSocket() method called", true);
        return NetworkLoggingHelper.newWebSocket(client, request, listener);
    }

    /**
     * Lets the host forward an exception it caught itself to the crash monitor; it is ignored when
     * the SDK version is too old.
     */
    public static void onUncaughtException(Thread t, Throwable ex) {
        if (!Jalvibex.isVersionValid()) {
            return;
        }

        JalvibexLogger.log("API_CALL", "onUncaughtException() method called", true);
        JalvibexCore core = JalvibexCore.getInstance();
        core.getCrashMonitor().handleException(t, ex, false);
    }

    /**
     * Temporary pause Jalvibex data tracking
     */
    public static void pause() {
        // Only sets the core's paused flag; the recording state machine in this class is left as
        // it is.
        Jalvibex jalvibex = Jalvibex.getInstance();

        if (jalvibex.launched) {
            JalvibexLogger.log("API CALL", "pause() method called", true);
            JalvibexCore.getInstance().setPaused(true);
        } else {
            Log.w(TAG, "You need to call Jalvibex.launch() method before Jalvibex.pause()");
        }
    }

    /**
     * Restart current Jalvibex session.
     */
    public static void relaunch() {
        relaunch((HashMap<String, Object>) null);
    }

    /**
     * Remove all secure rectangles that were added before by 'addSecureRectangle()' method
     */
    public static void removeAllSecureRectangles() {
        JalvibexLogger.log("API_CALL", "removeAllSecureRectangles() method called", true);
        JalvibexCore.getInstance().getSecureViewManager().removeAllSecureRectangles();
    }

    /**
     * Removes activity from the secure list.
     *
     * @param activityName Activity name
     */
    public static void removeSecureActivity(@NonNull String activityName) {
        if (StringUtils.isNullOrEmpty(activityName)) {
            return;
        }

        JalvibexLogger.log("API_CALL", "removeSecureActivity() method called for " + activityName, true);

        try {
            final Jalvibex jalvibex = Jalvibex.getInstance();
            jalvibex.eventDispatcher.removeSecureActivity(activityName);
        } catch (Exception | OutOfMemoryError ex) {
            JalvibexLogger.error(fallbackTag, "Failed to remove secure activity with name " + activityName, ex);
        }
    }

    /**
     * Remove secure rectangles that were added before by 'addSecureRectangle()' method
     *
     * @param rect Rectangle to be removed
     */
    public static void removeSecureRectangle(Rect rect) {
        JalvibexLogger.log("API_CALL", "removeSecureRectangle() method called for " + rect, true);
        JalvibexCore.getInstance().getSecureViewManager().removeSecureRectangle(rect);
    }

    /**
     * Allow capturing for particular view. It has opposite effect to addSecureView() method.
     *
     * @param view View to include
     */
    public static void removeSecureView(View view) {
        JalvibexLogger.log("API_CALL", "removeSecureView() method called", true);
        JalvibexCore.getInstance().getSecureViewManager().removeSecureView(view);
    }

    /**
     * Reset previous decision about user permission about video capturing
     */
    public static void resetVideoCapturePermissionDecision() {
        // Only stores a flag for the next capture permission request; it needs the core's resource
        // store to exist.
        JalvibexCore.getInstance().getResourceStore().setResetVideoCaptureDecision(true);
    }

    /**
     * Resume Jalvibex paused data tracking
     */
    public static void resume() {
        Jalvibex jalvibex = Jalvibex.getInstance();

        if (jalvibex.launched) {
            JalvibexLogger.log("API CALL", "resume() method called", true);
            JalvibexCore.getInstance().setPaused(false);
        } else {
            Log.w(TAG, "You need to call Jalvibex.launch() method before Jalvibex.resume()");
        }
    }

    /**
     * Configuration for additional data to add to feedback.
     *
     * @param additionalDataCapture Provider for additional data to add to feedback.
     */
    public static void setAdditionalDataCapture(AdditionalDataCapture additionalDataCapture) {
        // Written under the lock used around stops, because performStop reads it to show the
        // additional-data dialog.
        synchronized (Jalvibex.getInstance().lock) {
            Jalvibex.getInstance().additionalDataCapture = additionalDataCapture;
        }
    }

    /**
     * Add custom attribute to the report.
     *
     * @param key   Attribute name.
     * @param value Attribute value.
     */
    public static void setAttribute(String key, Object value) {
        Jalvibex jalvibex = Jalvibex.getInstance();

        if (jalvibex.launched) {
            // The value is logged only as null or not null through describe(), never its content.
            JalvibexLogger.log("API_CALL", "setAttribute() method called for name: " + key + "; value: " +
                    describe(value), true);

            JalvibexCore.getInstance().setAttribute(key, value);
        } else {
            Log.w(TAG, "You need to call Jalvibex.launch() method before Jalvibex.setAttribute()");
        }
    }

    /**
     * Set default greeting for the feedback.
     *
     * @param greeting Greeting text.
     */
    public static void setDefaultFeedbackGreeting(String greeting) {
        JalvibexLogger.log("API_CALL", "setDefaultFeedbackGreeting() method called with parameter " + greeting, true);
        JalvibexCore.getInstance().getFeedbackManager().setDefaultGreeting(greeting);
    }

    /**
     * Set custom Email for the report.
     *
     * @param email Email
     */
    public static void setEmail(String email) {
        Jalvibex jalvibex = Jalvibex.getInstance();

        if (jalvibex.launched) {
            JalvibexLogger.log("API_CALL", "setEmail() method called with parameter: " + email, true);
            JalvibexCore.getInstance().setEmail(email);
        } else {
            Log.w(TAG, "You need to call Jalvibex.launch() method before Jalvibex.setEmail()");
        }
    }

    /**
     * Set filter for captured log messages.
     *
     * @param filter Log filter.
     */
    public static void setLogFilter(LogFilter filter) {
        JalvibexLogger.log("API_CALL", "setLogFilter() method called with " +
                describe(filter) + " filter", true);
        LogCapture.getInstance().setFilter(filter);
    }

    /**
     * Set filter for recorded network events.
     *
     * @param filter Network event filter.
     */
    public static void setNetworkEventFilter(NetworkEventFilter filter) {
        JalvibexLogger.log("API_CALL", "setNetworkEventFilter() method called with " +
                describe(filter) + " filter", true);
        NetworkCapture.getInstance().setFilter(filter);
    }

    /**
     * Configuration to be notified on new feedback.
     *
     * @param listener Notification listener.
     */
    public static void setOnNewFeedbackListener(OnNewFeedbackListener listener) {
        JalvibexLogger.log("API_CALL", "setOnNewFeedbackListener() method called with "
                + describe(listener) + " parameter", true);
        JalvibexCore.getInstance().getFeedbackManager().setOnNewFeedbackListener(listener);
    }

    /**
     * Set attachments provider to dynamically change attachments list of the report.
     *
     * @param provider Attachments provider.
     */
    public static void setReportAttachmentsProvider(ReportAttachmentsProvider provider) {
        JalvibexLogger.log("API_CALL", "setReportAttachmentsProvider() method called with parameter: " +
                describe(provider), true);
        SendManager.getInstance().setReportAttachmentsProvider(provider);
    }

    /**
     * Replace secure rectangles
     *
     * @param rects Rectangles to be excluded
     */
    public static void setSecureRectsInternal(@Nullable List<Rect> rects) {
        JalvibexCore.getInstance().getSecureViewManager().setSecureRects(rects);
    }

    /**
     * Show feedback to collect from users.
     *
     * @param context Context
     */
    public static void showFeedbackActivity(Context context) {
        // Order matters: BeforeFeedbackShown is dispatched, recording stops with upload and reason
        // InternalUI, the app state monitor is started and service mode is entered, all before an
        // activity is resolved.
        Jalvibex jalvibex = Jalvibex.getInstance();

        if (!jalvibex.launched) {
            Log.w(TAG, "You need to call Jalvibex.launch() method before Jalvibex.showFeedbackActivity()");
            return;
        }

        LifecycleEventNotifier.getInstance().dispatch(LifecycleEventTypes.BeforeFeedbackShown);

        JalvibexLogger.log("API_CALL", "showFeedbackActivity() method called", true);
        jalvibex.stopOnMainThread(true, StopReason.InternalUI, null);
        JalvibexCore.getInstance().getAppStateMonitor().start();
        jalvibex.setServiceModeInternal(true);

        // With no context given, the dispatcher's top activity hosts the screen; with neither, the
        // method returns after the stop and with service mode still set.
        if (context == null && jalvibex.eventDispatcher != null) {
            context = jalvibex.eventDispatcher.getTopActivity();
        }

        if (context == null) {
            return;
        }

        // REORDER_TO_FRONT brings back an existing feedback screen; NEW_TASK is added only for the
        // application context, which is not an activity and cannot start one without it.
        int flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        if (context == JalvibexCore.getInstance().getApplicationContext()) {
            flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
        }

        Intent i = new Intent(context, FeedbackActivity.class);
        i.addFlags(flags);
        context.startActivity(i);
    }

    /**
     * Launch a report dialog for the given report source.
     */
    public static void showReportBy(final ReportType reportType) {
        // No launched check here; the origin is the first calling frame outside the library.
        getInstance().showReportInternal(reportType, getCallerLocation(), null);
    }

    /**
     * Launch a report dialog that allows users to send the report to developer.
     */
    public static void showReportDialog() {
        Jalvibex jalvibex = Jalvibex.getInstance();

        if (jalvibex.launched) {
            JalvibexLogger.log("API_CALL", "showReportDialog() method called", true);
            jalvibex.showReportInternal(ReportType.DialogFromCode, getCallerLocation(), null);
        } else {
            Log.w(TAG, "You need to call Jalvibex.launch() method before Jalvibex.showReportDialog()");
        }
    }

    /**
     * Launch a report dialog that allows users to send the report to developer.
     *
     * @param summary     Issue title.
     * @param description Issue description.
     * @param severity    Issue priority.
     */
    public static void showReportDialog(String summary, String description, IssueSeverity severity) {
        showReportDialog(summary, description, severity, null);
    }

    /**
     * Launch a report dialog that allows users to send the report to developer.
     *
     * @param summary     Issue title.
     * @param description Issue description.
     * @param severity    Issue priority.
     * @param tags        Issue tags.
     */
    public static void showReportDialog(String summary, String description,
                                        IssueSeverity severity, @Nullable ArrayList<String> tags) {
        Jalvibex jalvibex = Jalvibex.getInstance();

        if (jalvibex.launched) {
            JalvibexLogger.log("API_CALL", "showReportDialog() method with 3 parameters called", true);
            // The caller's summary, description, severity and tags are prefilled into the report
            // screen through the bundle.
            SendBundleInfo sendBundle = new SendBundleInfo(JalvibexCore.getInstance().getNoVideoReason(),
                    summary, description, severity, tags);
            jalvibex.showReportInternal(ReportType.DialogFromCode, getCallerLocation(), sendBundle);
        } else {
            Log.w(TAG, "You need to call Jalvibex.launch() method before Jalvibex.showReportDialog()");
        }
    }

    /**
     * Stop Jalvibex recording process. No data will be available until Jalvibex.relaunch() method call.
     */
    public static void stop() {
        // Does nothing if not launched. After stopping with upload and reason Reporting it marks a
        // report pending and recording stopped, which allows createReport() and
        // upload(ExtendedReport), and makes the next launch restart and complete the pending
        // session.
        Jalvibex jalvibex = Jalvibex.getInstance();

        if (!jalvibex.launched) {
            return;
        }

        try {
            jalvibex.stopOnMainThread(true, StopReason.Reporting, null);
            JalvibexCore.getInstance().getResourceStore().setReportPending(true);
            JalvibexCore.getInstance().getResourceStore().setStopped(true);
        } catch (Exception | OutOfMemoryError ex) {
            JalvibexLogger.error(fallbackTag, "stop() method failed", ex);
        }

        // Cleared even if the stop above failed, so the API treats the SDK as stopped either way.
        jalvibex.launched = false;
        jalvibex.reportingActive = false;
    }

    /**
     * Uploads a report without showing the report dialog.
     *
     * @param summary       Issue title.
     * @param description   Issue description.
     * @param issueSeverity Issue priority.
     */
    public static void upload(String summary, String description, IssueSeverity issueSeverity) {
        Jalvibex.upload(summary, description, issueSeverity, null);
    }

    /**
     * Resolves the latest known activity on the application stack in order to show feedback or report dialog
     *
     * @return latest known activity for the application
     */
    private Activity getLastActivity() {
        return lastActivityRef == null ? null : lastActivityRef.get();
    }

    private Application getApplication() {
        return appContextRef == null ? null : appContextRef.get();
    }

    /**
     * Starts Jalvibex report collector.
     *
     * @param application Application object.
     * @param appToken    Jalvibex application token.
     */
    public static void launch(Application application, String appToken) {
        Jalvibex.launch(application, appToken, (HashMap<String, Object>) null);
    }

    /**
     * Starts Jalvibex report collector.
     *
     * @param application Application object.
     * @param appToken    Jalvibex application token.
     * @param options     Launch options.
     */
    public static void launch(Application application, String appToken, LaunchOptions options) {
        // The options object is kept by the core as well as converted to the map form used by
        // launchInternal.
        JalvibexCore.getInstance().setLaunchOptions(options);
        launch(application, appToken, options == null ? null : options.toMap());
    }

    /**
     * Logs message with log level.
     *
     * @param message  event data message
     * @param logLevel log level
     */
    public static void log(String message, JalvibexLogLevel logLevel) {
        Jalvibex.getEventRecorder().log(message, logLevel);
    }

    private static EventRecorder getEventRecorder() {
        return JalvibexCore.getInstance().getEventRecorder();
    }

    /**
     * Relaunch a Jalvibex reports collector.
     *
     * @param additionalOptions Options to redefine default behaviour.
     */
    public static void relaunch(HashMap<String, Object> additionalOptions) {
        final Jalvibex jalvibex = Jalvibex.getInstance();

        // appContextRef survives stop(), so relaunch works after a stop but not before a first
        // launch.
        if (jalvibex.appContextRef == null) {
            Log.w(TAG, "Jalvibex have to be launched before relaunch() method call.");
            return;
        }

        JalvibexLogger.log("API_CALL", "relaunch() method called", true);

        // stop() sets report pending and stopped, so the following launch always restarts with a
        // fresh session after completing the old one.
        Jalvibex.stop();
        Jalvibex.launch(jalvibex.appContextRef.get(), JalvibexCore.getInstance().getAppToken(), additionalOptions);
    }

    /**
     * Returns true when the screen density differs from the saved one, and saves the new density
     * so the next check returns false until it changes again.
     */
    private boolean restartOnDpChange() {
        if (JalvibexCore.getInstance().getDeviceInfoProvider().isScreenDensityChanged(getApplication())) {
            JalvibexLogger.log(fallbackTag, "Restart on dp changed.", true);
            JalvibexCore.getInstance().getDeviceInfoProvider().saveScreenDensity(getApplication());
            return true;
        }

        return false;
    }

    private void registerEventListeners() {
        // The recorder gets one composite listener made of this class's listener, the send
        // manager's and the core's; called once on the first launch.
        CompositeEventListener composite = new CompositeEventListener(
                Arrays.asList(eventListener, SendManager.getInstance().getEventListener(),
                        JalvibexCore.getInstance().getEventListener()));
        JalvibexCore.getInstance().getEventRecorder().setEventListener(composite);
    }

    private void setEventRecording(boolean state) {
        JalvibexCore.getInstance().getEventRecorder().setRecording(state);
    }

    /**
     * Starts a new session: clears the video state, enables event recording, advances the session,
     * starts with the last activity and dispatches Started.
     */
    private void restart() {
        JalvibexLogger.debug(fallbackTag, "restart");

        synchronized (lock) {
            JalvibexCore core = JalvibexCore.getInstance();
            // Stable no-video reasons survive a restart; any other reason becomes
            // RecordingNotStarted until onRecordingStarted clears it.
            if (!core.getNoVideoReason().isStable()) {
                core.setNoVideoReason(NoVideoReason.RecordingNotStarted);
            }

            core.getVideoState().clear();
            setEventRecording(true);
            core.getSessionStorage().nextSession();

            JalvibexLogger.log(fallbackTag, "Calling start() inside restart()", true);
            startWithoutActivity();
            LifecycleEventNotifier.getInstance().dispatch(LifecycleEventTypes.Started);
        }
    }

    private void startWithoutActivity() {
        JalvibexLogger.log(fallbackTag, "Calling start() without activity", true);
        startWithActivity(getLastActivity());
    }

    /**
     * Runs the secure view manager's preparation on the main thread, used when launch is given an
     * activity.
     */
    private static void cleanUpCapture() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                JalvibexCore.getInstance().getSecureViewManager().prepare();
            }
        });
    }

    /**
     * Persisted so the next launch can read the mode back from ResourceStore.
     */
    private void setServiceModeInternal(boolean serviceMode) {
        this.serviceMode = serviceMode;
        JalvibexCore.getInstance().getResourceStore().setServiceMode(serviceMode);
    }

    /**
     * Returns false and logs a warning for the app developer when the core reports the SDK version
     * too old; report APIs then do nothing.
     */
    private static boolean isVersionValid() {
        JalvibexCore core = JalvibexCore.getInstance();
        if (core.isVersionTooOld()) {
            String message = StringUtils.formatWithDefaultLocale("Jalvibex version {0} is too old. Please, update Jalvibex to a newer version.",
                    core.getResourceStore().getVersion());
            Log.w(TAG, message);
            return false;
        }

        return true;
    }

    /**
     * Relaunch a Jalvibex reports collector.
     *
     * @param additionalOptions Options to redefine default behaviour.
     */
    public static void relaunch(LaunchOptions additionalOptions) {
        JalvibexCore.getInstance().setLaunchOptions(additionalOptions);
        relaunch(additionalOptions == null ? null : additionalOptions.toMap());
    }

    /**
     * Start Jalvibex reports collector from an activity.
     *
     * @param activity Current Activity object.
     * @param appToken Jalvibex application token.
     */
    public static void launch(Activity activity, String appToken) {
        Jalvibex.launch(activity, appToken, null);
    }

    /**
     * Start Jalvibex reports collector from an activity.
     *
     * @param activity          Current Activity object
     * @param appToken          Jalvibex application token.
     * @param additionalOptions Options to redefine default behaviour.
     */
    public static void launch(Activity activity, String appToken, HashMap<String, Object> additionalOptions) {
        // The flag is set before launchInternal, so it stays set even if that launch then returns
        // early.
        if (activity != null) {
            Jalvibex jalvibex = Jalvibex.getInstance();
            jalvibex.launchedFromActivity = true;
            Jalvibex.launchInternal(activity.getApplication(), activity, appToken, additionalOptions);
        } else {
            Log.w(fallbackTag, "Jalvibex was not launched, because given activity is null");
        }
    }

    /**
     * Uploads a report without showing the report dialog.
     *
     * @param summary     Issue title.
     * @param description Issue description.
     * @param severity    Issue priority
     * @param tags        Issue tags
     */
    public static void upload(String summary, String description,
                              IssueSeverity severity, @Nullable ArrayList<String> tags) {
        Jalvibex jalvibex = Jalvibex.getInstance();

        if (jalvibex.launched) {
            if (!isVersionValid()) {
                return;
            }

            JalvibexLogger.log("API_CALL", "upload() method with 3 parameters called", true);
            // A missing severity is replaced by the default bug severity.
            if (severity == null) {
                severity = JalvibexCore.getInstance().getOptions().getDefaultBugSeverity();
            }

            // The bundle is a Bug with source Upload and the caller's frame as origin;
            // uploadInternal attaches a screenshot and restarts the session afterwards.
            SendBundleInfo sendBundle = new SendBundleInfo(JalvibexCore.getInstance().getNoVideoReason(), summary,
                    description, severity, tags);
            sendBundle.Type = IssueType.Bug;
            sendBundle.Email = JalvibexCore.getInstance().getEmail();
            sendBundle.IssueSource = new CreateIssueRequest.Source(ReportType.Upload.toString());
            sendBundle.IssueSource.origin = getCallerLocation();

            jalvibex.uploadInternal(sendBundle, true);
        } else {
            Log.w(TAG, "You need to call Jalvibex.launch() method before Jalvibex.upload()");
        }
    }

    /**
     * Upload a report created by Jalvibex.createReport() after Jalvibex.stop() was called.
     *
     * @param report Previously created report.
     * @return true if the report was accepted for upload
     */
    public static boolean upload(ExtendedReport report) {
        // Accepted only while not launched and a report is pending, which is the state stop()
        // leaves. The pending flag is cleared first, so a second call returns false.
        JalvibexCore core = JalvibexCore.getInstance();
        if (core.getResourceStore() == null) {
            return false;
        }

        if (!isVersionValid()) {
            return false;
        }

        if (!Jalvibex.getInstance().launched && core.getResourceStore().isReportPending()) {
            if (report != null) {
                JalvibexLogger.log("API_CALL", "upload() method called with ExtendedReport parameter", true);
                core.getResourceStore().setReportPending(false);
                if (report.getSeverity() == null) {
                    // A report without severity gets the default bug severity.
                    report.setSeverity(core.getOptions().getDefaultBugSeverity());
                }

                SendBundleInfo sendBundle = new SendBundleInfo(core.getNoVideoReason(), report);
                sendBundle.Email = core.getEmail();
                sendBundle.IssueSource = new CreateIssueRequest.Source(ReportType.Upload.toString());
                sendBundle.IssueSource.origin = getCallerLocation();
                attachReportScreenshot(sendBundle, report);
                // No screenshot capture (the report's own is attached above) and no restart,
                // because recording stays stopped after stop().
                Jalvibex.getInstance().uploadWithoutDialog(sendBundle, false, false);
                return true;
            }

            return false;
        }

        Log.w(TAG, "stopAndGetReport() method must be called first.");
        return false;
    }

    /**
     * Stop Jalvibex recording process.
     *
     * @param uploadOnStop Backward compatible
     */
    public static void stopRecording(boolean uploadOnStop) {
        // Calls stopWithCallback on the caller's thread rather than through stopOnMainThread.
        Jalvibex.getInstance().stopWithCallback(uploadOnStop, StopReason.Other, null);
    }

    /**
     * Finishes a report flow that was started in service mode without sending it.
     */
    public static void cancelReport() {
        // Only meaningful while the SDK's report flow is open; it closes the session without
        // sending and restarts recording.
        if (Jalvibex.getInstance().serviceMode) {
            onSendBundleResult(false, null);
        }
    }

    private static String getCallerLocation() {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // With fewer than three frames there is no caller frame to report, so null is returned.
        if (stackTrace == null || stackTrace.length <= 2) {
            return null;
        }

        int i = 2;
        // Frames from index 2 that belong to the com.jalvibex.library package are skipped, including
        // this method's own. The result is the first frame outside the library, for example the
        // app method that called showReportDialog().
        while (i < stackTrace.length && (stackTrace[i].getClassName() != null && stackTrace[i].getClassName().startsWith("com.jalvibex.library"))) {
            i++;
        }
        // If every remaining frame belongs to the library, null is returned.
        return i < stackTrace.length ? stackTrace[i].toString() : null;
    }

    /**
     * With sendPending the current session is completed before the decision is acted on, so
     * pending data is sent from the old session before restart() advances to a new one.
     */
    private void startOrRestartOnLaunch(final RestartDecision decision, @Nullable final Activity activity) {
        JalvibexLogger.debug(fallbackTag, "Calling startOrRestartOnLaunch(activity) with activity " + activity);
        if (decision.sendPending) {
            SendManager.getInstance().completeSession(JalvibexCore.getInstance().getSessionStorage().getCurrentSessionIndex());
        }

        if (decision.needToRestart) {
            JalvibexLogger.log(fallbackTag, "Calling restart() inside startOrRestartOnLaunch()" +
                    " with NeedToRestart==true", true);
            this.restart();
        } else {
            JalvibexLogger.log(fallbackTag, "Calling start(activity) inside startOrRestartOnLaunch() " +
                    "with activity " + activity + " with NeedToRestart==false", true);
            this.startWithActivity(activity);
        }
    }

    /**
     * Works out whether launch must restart: a density change against the stored video state, a
     * reinit from backup, a version change, a pending report or a stopped flag each set
     * needToRestart, and density changes and pending reports also set sendPending.
     */
    private RestartDecision restoreAfterUpgrade() {
        RestartDecision rd = new RestartDecision(false);
        JalvibexCore core = JalvibexCore.getInstance();

        Float prevDpi = core.getVideoState().getScreenDensity();
        Float dpi = core.getDeviceInfoProvider().getScreenDensity(getApplication());
        // A density change is only seen when a previous density was stored; on a first run prevDpi
        // is null and no restart is forced for it.
        if (prevDpi != null && !dpi.equals(prevDpi)) {
            JalvibexLogger.log(fallbackTag, "Restart on dp changed.", true);
            rd.needToRestart = true;
            rd.sendPending = true;
        }

        boolean isReinited = ServiceSetup.restoreFromBackup(core);
        String storedVer = core.getResourceStore().getVersion();
        // Any stored version other than the SDK's VERSION counts as an upgrade, including a
        // null stored version on first run.
        boolean isUpgraded = !ObjectUtils.equals(storedVer, JalvibexCore.VERSION);
        if (isReinited || isUpgraded) {
            // On reinit or upgrade the session storage and resource store are wiped; the version
            // is written back further down, after the wipe, so it is not lost.
            core.getSessionStorage().clear();
            core.getResourceStore().clean();

            ServiceSetup.resetBackup(core);
            rd.needToRestart = true;
        }

        if (isUpgraded) {
            JalvibexLogger.log(fallbackTag,
                    StringUtils.formatWithDefaultLocale("Jalvibex version changed from {0} to {1}", storedVer, JalvibexCore.VERSION),
                    true);
            // An upgrade resets the launch counter and records the current VERSION so the next
            // launch is not seen as an upgrade.
            core.getResourceStore().setLaunchCounter(0);
            core.getResourceStore().setVersion(JalvibexCore.VERSION);
        } else if (core.isVersionTooOld()) {
            String message = StringUtils.formatWithDefaultLocale("Jalvibex version {0} is too old. Please, update Jalvibex to a newer version.",
                    storedVer);

            Log.w(TAG, message);
        }

        if (isReinited) {
            JalvibexLogger.log(fallbackTag, "Restored from backup", true);
        }

        // A pending report (set by stop()) forces a restart and the completion of the old session.
        if (core.getResourceStore().isReportPending()) {
            rd.needToRestart = true;
            rd.sendPending = true;
        }

        if (core.getResourceStore().isStopped()) {
            rd.needToRestart = true;
        }

        return rd;
    }

    /**
     * The capture is always stopped, but the reference is dropped only when notifyCapture is true;
     * with false the same instance is kept.
     */
    private void stopScreenCapture(boolean notifyCapture) {
        ScreenCapture capture = this.screenCapture;
        if (capture != null) {
            capture.stop(notifyCapture);
            if (notifyCapture) {
                this.screenCapture = null;
            }
        }
    }

    /**
     * The screenshot's modified flag comes from AttachmentUtils, and the image is also saved into
     * the current session's storage.
     */
    private static void attachReportScreenshot(SendBundleInfo sendBundle, ExtendedReport extendedReport) {
        if (extendedReport.getScreenshot() != null) {
            sendBundle.ScreenshotAttrs = new ScreenshotAttrs(extendedReport.getScreenshot(),
                    AttachmentUtils.isScreenshotModified(extendedReport));

            JalvibexCore.getInstance().getSessionStorage().saveScreenshot(extendedReport.getScreenshot());
        }
    }

    /**
     * The core's screenshot is saved into session storage and then recycled to free its pixel
     * memory; nothing happens without a screenshot.
     */
    private static void attachScreenshot(SendBundleInfo sendBundle) {
        Bitmap screenshot = JalvibexCore.getInstance().getScreenshot();
        if (screenshot != null) {
            sendBundle.ScreenshotAttrs = new ScreenshotAttrs(screenshot, false);
            JalvibexCore.getInstance().getSessionStorage().saveScreenshot(screenshot);
            screenshot.recycle();
        }
    }

    /**
     * Logs the wrapper type, version and build from a nested "wrapper_info" map when the options
     * contain one, then always logs the SDK's own build line.
     */
    private static void logWrapperInfo(HashMap<String, Object> wrapperInfo) {
        if (wrapperInfo != null && wrapperInfo.containsKey("wrapper_info")) {
            HashMap<?, ?> winfo = (HashMap<?, ?>) wrapperInfo.get("wrapper_info");
            Log.d(TAG, "Jalvibex wrapper " + winfo.get("type") + " ver:" + winfo.get("version") + " build:" + winfo.get("build"));
        }

        Log.d(TAG, "Jalvibex Android SDK ver:2.1.1 build:745bcdfb");
    }

    /**
     * A null uuid makes the core use the app token as the build UUID.
     */
    private static void setBuildUuid(String appToken, String uuid) {
        if (uuid != null) {
            JalvibexCore.getInstance().setBuildUuid(uuid);
        } else {
            JalvibexCore.getInstance().useAppTokenAsBuildUuid(appToken);
        }
    }

    /**
     * Reads the manifest meta-data; a manifest token different from the launch token only logs a
     * warning. Any exception, for example when there is no meta-data bundle, is ignored and the
     * core's default build UUID is used.
     */
    private static String getBuildUuid(Application application, String appToken) {
        String uuid = null;
        try {
            ApplicationInfo ai = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            String token = ai.metaData.getString("com.jalvibex.android.APP_TOKEN");
            if (token != null && !token.equals(appToken)) {
                JalvibexLogger.warn(fallbackTag, "Jalvibex app token in Manifest doesn't match the one provided to launch()");
            }

            uuid = ai.metaData.getString("com.jalvibex.android.BUILD_UUID");
        } catch (Exception e) {
            //Ignored
        }

        if (uuid == null) {
            uuid = JalvibexCore.getInstance().getDefaultBuildUuid();
        }

        return uuid;
    }

    private static void launchInternal(Application application, Activity launchActivity, String appToken, HashMap<String, Object> additionalOptions) {
        Jalvibex.logWrapperInfo(additionalOptions);
        JalvibexLogger.log(fallbackTag, "Jalvibex.launch() method called", true);

        // A null or empty token stops the launch before any state is touched.
        if (StringUtils.isNullOrEmpty(appToken)) {
            Log.e(TAG, "Jalvibex was not launched, because app token is null or empty.");
            return;
        }

        // Only the main process launches; child processes return here.
        if (!ProcessUtils.isMainProcess(application)) {
            Log.w(fallbackTag, "Jalvibex was not launched in a child process!");
            return;
        }

        Jalvibex jalvibex = Jalvibex.getInstance();
        try {
            // The whole launch runs under the lock so activity callbacks cannot start capture
            // halfway through.
            synchronized (jalvibex.lock) {
                RestartDecision decision = new RestartDecision(false);
                boolean ndkCrashEnabled;
                // A repeated launch skips initialization and only stores the ServiceMode option
                // for the next capture start; NDK handling is off so a native crash is not
                // processed again.
                if (jalvibex.launched) {
                    jalvibex.pendingServiceMode = new ServiceModeFlag(readServiceMode(additionalOptions, false));
                    ndkCrashEnabled = false;
                } else {
                    JalvibexCore core = JalvibexCore.getInstance();
                    jalvibex.appContextRef = new WeakReference<>(application);
                    // With a launch activity, the core gets the application, the activity becomes
                    // the last activity, secure views are prepared and the capture is marked as a
                    // fresh start.
                    if (launchActivity != null) {
                        core.setApplication(application);
                        jalvibex.lastActivityRef = new WeakReference<>(launchActivity);
                        JalvibexLogger.log(fallbackTag, "mLastActivity is set to " + launchActivity + " in launch()", true);
                        cleanUpCapture();
                        ScreenCapture.getInstance().setFreshStart(true);
                    }

                    boolean instantApp = InstantAppChecker.isInstantApp(application);
                    // A true NdkCrashReport option is overwritten with false in the caller's map
                    // before it is read back below.
                    if (JalvibexCore.getBooleanOption(additionalOptions, Option.NdkCrashReport, false)) {
                        additionalOptions.put(Option.NdkCrashReport, false);
                        Log.w(TAG, "`NdkCrashReport` option is forcibly set to false");
                        JalvibexLogger.warn(fallbackTag, "`NdkCrashReport` option is forcibly set to false");
                    }

                    boolean ndkCrashReport = JalvibexCore.getBooleanOption(additionalOptions, Option.NdkCrashReport, false);
                    // Instant apps never load the native libraries.
                    if (!instantApp) {
                        NativeLibLoader.load(application, ndkCrashReport);
                    }

                    core.initialize(application, additionalOptions, appToken);
                    // A disabled core returns here with launched still false, so public calls keep
                    // warning.
                    if (core.isDisabled()) {
                        Log.w(TAG, "App token is invalid, belongs to an application of another type (iOS or Web) or Jalvibex was disabled on this device remotely");
                        return;
                    }

                    // Instant apps record no native libraries and InstantApp as the reason for
                    // having no video.
                    if (instantApp) {
                        core.setNativeLibrariesLoaded(false, false);
                        core.setNoVideoReason(NoVideoReason.InstantApp);
                    } else {
                        core.setNativeLibrariesLoaded(NativeLibLoader.mainLibraryLoaded, NativeLibLoader.ndkLibraryLoaded);
                        // Without the main native library video is disabled with UnsupportedDevice
                        // as the reason.
                        if (!NativeLibLoader.mainLibraryLoaded) {
                            JalvibexLogger.warn(fallbackTag,
                                    "Disable video recording, because was not able to load native libraries.");
                            core.setNoVideoReason(NoVideoReason.UnsupportedDevice);
                        }

                        if (ndkCrashReport && !NativeLibLoader.ndkLibraryLoaded) {
                            Log.w(TAG, "Can't load \"jalvibex-ndk-intercept\" library resources. Is it added to the app's dependency list?");
                            JalvibexLogger.warn(fallbackTag,
                                    "Can't load \"jalvibex-ndk-intercept\" library resources. Is it added to the app's dependency list?");
                        }
                    }

                    // Runs after core initialization because it reads and resets the resource
                    // store.
                    decision = jalvibex.restoreAfterUpgrade();
                    core.getEventRecorder().setTraceProvider(jalvibex.traceProvider);
                    String buildUuid = getBuildUuid(application, appToken);
                    JalvibexLogger.log(fallbackTag, "Got build UUID from wrapper: " + buildUuid, true);
                    setBuildUuid(appToken, buildUuid);

                    // The crash listener is only installed when crash reporting is enabled in the
                    // options.
                    if (core.getOptions().isCrashReportEnabled()) {
                        core.getCrashMonitor().setCrashListener(jalvibex.crashListener);
                    }

                    // The ANR handler is created and started only when ANR handling is enabled;
                    // startWithActivity and performStop later start and stop it with recording.
                    if (core.getOptions().isHandleAnrEnabled()) {
                        jalvibex.crashHandler = new CrashHandler();
                        jalvibex.crashHandler.setIgnoreDebugger(core.getOptions().isAnrIgnoreDebugger());
                        jalvibex.crashHandler.start();
                    }

                    // Native crash processing needs both the option and a loaded NDK library.
                    ndkCrashEnabled = core.getOptions().isNdkCrashReportEnabled() && NativeLibLoader.ndkLibraryLoaded;
                    Long backgroundSinceTime = core.getResourceStore().getBackgroundTimestamp();
                    // The send manager gets the stored background timestamp, which is null if the
                    // app was not put into the background last time.
                    SendManager.getInstance().initialize(appToken, backgroundSinceTime);
                    // Service mode is restored from the store, defaulting to false.
                    jalvibex.serviceMode = core.getResourceStore().isServiceMode(false);
                    if (jalvibex.shakeDetector == null) {
                        jalvibex.shakeDetector = new ShakeDetector(jalvibex.shakeListener);
                    }

                    jalvibex.setupListeners(application, launchActivity);
                    // When launched from an activity with no report in progress, a leftover
                    // service mode is cleared so that recording starts normally.
                    if (launchActivity != null && !core.getReportingState().isReportInProgress() && jalvibex.serviceMode) {
                        jalvibex.setServiceModeInternal(false);
                    }

                    jalvibex.registerEventListeners();
                    // Set only once every step above succeeded, so a failed launch leaves the API
                    // disabled.
                    jalvibex.launched = true;
                }

                // a pending native crash report also requires a restart
                decision.reportHandled = NativeCrashProcessor.processPendingCrash(ndkCrashEnabled, TAG);
                // Non-short-circuit OR; a processed native crash or any earlier reason forces a
                // restart.
                decision.needToRestart = decision.reportHandled | decision.needToRestart;
                if (!decision.needToRestart) {
                    // Without a restart, launch is treated as a return to the foreground; with no
                    // stored background timestamp that path calls startWithoutActivity.
                    jalvibex.handleAppStateChange(EventRecorder.AppStateChange.Foreground);
                }

                // In service mode the SDK's report screen owns the flow, so nothing is started or
                // restarted here.
                if (!jalvibex.serviceMode) {
                    jalvibex.startOrRestartOnLaunch(decision, launchActivity);
                }

                // These run for both first and repeated launches: event recording is enabled and
                // the pending and stopped flags that stop() set are cleared.
                jalvibex.setEventRecording(true);
                JalvibexCore.getInstance().getResourceStore().setReportPending(false);
                JalvibexCore.getInstance().getResourceStore().setStopped(false);
                Log.i(TAG, "Jalvibex launched successfully");
                LifecycleEventNotifier.getInstance().dispatch(LifecycleEventTypes.Launched);
                // The crash marker is cleared after RelaunchedAfterCrash is dispatched, so the
                // event fires once per crash.
                if (JalvibexCore.getInstance().getResourceStore().wasCrashed() || decision.reportHandled) {
                    JalvibexCore.getInstance().getResourceStore().setCrashed(false);
                    LifecycleEventNotifier.getInstance().dispatch(LifecycleEventTypes.RelaunchedAfterCrash);
                }

                JalvibexCore.getInstance().getDeviceInfoProvider().updateDeviceInfo(JalvibexCore.getInstance().getApplicationContext());
                return;
            }
        } catch (Exception | OutOfMemoryError ex) {
            // Any Exception or OutOfMemoryError from launch is logged; the app keeps running
            // without the SDK.
            Log.w(TAG, "Jalvibex failed to launch");
            JalvibexLogger.error(fallbackTag, "Failed to launch.", ex);
        }
    }

    /**
     * Stop Jalvibex recording process and call callback
     */
    private void stopWithCallback(boolean uploadOnStop, StopReason reason, @Nullable final Runnable callback) {
        // Behaviour depends on state. While capture is still starting, only PauseRequested is set
        // and Stopped is dispatched at once; onRecordingStarted performs the real stop later. When
        // capture is running, performStop runs and Stopped is dispatched after it. When Paused or
        // PauseRequested, only the caller's callback runs and no Stopped event is sent.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                JalvibexLogger.log(fallbackTag, "Recording stopped", true);
                LifecycleEventNotifier.getInstance().dispatch(LifecycleEventTypes.Stopped);

                if (callback != null) {
                    callback.run();
                }
            }
        };

        synchronized (lock) {
            if (state == JalvibexState.ListenersResumed || state == JalvibexState.ScreenCaptureResumeStarted) {
                setState(JalvibexState.PauseRequested);
                runnable.run();
            } else if (state == JalvibexState.ScreenCaptureResumeFinished) {
                performStop(uploadOnStop, reason, runnable);
            } else {
                if (callback != null) {
                    callback.run();
                }
            }
        }
    }

    /**
     * From a background thread the stop is posted to the main thread and the caller waits up to 3
     * seconds; after a timeout or an interrupt it returns while the stop and its callback may
     * still run later.
     */
    private void stopOnMainThread(final boolean uploadOnStop, final StopReason reason, @Nullable final Runnable callback) {
        if (ThreadUtils.isMainThread()) {
            stopWithCallback(uploadOnStop, reason, callback);
        } else {
            final Semaphore done = new Semaphore(0);
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Jalvibex.this.stopWithCallback(uploadOnStop, reason, callback);
                    done.release();
                }
            });

            try {
                done.tryAcquire(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // ignored
            }
        }
    }

    /**
     * Shows the notification-bar trigger only when that option is on and either the dispatcher
     * counts a started activity or the SDK was launched from an activity that can still be used.
     */
    private void checkIdleStop() {
        Activity activity = lastActivityRef == null ? null : lastActivityRef.get();
        boolean hasStartedActivity = eventDispatcher.getStartedActivityCount() > 0 || (launchedFromActivity && ViewUtils.canBeUsed(activity));

        JalvibexCore core = JalvibexCore.getInstance();
        if (core.getOptions().isNotificationBarTriggerEnabled() && hasStartedActivity) {
            core.getNotificationHelper().showNotification(getApplication());
        }
    }

    /**
     * Installs the recording listeners once; each block checks whether its part already exists, so
     * calling it again adds nothing twice. The order of additions is also the order in which
     * listeners are started and stopped.
     */
    private void setupListeners(Application application, @Nullable Activity activity) {
        JalvibexCore core = JalvibexCore.getInstance();

        if (core.getAppStateMonitor() == null) {
            AppStateMonitor appStateMonitor = new AppStateMonitor(application);
            core.setAppStateMonitor(appStateMonitor);
            listeners.add(appStateMonitor);
        }

        if (eventDispatcher.getActivityEventListener() == null) {
            eventDispatcher.setActivityEventListener(activityCallbacks);
            eventDispatcher.setInitialActivity(activity);
            // The dispatcher becomes the application's activity lifecycle callbacks and a listener
            // itself, so activity events reach activityCallbacks.
            application.registerActivityLifecycleCallbacks(eventDispatcher);
            listeners.add(eventDispatcher);
            core.setActivityDispatcher(eventDispatcher);
        }

        // The activity tracker exists only when the video mode has video.
        if (core.getActivityTracker() == null && core.getVideoMode().hasVideo()) {
            final ActivityTracker tracker = new ActivityTracker();
            JalvibexCore.getInstance().setActivityTracker(tracker);

            if (activity == null) {
                activity = getLastActivity();
            }

            if (activity != null) {
                final Activity trackedActivity = activity;
                // The tracker missed this activity's own start and resume, so both are replayed on
                // the main thread.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (trackedActivity == null) {
                            return;
                        }

                        try {
                            tracker.onActivityStarted(trackedActivity);
                            tracker.onActivityResumed(trackedActivity);
                        } catch (Exception ex) {
                            JalvibexLogger.error(fallbackTag, "", ex);
                        }
                    }
                });
            }

            listeners.add(tracker);
        }

        // Log capture joins the listeners only when the CaptureLogs option is enabled.
        if (logCapture == null && core.getOptions().isCaptureLogsEnabled()) {
            logCapture = LogCapture.getInstance();
            listeners.add(logCapture);
        }

        // Network capture is started here when the option is on; the isStarted check keeps it from
        // being started or listed twice.
        if (!NetworkCapture.getInstance().isStarted() && core.getOptions().isMonitorNetworkEnabled()) {
            NetworkCapture.getInstance().start();
            listeners.add(NetworkCapture.getInstance());
        }

        // The feedback manager is the one listener guarded by a contains check instead of a field
        // check.
        if (!listeners.contains(core.getFeedbackManager())) {
            listeners.add(core.getFeedbackManager());
        }
    }

    /**
     * Adds a video marker whose caption comes from session storage for the current time and
     * session, and stores that time as the core's last video timestamp; nothing happens without
     * video.
     */
    private void recordVideoTimestamp() {
        if (!JalvibexCore.getInstance().getVideoMode().hasVideo()) {
            return;
        }

        long timestamp = System.currentTimeMillis();
        int sessionId = JalvibexCore.getInstance().getSessionStorage().getCurrentSessionIndex();

        final String caption = JalvibexCore.getInstance().getSessionStorage().getVideoCaption(timestamp, sessionId);

        JalvibexCore.getInstance().getEventRecorder().addVideoMarker(caption, timestamp, true);
        JalvibexCore.getInstance().setLastVideoTimestamp(timestamp);
    }

    /**
     * Used by Unity
     */
    public void resumeListeners(boolean restart) {
        // Starts every listener and moves to ListenersResumed without starting the crash handler
        // or the screen capture.
        for (LifecycleHook listener : listeners) {
            listener.start();
        }

        setState(JalvibexState.ListenersResumed);
    }

    /**
     * Posted to the main thread and run under the lock. Screen density is saved on every call; if
     * capture has already finished starting nothing more happens.
     */
    private void startWithActivity(final Activity activity) {
        JalvibexLogger.log(fallbackTag, "Calling start(activity) with activity " + activity, true);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    JalvibexCore core;

                    try {
                        core = JalvibexCore.getInstance();

                        DeviceInfoProvider dip = core.getDeviceInfoProvider();
                        core.getVideoState().setScreenDensity(dip.getScreenDensity(getApplication()));

                        if (state == JalvibexState.ScreenCaptureResumeFinished) {
                            return;
                        }

                        core.setRecordingStarted(true);

                        // Low disk memory sets LowDiskMemory as the reason, unless a stable reason
                        // is already set.
                        if (core.getDiskMemoryLevel() != DiskMemoryLevel.Normal && !core.getNoVideoReason().isStable()) {
                            core.setNoVideoReason(NoVideoReason.LowDiskMemory);
                        }

                        // Listeners and the crash handler are started only when coming from Paused
                        // or PauseRequested, so a repeated start does not start them twice.
                        if (state != JalvibexState.ListenersResumed && state != JalvibexState.ScreenCaptureResumeStarted) {
                            for (LifecycleHook listener : listeners) {
                                listener.start();
                            }

                            if (crashHandler != null) {
                                crashHandler.start();
                            }

                            setState(JalvibexState.ListenersResumed);

                            if (!reportingActive) {
                                recordVideoTimestamp();
                                reportingActive = true;
                            }
                        }

                        // Runs even when listeners were already running, which is how a pending
                        // capture start is retried with a new activity.
                        startCapture(activity);
                    } catch (OutOfMemoryError | Exception ex) {
                        JalvibexLogger.error(fallbackTag, "Failed to start", ex);
                    }
                }
            }
        });
    }

    private void startCapture(Activity activity) {
        JalvibexLogger.log(fallbackTag, "Calling startScreenCaptureResume(activity) with activity " + activity, true);

        // A service mode value from a repeated launch is applied here, once.
        if (pendingServiceMode != null) {
            JalvibexCore.getInstance().setServiceMode(pendingServiceMode.enabled);
            pendingServiceMode = null;
        }

        InternalVideoMode videoMode = JalvibexCore.getInstance().getVideoMode();
        boolean hasVideo = videoMode.hasVideo();
        // Capture returns without changing state when video needs an activity and none is given,
        // for ignored activity classes, for unsupported or finishing activities. Without video, a
        // null activity may still go on to start.
        if (activity == null && hasVideo) {
            return;
        }

        if (activity != null && JalvibexCore.ignoredActivityClasses.contains(activity.getClass())) {
            return;
        }

        if (hasVideo && ActivityStateUtils.isUnsupported(activity)) {
            return;
        }

        if (activity != null && activity.isFinishing()) {
            JalvibexLogger.log(fallbackTag,
                    "startScreenCaptureResume(activity): Activity " + activity
                            + " is finishing. ScreenCapture.start() aborted", true);
            return;
        }

        // The state becomes ScreenCaptureResumeStarted before start() so that stops arriving
        // during startup become PauseRequested.
        setState(JalvibexState.ScreenCaptureResumeStarted);
        screenCapture = ScreenCapture.getInstance();
        screenCapture.setListener(screenCaptureListener);

        // While a RequestPermissionsActivity is tracked or visible, capture is not started and the
        // state stays ScreenCaptureResumeStarted; onActivityDestroyed retries later.
        boolean permissionActivityVisible = activity instanceof RequestPermissionsActivity && ViewUtils.canBeUsed(activity);
        if (getApplication() != null && !eventDispatcher.containsActivity(RequestPermissionsActivity.class) && !permissionActivityVisible) {
            screenCapture.start(activity, JalvibexCore.getInstance().getVideoState(), videoMode);
        }
    }

    /**
     * Tears down in order: notification, shake detector, screen capture (dropped only when
     * uploadOnStop), each listener, crash handler, then Paused. Called only from stopWithCallback
     * and handleAppStateChange.
     */
    private void performStop(final boolean uploadOnStop, final StopReason reason, @Nullable final Runnable callback) {
        if (getApplication() != null) {
            JalvibexCore.getInstance().getNotificationHelper().hideNotification(getApplication());
        }

        shakeDetector.stop();
        stopScreenCapture(uploadOnStop);
        for (LifecycleHook listener : listeners) {
            listener.stop();
        }

        if (crashHandler != null) {
            crashHandler.stop();
        }

        setState(JalvibexState.Paused);

        JalvibexCore core = JalvibexCore.getInstance();

        // For Reporting stops with additional data enabled and a live last activity, the report
        // dialog is shown and receives the callback instead of it running here.
        if (reason == StopReason.Reporting && core.getOptions().isAdditionalDataEnabled()) {
            Activity activity = lastActivityRef == null ? null : lastActivityRef.get();
            if (activity != null) {
                ReportDialog reportDialog = ReportDialog.getInstance();
                reportDialog.show(activity, additionalDataCapture, callback);
                return;
            }
        }

        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Reacts to app foreground and background events. While the core is suspended only the
     * background flag is updated.
     */
    private void handleAppStateChange(EventRecorder.AppStateChange change) {
        JalvibexCore core = JalvibexCore.getInstance();
        // While suspended, only the background flag follows the direction of the change.
        if (core.isSuspended()) {
            core.setInBackground(change == EventRecorder.AppStateChange.Background);
            return;
        }

        ResourceStore dataStore = core.getResourceStore();

        if (change == EventRecorder.AppStateChange.Background) {
            core.setInBackground(true);

            // Outside service mode, going to the background records the time and fully stops with
            // capture notification; in service mode only the app state monitor and screen capture
            // are stopped.
            if (!serviceMode) {
                dataStore.setBackgroundTimestamp(System.currentTimeMillis());
                performStop(true, StopReason.Background, null);
            } else {
                core.getAppStateMonitor().stop();
                stopScreenCapture(true);
            }
        } else {
            core.setInBackground(false);
            // In service mode returning to the foreground changes nothing, since the SDK's own
            // screen is in front.
            if (serviceMode) {
                return;
            }

            boolean isStopRequested = false;
            synchronized (lock) {
                // A pending stop is cancelled by rolling back to the state before it, which is
                // ListenersResumed or ScreenCaptureResumeStarted.
                if (state == JalvibexState.PauseRequested) {
                    setState(previousState);
                    isStopRequested = true;
                }

                // Continues only from Paused, or after a cancelled stop that rolled back to
                // ListenersResumed; any other running state already has capture in hand.
                if (state != JalvibexState.Paused && (!isStopRequested || state != JalvibexState.ListenersResumed)) {
                    return;
                }
            }

            Long backgroundSinceTime = dataStore.getBackgroundTimestamp();
            // Without a stored background time, recording simply resumes.
            if (backgroundSinceTime == null) {
                startWithoutActivity();
                return;
            }

            dataStore.clearBackgroundTimestamp();

            // Seconds spent in the background, for example a timestamp 45500 ms in the past gives
            // 45. With a timeout of 60 that resumes the session; at 61 or on a density change the
            // old session is completed and a new one started. restartOnDpChange always runs first
            // and saves the current density.
            int idleSeconds = (int) ((System.currentTimeMillis() - backgroundSinceTime) / 1000L);
            if (!restartOnDpChange() && idleSeconds <= core.getOptions().getBackgroundRestartTimeout()) {
                JalvibexLogger.log(fallbackTag, "Calling start() inside handleAppStateChanged()", true);
                startWithoutActivity();
            } else {
                JalvibexLogger.log(fallbackTag, "Calling restart() inside handleAppStateChanged()", true);
                SendManager.getInstance().completeSession(core.getSessionStorage().getCurrentSessionIndex());
                restart();
            }
        }
    }

    /**
     * Sends the bundle together with the recorded video.
     */
    private void uploadBundleAsync(final SendBundleInfo sendBundle, final boolean dialogDismissed) {
        // Always sends with the current video state; sendBundle with dialogDismissed false only
        // completes the session.
        sendBundle(sendBundle, dialogDismissed, true);
    }

    /**
     * Used by Unity
     */
    public static void uploadNativeCrash(SendBundleInfo sendBundle, boolean attachScreenshot) {
        JalvibexLogger.log("API_CALL", "uploadNativeCrash() method called", true);
        // With a screenshot the crash is sent with the video state; without, it is sent with an
        // empty video info. Both send the bundle rather than only closing the session.
        if (attachScreenshot) {
            attachScreenshot(sendBundle);
            getInstance().uploadBundleAsync(sendBundle, true);
        } else {
            getInstance().sendBundle(sendBundle, true, false);
        }
    }

    /**
     * Closes the report flow: service mode is cleared, a bundle with data is sent as a Bug (it
     * must not be null then), otherwise the session is only completed, and recording restarts with
     * a new session.
     */
    public static void onSendBundleResult(boolean hasData, SendBundleInfo sendBundle) {
        getInstance().setServiceModeInternal(false);
        if (hasData) {
            sendBundle.Type = IssueType.Bug;
            Jalvibex.getInstance().uploadBundleAsync(sendBundle, true);
        } else {
            Jalvibex.getInstance().uploadBundleAsync(null, false);
        }

        JalvibexLogger.log(fallbackTag, "Calling restart() inside onSendBundleActivityResult()", true);
        Jalvibex.getInstance().restart();
    }

    /**
     * Returns true when launched and not in ListenersResumed; recording is then stopped without
     * capture notification and service mode entered. Otherwise only the notification is hidden.
     */
    public static boolean onSendBundleStarted(Context context) {
        Jalvibex jalvibex = Jalvibex.getInstance();
        boolean serviceMode = jalvibex.launched
                && jalvibex.state != JalvibexState.ListenersResumed;

        if (serviceMode) {
            jalvibex.stopOnMainThread(false, StopReason.Reporting, null);
            jalvibex.setServiceModeInternal(true);
        } else {
            JalvibexLogger.debug(fallbackTag, "Hide notification from onSendBundleActivityStarted() method");
            JalvibexCore.getInstance().getNotificationHelper().hideNotification(context);
        }

        return serviceMode;
    }

    /**
     * Direct uploads always restart recording afterwards.
     */
    private void uploadInternal(SendBundleInfo sendBundle, boolean screenshot) {
        uploadWithoutDialog(sendBundle, screenshot, true);
    }

    /**
     * Used by Unity
     */
    public static void logExceptionInfo(CrashInfo.ExceptionInfo exceptionInfo, boolean handled, boolean processAsHandled,
                                        @Nullable ArrayList<String> tags) {
        // Same checks and flow as logException, but the exception is given by name and details.
        // OutOfMemory is detected by a case-insensitive match on the name.
        Jalvibex jalvibex = Jalvibex.getInstance();

        if (!jalvibex.launched) {
            Log.w(TAG, "You need to call Jalvibex.launch() method before Jalvibex.logException()");
            return;
        }

        if (!Jalvibex.isVersionValid()) {
            return;
        }

        JalvibexLogger.log("API_CALL", "logException() method called", true);

        if (exceptionInfo.name != null && exceptionInfo.name.toLowerCase().contains("outofmemoryexception")) {
            jalvibex.stopOnMainThread(true, StopReason.ResourcesInsufficiency, null);
        }

        CrashInfo crashInfo = new CrashInfo(Thread.currentThread(), exceptionInfo, handled);
        crashInfo.processAsHandled = processAsHandled;

        JalvibexCore core = JalvibexCore.getInstance();
        crashInfo.uuid = core.getSessionUuid();
        crashInfo.timestamp = System.currentTimeMillis();

        String summary = crashInfo.exception.name;
        // Handled exceptions become Error issues with "Handled " prefixed and Medium severity;
        // unhandled ones become Crash issues with the default crash severity.
        if (handled) {
            summary = "Handled " + summary;
        }

        SendBundleInfo sendBundle = new SendBundleInfo(core.getNoVideoReason(), summary,
                crashInfo.exception.reason, handled ? IssueSeverity.Medium : core.getOptions().getDefaultCrashSeverity(), tags);
        sendBundle.Type = handled ? IssueType.Error : IssueType.Crash;
        sendBundle.CrashInfo = crashInfo;
        sendBundle.Email = core.getEmail();

        jalvibex.uploadInternal(sendBundle, false);
    }

    /**
     * Returns the default when the map is null, has no ServiceMode key or maps it to null; a value
     * that is not a Boolean throws ClassCastException.
     */
    private static boolean readServiceMode(HashMap<String, Object> options, boolean defaultMode) {
        if (options != null && options.containsKey(Option.ServiceMode)) {
            Boolean configured = (Boolean) options.get(Option.ServiceMode);
            if (configured != null) {
                defaultMode = configured;
            }
        }

        return defaultMode;
    }

    /**
     * A pending backup is applied first. The session index is read before the flushes so buffered
     * logs and events land in the session that is sent or completed.
     */
    private void sendBundle(SendBundleInfo sendBundle, boolean dialogDismissed, boolean withVideo) {
        if (ServiceSetup.hasPendingBackup(JalvibexCore.getInstance().getResourceStore())) {
            ServiceSetup.applyBackup(JalvibexCore.getInstance());
        }

        int sessionId = JalvibexCore.getInstance().getSessionStorage().getCurrentSessionIndex();

        if (logCapture != null) {
            logCapture.flush();
        }

        JalvibexCore.getInstance().getEventRecorder().flush();

        // With dialogDismissed false the bundle is never read, so callers pass null to just close
        // the session. When withVideo is false the bundle carries an empty video info instead of the
        // current video state.
        if (dialogDismissed) {
            sendBundle.VideoInfo = withVideo ? new CompositeVideoInfo(JalvibexCore.getInstance().getVideoState())
                    : new CompositeVideoInfo();
            SendManager.getInstance().send(sendBundle, sessionId);
        } else {
            SendManager.getInstance().completeSession(sessionId);
        }
    }

    /**
     * Opens the report screen over the last activity. It does nothing if a report is already in
     * progress or the last activity cannot be used.
     */
    private void showReportInternal(final ReportType source, final String origin, final SendBundleInfo sendBundle) {
        JalvibexCore core = JalvibexCore.getInstance();
        if (core.getReportingState().isReportInProgress()) {
            return;
        }

        final Activity lastActivity = getLastActivity();
        if (!ViewUtils.canBeUsed(lastActivity)) {
            JalvibexLogger.warn(fallbackTag, "mLastActivity is not valid in Jalvibex.mShakeListener.hearShake()");
            return;
        }

        // The flow is in progress from here on, so that a trigger that comes before the screen's
        // onCreate is dropped too.
        core.getReportingState().setReportInProgress(true);
        // The stop keeps the capture instance (no notification) and uses reason Reporting, so
        // performStop may first show the additional-data dialog, which then runs this callback.
        stopOnMainThread(false, StopReason.Reporting, new Runnable() {
            @Override
            public void run() {
                CreateIssueRequest.Source issueSource = new CreateIssueRequest.Source(source == null ? null : source.toString());
                issueSource.origin = origin;
                Intent i = SendBundleActivity.getIntent(lastActivity, sendBundle, issueSource);

                LifecycleEventNotifier.getInstance().dispatch(LifecycleEventTypes.BeforeReportShown);

                try {
                    lastActivity.startActivity(i);
                    // Service mode is entered only after the screen actually started.
                    setServiceModeInternal(true);
                } catch (Exception ex) {
                    // If the screen cannot start, the in-progress flag is cleared and the report
                    // is uploaded directly: an empty Medium bundle when none was given, typed Bug
                    // when unset, with a screenshot and a restart, followed by a toast.
                    JalvibexLogger.error(fallbackTag, "Failed to start SendBundleActivity", ex);
                    JalvibexCore.getInstance().getReportingState().setReportInProgress(false);

                    SendBundleInfo bundle = sendBundle;
                    if (bundle == null) {
                        bundle = new SendBundleInfo(JalvibexCore.getInstance().getNoVideoReason(), "", "", IssueSeverity.Medium);
                    }

                    if (bundle.Type == null) {
                        bundle.Type = IssueType.Bug;
                    }

                    bundle.Email = JalvibexCore.getInstance().getEmail();
                    uploadInternal(bundle, true);

                    Toast.makeText(lastActivity, R.string.jalvibex_toast_started_to_send_report, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stops recording without capture notification, then in the stop callback attaches a
     * screenshot if asked, sends the bundle with its video state and, when restart is true, posts
     * restart() to the main thread with failures logged.
     */
    private void uploadWithoutDialog(final SendBundleInfo sendBundle, final boolean screenshot, final boolean restart) {
        stopOnMainThread(false, StopReason.Reporting, new Runnable() {
            @Override
            public void run() {
                if (screenshot) {
                    Jalvibex.attachScreenshot(sendBundle);
                }

                uploadBundleAsync(sendBundle, true);

                if (restart) {
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JalvibexLogger.log(fallbackTag, "Calling restart() inside uploadWithoutDialog()", true);
                                Jalvibex.this.restart();
                            } catch (Exception | OutOfMemoryError ex) {
                                JalvibexLogger.error(fallbackTag, "Failed to restart.", ex);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Repeating the current state is a no-op, so previousState always holds the last different
     * state; for example Paused, ListenersResumed, PauseRequested leaves previousState
     * ListenersResumed.
     */
    private void setState(JalvibexState newState) {
        if (this.state == newState) {
            return;
        }

        previousState = this.state;
        this.state = newState;
        JalvibexLogger.debug(fallbackTag, "change state to " + newState);
    }

    /**
     * Reduces any value to "null" or "not null" so API logging never writes user values.
     */
    private static String describe(Object o) {
        return o == null ? "null" : "not null";
    }
}
