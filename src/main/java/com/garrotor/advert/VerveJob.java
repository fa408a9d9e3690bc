package com.garrotor.advert;

import android.content.Context;

import com.garrotor.advert.config.SdkConfig;
import com.garrotor.advert.sensor.AdvertisingInfo;

/**
 * A background job of the SDK: it runs with the SDK config and the advertising info and reports
 * through a typed result listener; getType gives its job id.
 */
public interface VerveJob<REQ_VALUES,
        CALLBACK extends VerveJob.ResultListener> {

    interface ResultType {}

    interface ErrorType {}

    /**
     * The job id, the same number that JobRunnerFactory and the scheduler use for this job.
     */
    int getType();

    /**
     * The return value tells whether the job was started; results arrive later through the
     * completion callback.
     */
    boolean run(final Context context, final SdkConfig sdkConfig,
                final AdvertisingInfo advertisingInfo, final long initStartTime,
                final CALLBACK completion);

    /**
     * Jobs type their results and errors through these marker interfaces, so a listener only
     * accepts its own job's result and error types.
     */
    interface ResultListener<RES_VALUES extends ResultType, ERROR extends ErrorType > {
        void onSuccess(RES_VALUES result);

        /**
         * This method gets called when an error occurs while the job runs.
         * @param error details about the error that occurred.
         */
        void onError(ERROR error);
    }

    /**
     * Interface definition for a callback to be invoked when a load operation is completed.
     */
    interface CompletionListener {
        /**
         * Called when completes the load operation.
         * @param result true if the load operation was successful or false otherwise.
         */
        void onFinished(boolean result);
    }
}
