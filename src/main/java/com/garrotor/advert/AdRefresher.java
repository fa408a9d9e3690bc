/*
 * Keeps an AdRefresherLocationHack alive only while the location config's refresher settings
 * enable refresh. It creates it lazily on the initialize, timestamp or refresh callbacks, and
 * otherwise stops and drops it. onResume copies the session-started flag from the job store and,
 * when location is enabled and a session is running, posts delayed message 6. Handling that
 * message clears the flag and restarts job 2008 if the SDK is enabled. setAdAvailable starts job
 * 1000 at most once per fetch, or job 2000 when AppUtils.shouldRunJob allows.
 */
package com.garrotor.advert;

import android.app.Application;
import android.os.Message;
import android.support.annotation.WorkerThread;

import com.garrotor.advert.config.LocationConfig;
import com.garrotor.advert.config.SdkConfig;
import com.garrotor.advert.core.AdRefresherLocationHack;
import com.garrotor.advert.internal.AppUtils;
import com.garrotor.advert.state.AdSdkState;

public final class AdRefresher extends LocationAwareSdkService {

    /**
     * Copied from the job store on resume and cleared when message 6 fires; a delayed restart is
     * posted only while it is true.
     */
    private volatile boolean sessionStarted;
    /**
     * Null whenever refresh is disabled or stopped; onInitialize creates and starts it.
     */
    private AdRefresherLocationHack refresher;

    AdRefresher(Application application) {
        super(application);
    }

    @Override
    protected void onInitialize() {
        LocationConfig locationConfig = getSdkConfig(application).getLocationConfig();
        if (locationConfig.refresherSettings.isRefreshEnabled()) {
            // The null check keeps repeated initialize calls from starting a second refresher.
            if (refresher == null) {
                refresher = new AdRefresherLocationHack(application, locationConfig.refresherSettings);
                refresher.start();
            }
        } else {
            onStop();
        }
    }

    @Override
    protected void onStop() {
        if (refresher != null) {
            refresher.stop();
            refresher = null;
        }
    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        switch (msg.what) {
            // Message 6 is the one posted by scheduleSessionRestart after the configured
            // refresh delay.
            case 6:
                if (sdkEnabled) {
                    sessionStarted = false;
                    new JobRunner(application).restart(2008);
                }
                break;
            default:
                break;
        }

    }

    @Override
    @WorkerThread
    protected void onTimestamp(long timestamp) {

        if (getSdkConfig(application).getLocationConfig().refresherSettings.isRefreshEnabled()) {
            if (refresher == null) {
                // onInitialize re-reads the same setting and builds the refresher, so the update
                // below has one to call.
                onInitialize();
            }

            refresher.update(timestamp);
        } else {
            onStop();
        }
    }

    @Override
    protected void onRequestCompleted() {
    }

    @Override
    void setAdAvailable(boolean isOnAgain) {
        if (isOnAgain) {
            if (!fetchInProgress) {

                // Set before the job starts, so calls arriving while it runs start nothing; only a
                // failed run clears it, which allows a retry.
                fetchInProgress = true;

                new JobRunner(application, new VerveJob.CompletionListener() {
                    @Override
                    public void onFinished(boolean successful) {
                        if (successful) {
                            recordSession();
                        } else {
                            fetchInProgress = false;
                        }
                    }
                }).start(1000);
            }
        } else {
            // On false, job 2000 runs only if AppUtils.shouldRunJob agrees, and its outcome is
            // ignored.
            if (AppUtils.shouldRunJob(application)) {
                new JobRunner(application, new VerveJob.CompletionListener() {
                    @Override
                    public void onFinished(boolean successful) {

                    }
                }).start(2000);
            }
        }
    }

    @Override
    @WorkerThread
    protected void onRefresh() {

        if (getSdkConfig(application).getLocationConfig().refresherSettings.isRefreshEnabled()) {
            if (refresher == null) {
                // A newly created refresher gets no refresh call here; only an existing one is
                // refreshed.
                onInitialize();
            } else {
                refresher.refresh();
            }
        } else {
            onStop();
        }
    }

    @WorkerThread
    private void scheduleSessionRestart() {
        SdkConfig config = getSdkConfig(application);

        if (config.getLocationConfig().isEnabled() && sessionStarted) {
            if (handler != null) {
                // The configured delay is narrowed to int; without a handler nothing is scheduled.
                handler.sendEmptyMessageDelayed(6, (int) config.getLocationConfig().getRefreshDelay());
            }
        }
    }

    @Override
    @WorkerThread
    protected void onResume() {
        AdSdkState state = VerveAdSDK.getSdkState(application);

        if (state != null) {
            // When the SDK state is null, sessionStarted keeps its previous value.
            sessionStarted = state.getJobStore(application).isSessionStarted();
        }

        scheduleSessionRestart();
    }

}
