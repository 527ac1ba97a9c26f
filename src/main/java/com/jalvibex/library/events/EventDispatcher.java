/*
 * Receives every activity lifecycle callback and keeps weak references to live activities and the
 * top resumed one. It counts started activities and passes each callback on to one optional
 * ActivityEventListener. When the count moves from 0 to 1 it traces "app_state" Foreground, and
 * when it falls to 0 it traces Background, both through the core's event recorder. The first
 * created activity also notifies every AppLifecycleListener once. Secure activity names sit in a
 * set under the object's lock.
 */
package com.jalvibex.library.events;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.AppLifecycleListener;
import com.jalvibex.library.events.recorder.EventRecorder;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The app's activity lifecycle callbacks: forwards them to the SDK and records when the app goes
 * to the background (its last started activity stops) and comes back.
 */
public class EventDispatcher implements Application.ActivityLifecycleCallbacks, TraceEventSource {
    private final List<AppLifecycleListener> appLifecycleListeners = new ArrayList<>();
    /**
     * Weak references, so the dispatcher does not keep activities alive; cleared entries are
     * pruned in onActivityDestroyed.
     */
    private final List<WeakReference<Activity>> liveActivities = new ArrayList<>();
    private final Set<String> secureActivities = new HashSet<>();
    private ActivityEventListener activityEventListener;
    private WeakReference<Activity> topActivity = new WeakReference<>(null);
    /**
     * Started minus stopped activities, never below zero.
     */
    private int startedActivityCount;
    /**
     * Set by setInitialActivity or by the first onActivityCreated, so AppLifecycleListeners hear
     * of the first activity at most once, and never when an initial activity was given.
     */
    private boolean firstActivityCreated;

    public void addAppLifecycleListener(AppLifecycleListener listener) {
        appLifecycleListeners.add(listener);
    }

    public ActivityEventListener getActivityEventListener() {
        return activityEventListener;
    }

    public void setActivityEventListener(ActivityEventListener listener) {
        this.activityEventListener = listener;
    }

    /**
     * The activity the SDK was launched from, created before these callbacks were registered.
     */
    public void setInitialActivity(Activity activity) {
        // A null activity leaves the state unchanged. The initial activity is not counted as
        // started, so the count stays zero until a later onActivityStarted.
        if (activity != null) {
            liveActivities.add(new WeakReference<>(activity));
            topActivity = new WeakReference<>(activity);
            firstActivityCreated = true;
        }
    }

    public int getStartedActivityCount() {
        return startedActivityCount;
    }

    public Activity getTopActivity() {
        return topActivity.get();
    }

    public boolean containsActivity(Class<? extends Activity> type) {
        for (WeakReference<Activity> ref : liveActivities) {
            // A cleared reference gives null, which isInstance rejects, so collected activities
            // never match.
            if (type.isInstance(ref.get())) {
                return true;
            }
        }

        return false;
    }

    public synchronized void addSecureActivity(String name) {
        secureActivities.add(name);
    }

    public synchronized void removeSecureActivity(String name) {
        secureActivities.remove(name);
    }

    public synchronized boolean isSecureActivity(String name) {
        return secureActivities.contains(name);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        liveActivities.add(new WeakReference<>(activity));
        if (!firstActivityCreated) {
            firstActivityCreated = true;
            for (AppLifecycleListener listener : appLifecycleListeners) {
                listener.onFirstActivityCreated(savedInstanceState);
            }
        }

        if (activityEventListener != null) {
            activityEventListener.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Counted before the listener is called, so the listener already sees the new count
        // through getStartedActivityCount().
        startedActivityCount++;
        if (activityEventListener != null) {
            activityEventListener.onActivityStarted(activity);
        }

        // Only the step from zero to one started activity means a return to the foreground; moving
        // between activities keeps the count above zero.
        if (startedActivityCount == 1) {
            recordAppState(EventRecorder.AppStateChange.Foreground);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The SDK's own screens are never captured: the app's activity below stays the top one.
        if (!JalvibexCore.ignoredActivityClasses.contains(activity.getClass())) {
            topActivity = new WeakReference<>(activity);
        }

        if (activityEventListener != null) {
            activityEventListener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activityEventListener != null) {
            activityEventListener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at zero, since a stop can arrive for an activity whose start was never counted,
        // such as the initial activity.
        startedActivityCount = Math.max(0, startedActivityCount - 1);
        if (activityEventListener != null) {
            activityEventListener.onActivityStopped(activity);
        }

        // Example: A is started (1), A opens B and B starts (2), A stops (1); only B's stop
        // reaches 0 and traces Background.
        if (startedActivityCount == 0) {
            recordAppState(EventRecorder.AppStateChange.Background);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removes the destroyed activity together with any references the collector has already
        // cleared.
        for (Iterator<WeakReference<Activity>> it = liveActivities.iterator(); it.hasNext(); ) {
            Activity live = it.next().get();
            if (live == null || live == activity) {
                it.remove();
            }
        }

        // A destroyed top activity leaves no top until another one is resumed, so getTopActivity
        // then returns null.
        if (topActivity.get() == activity) {
            topActivity = new WeakReference<>(null);
        }

        if (activityEventListener != null) {
            activityEventListener.onActivityDestroyed(activity);
        }
    }

    /**
     * All work happens in the lifecycle callbacks, so start and stop have nothing to do.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        HashMap<String, TraceEvent> state = new HashMap<>();
        Activity top = getTopActivity();
        if (top != null) {
            state.put("activity", new TraceEvent().withValue(top.getClass().getName()));
        }

        return state;
    }

    private void recordAppState(EventRecorder.AppStateChange change) {
        // Traced as the enum name, "Foreground" or "Background", which AppStateChange.parse reads
        // back regardless of case.
        JalvibexCore.getInstance().getEventRecorder().trace("app_state", new TraceEvent().withValue(change.name()));
    }
}
