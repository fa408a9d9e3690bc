/*
 * Runs one job and routes its single success or error result through a forwarder built fresh for
 * each runJob call. If an interceptor is attached, the forwarder hands it the result together with
 * a new token. Otherwise the forwarder tells the completion listener whether the job succeeded.
 * runJob returns whatever the job's run reports.
 */
package com.garrotor.advert;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.garrotor.advert.config.SdkConfig;
import com.garrotor.advert.sensor.AdvertisingInfo;

/**
 * Runs a job and forwards its result either to an optional interceptor or to the completion listener.
 */
public class AdJobRunner<REQ_VALUES, RES_VALUES extends VerveJob.ResultType, JOB_ERROR extends VerveJob.ErrorType,
    VERVE_JOB extends VerveJob<REQ_VALUES, VerveJob.ResultListener<RES_VALUES, JOB_ERROR>>> {

    private final VERVE_JOB job;

    /**
     * Read once per runJob call and captured by that call's forwarder; when it is null, results go
     * straight to the completion listener.
     */
    @Nullable private JobResultInterceptor<RES_VALUES, JOB_ERROR> callback;

    public AdJobRunner(@NonNull VERVE_JOB job) {
        this.job = job;
    }

    boolean runJob(Context context, SdkConfig sdkConfig, AdvertisingInfo advertisingInfo, long initStartTime, VerveJob.CompletionListener completionListener) {
        return job.run(context, sdkConfig, advertisingInfo, initStartTime, new JobResultForwarder<RES_VALUES, JOB_ERROR>(completionListener, callback));
    }

    private static class JobResultForwarder<RES_VALUES extends VerveJob.ResultType, JOB_ERROR extends VerveJob.ErrorType>
        implements VerveJob.ResultListener<RES_VALUES, JOB_ERROR> {

        private VerveJob.CompletionListener listener;
        private JobResultInterceptor<RES_VALUES, JOB_ERROR> callback;

        JobResultForwarder(VerveJob.CompletionListener listener, @Nullable JobResultInterceptor<RES_VALUES, JOB_ERROR> callback) {
            this.listener = listener;
            this.callback = callback;
        }

        @Override
        public void onSuccess(RES_VALUES response) {
            if (callback != null) {
                // With an interceptor present the completion listener is not called here; each
                // result comes with a new, empty Token instance.
                callback.onSuccess(response, new JobResultInterceptor.Token() {});
            } else {
                notifyListener(true);
            }
        }

        @Override
        public void onError(JOB_ERROR error) {
            if (callback != null) {
                callback.onError(error, new JobResultInterceptor.Token() {});
            } else {
                notifyListener(false);
            }
        }

        /**
         * Tells the listener at most once: the reference is cleared after onFinished, so any later
         * result without an interceptor does nothing further.
         */
        private void notifyListener(boolean result) {
            if (listener != null) {
                listener.onFinished(result);
                listener = null;
            }
            callback = null;
        }
    }
}
