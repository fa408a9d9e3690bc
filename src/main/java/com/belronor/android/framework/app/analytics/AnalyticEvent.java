package com.belronor.android.framework.app.analytics;

/**
 * The events the app reports to its analytics provider.
 */
public enum AnalyticEvent {
    /**
     * The constant names appear in the log exactly as written.
     */
    FOLLOW_ME_ENABLED,
    AD_SERVED,
    AD_FAILED,
    AD_OPENED
}
