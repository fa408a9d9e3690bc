package com.weather.pangea.layer.internal;

import android.os.Handler;
import android.support.annotation.RestrictTo;

import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductInfo;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Runs a layer's product info refresh task while the layer is resumed: at once on resume, then
 * every refresh period. The period is the rate given, or else the shortest refresh time of the
 * product infos added (a default until one is). After a failed refresh the task runs again after
 * a short retry delay. All calls and runs happen on the handler's thread.
 */
@NotThreadSafe
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ProductInfoRefresher {
    static final long DEFAULT_REFRESH_MS = TimeUnit.MINUTES.toMillis(5);
    static final long RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(15);

    private final Handler handler;
    @Nullable private final Long refreshRate;
    /**
     * Long.MAX_VALUE means no product refresh time yet, so the default period applies; any
     * positive refresh time is smaller and replaces it.
     */
    private long productRefreshMs = Long.MAX_VALUE;
    @Nullable private Runnable refreshTask;
    private boolean resumed;

    /**
     * A single instance, so removeCallbacks finds and drops the pending run before another is
     * posted.
     */
    private final Runnable scheduledRun = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * @param handler the handler the task runs on
     * @param refreshRate the refresh period in milliseconds, or null to follow the products' refresh times
     */
    public ProductInfoRefresher(Handler handler, @Nullable Long refreshRate) {
        this.handler = Preconditions.checkNotNull(handler, "handler cannot be null");
        Preconditions.checkArgument(refreshRate == null || refreshRate > 0, "refreshRate must be positive, was %s",
            refreshRate);
        this.refreshRate = refreshRate;
    }

    public void setRefreshTask(Runnable refreshTask) {
        this.refreshTask = Preconditions.checkNotNull(refreshTask, "refreshTask cannot be null");
    }

    /**
     * Starts refreshing, with a refresh right away.
     */
    public void resume() {
        resumed = true;
        refresh();
    }

    /**
     * Stops refreshing until the next {@link #resume()}.
     */
    public void pause() {
        resumed = false;
        handler.removeCallbacks(scheduledRun);
    }

    /**
     * Runs the task now (while resumed) and starts a new period.
     */
    public void refresh() {
        // Drop the pending run first so at most one is ever scheduled, even when paused or without
        // a task.
        handler.removeCallbacks(scheduledRun);
        if (!resumed || refreshTask == null) {
            return;
        }
        refreshTask.run();
        handler.postDelayed(scheduledRun, getRefreshPeriod());
    }

    /**
     * Takes the product's refresh time into the period, when no rate was given.
     */
    public void addProductInfo(ProductInfo productInfo) {
        long productRefresh = productInfo.getMetaData().getRefreshTimeMs();
        // Zero or negative times are ignored, and only a shorter time changes the period: e.g. at
        // 10 min, a 2 min product reschedules the next run 2 min from now.
        if (productRefresh > 0 && productRefresh < productRefreshMs) {
            productRefreshMs = productRefresh;
            // With a fixed rate the products' refresh times play no part.
            if (resumed && refreshRate == null) {
                handler.removeCallbacks(scheduledRun);
                handler.postDelayed(scheduledRun, productRefreshMs);
            }
        }
    }

    /**
     * The last refresh failed: try again after the retry delay, if that comes before the next period.
     */
    public void markRefreshFailed() {
        // E.g. with the 5 min default a failure retries in 15 s; with a 10 s rate the next regular
        // run already comes sooner, so nothing is rescheduled.
        if (resumed && RETRY_DELAY_MS < getRefreshPeriod()) {
            handler.removeCallbacks(scheduledRun);
            handler.postDelayed(scheduledRun, RETRY_DELAY_MS);
        }
    }

    private long getRefreshPeriod() {
        if (refreshRate != null) {
            return refreshRate;
        }
        return productRefreshMs == Long.MAX_VALUE ? DEFAULT_REFRESH_MS : productRefreshMs;
    }
}
