/*
 * Lifecycle moments of the SDK that the notifier can dispatch.
 */
package com.jalvibex.library.lifecycle;

public enum LifecycleEventTypes {
    Launched,
    Started,
    Stopped,
    RelaunchedAfterCrash,
    BeforeReportShown,
    BeforeFeedbackShown,
}
