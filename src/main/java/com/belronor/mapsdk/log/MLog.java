package com.belronor.mapsdk.log;

import com.belronor.android.framework.log.ALog;

/**
 * The map layer's loggers: the app's loggers ({@link ALog}).
 */
public final class MLog {

    /** Debug messages, written only in debug builds. */
    public static final ALog d = ALog.d;

    /**
     * No instances; the class only holds the loggers.
     */
    private MLog() {
    }
}
