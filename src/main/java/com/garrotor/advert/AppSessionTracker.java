/*
 * Ties an AdRefresher's lifetime to the LifecycleComponent callbacks. onAppInit creates the
 * refresher and starts it once. onStop destroys it and cancels scheduled jobs. The remaining
 * callbacks forward keyword, enabled, refresh and timestamp changes to it while it exists.
 */
package com.garrotor.advert;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class AppSessionTracker extends LifecycleComponent {

    private AdRefresher sessionTracker;
    private boolean starting;

    @Override
    void onAppInit(final Application app) {
        if (sessionTracker == null) {
            sessionTracker = new AdRefresher(app);
        }
        // start asynchronously, only once
        if (!starting && !initialized && isStarted()) {
            starting = true;
            // The callback is built with the calling thread's Looper, which Looper.myLooper()
            // returns as null on a thread that has none.
            sessionTracker.start(new LocationAwareSdkService.StartCallback(Looper.myLooper()) {
                @Override
                public void onSuccess() {
                    starting = false;
                    initialized = true;
                }

                @Override
                public synchronized void onFailure() {
                    // A failed start goes through onStop, which destroys the refresher and cancels
                    // all scheduled jobs.
                    onStop(app);
                }
            });
        }
    }

    @Override
    void onStop(@Nullable Context ctx) {
        // With a null context nothing is torn down, not even the refresher.
        if (ctx != null) {
            if (sessionTracker != null) {
                sessionTracker.destroy();
                sessionTracker = null;
            }
            AdScheduler.cancelAllJobs(ctx);
        }
    }

    @Override
    void onPartnerKeyword(String keyword) {
        // Before onAppInit or after onStop the refresher is null, so this and the forwarding calls
        // below are dropped silently.
        if (sessionTracker != null) {
            sessionTracker.setPartnerKeyword(keyword);
        }
    }

    @Override
    void onEnabledChanged(boolean enabled) {
        if (sessionTracker != null) {
            sessionTracker.postEnabledChange(enabled);
        }
    }

    @Override
    public void onRefresh() {
        if (sessionTracker != null) {
            sessionTracker.postRefresh();
        }
    }

    @Override
    public void onTimestamp(long timestamp) {
        if (sessionTracker != null) {
            sessionTracker.postTimestamp(timestamp);
        }
    }
}
