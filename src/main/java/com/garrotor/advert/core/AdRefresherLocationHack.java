package com.garrotor.advert.core;

import android.app.Application;
import android.support.annotation.NonNull;

import com.garrotor.advert.RepeatingTask;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.config.LocationConfig;
import com.garrotor.advert.internal.AppUtils;
import com.garrotor.advert.location.LocationHelper;

/**
 * Refreshes the recorded location while the app runs: every refresher interval, and when a session timestamp
 * comes at least one interval after the last refresh. Runs on the looper of the thread that starts it.
 */
public final class AdRefresherLocationHack {
    private final Application application;
    private final long interval;
    /**
     * 0 until the first refresh, so the first session timestamp after start always triggers one.
     */
    private long lastRefresh;
    private final RepeatingTask task = new RepeatingTask() {
        @Override
        public void execute() {
            refresh();
        }
    };

    public AdRefresherLocationHack(@NonNull Application application, @NonNull LocationConfig.RefresherSettings settings) {
        this.application = application;
        this.interval = settings.getInterval();
    }

    public void start() {
        // schedule takes an int, so intervals over Integer.MAX_VALUE ms (about 24.8 days) are
        // capped there.
        task.schedule((int) Math.min(interval, Integer.MAX_VALUE));
    }

    public void stop() {
        task.cancel();
    }

    /** A session timestamp: refreshes when the last refresh is an interval old. */
    public void update(long timestamp) {
        if (timestamp - lastRefresh >= interval) {
            refresh();
        }
    }

    public void refresh() {
        // Stamped before the access check, so a refresh skipped for lack of access still holds off
        // update-driven refreshes for an interval.
        lastRefresh = System.currentTimeMillis();
        if (AppUtils.canAccessLocation(application)) {
            LocationHelper.requestUpdate(application, VerveAdSDK.getSdkState(application));
        }
    }
}
