package com.belronor.android.framework.app.notification;

/**
 * The kinds of push alerts the app can receive.
 */
public enum PushNotificationType {
    /**
     * Adding or reordering constants changes their ordinal() and the order of values().
     */
    GCM_SPATIAL,
    WATCH_WARNINGS,
    LIGHTNING,
    PRECIPITATION,
    ADHOC
}
