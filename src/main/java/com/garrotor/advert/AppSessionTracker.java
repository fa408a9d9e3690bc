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
            ((LocationAwareSdkService) sessionTracker).start(new LocationAwareSdkService.StartCallback(Looper.myLooper()) {
                @Override
                public void onSuccess() {
                    starting = false;
                    initialized = true;
                }

                @Override
                public synchronized void onFailure() {
                    onContextReady(app);
                }
            });
        }
    }

    @Override
    void onContextReady(@Nullable Context ctx) {
        if (ctx != null) {
            if (sessionTracker != null) {
                sessionTracker.destroy();
                sessionTracker = null;
            }
            AdScheduler.cancelAllJobs(ctx);
        }
    }

    @Override
    void onStringEvent(String key) {
        if (sessionTracker != null) {
            sessionTracker.setPartnerKeyword(key);
        }
    }

    @Override
    void onFlagChanged(boolean state) {
        if (sessionTracker != null) {
            sessionTracker.postEnabledChange(state);
        }
    }

    @Override
    public void onInit() {
        if (sessionTracker != null) {
            sessionTracker.postRefresh();
        }
    }

    @Override
    public void onDelay(long delay) {
        if (sessionTracker != null) {
            sessionTracker.postTimestamp(delay);
        }
    }
}
