package com.garrotor.advert;

import android.content.Context;

import com.garrotor.advert.request.SdkConfig;
import com.garrotor.advert.sensor.AdvertisingInfo;

/**
 * A loader that takes a request and config and reports through a typed result listener; getType
 * identifies the loader kind.
 */
public interface AdLoader<REQ_VALUES,
        CALLBACK extends AdLoader.ResultListener> {

    interface ResultType {}

    interface ErrorType {}

    int getType();

    /**
     * The return value tells whether loading was started; results arrive later through the
     * completion callback.
     */
    boolean loadAd(final Context context, final SdkConfig sdkConfig,
                   final AdvertisingInfo advertisingInfo, final long initStartTime,
                   final CALLBACK completion);

    interface ResultListener<RES_VALUES extends ResultType, ERROR extends ErrorType > {
        void onSuccess(RES_VALUES result);

        /**
         * This method gets called when an error occurs while loading an ad.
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
