package com.belronor.android.framework.log;

import android.util.Log;

/**
 * Loggers of the app's parts, each writing under its own tag.
 */
public enum AppLog {
    /** Broadcast receivers. */
    LOG_RCV("WSI_RCV");

    private final ALog mDebug;

    AppLog(String tag) {
        // Each part has only a debug logger, silent unless AppConfigInfo.DEBUG is set.
        mDebug = new ALog(Log.DEBUG, tag);
    }

    public ALog d() {
        return mDebug;
    }
}
