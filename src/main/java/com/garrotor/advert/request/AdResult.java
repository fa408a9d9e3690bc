package com.garrotor.advert.request;

import android.support.annotation.Nullable;

import com.garrotor.advert.AdLoader;

/**
 * Outcome of a config fetch (job 1000): the new config on success, none on failure.
 */
public final class AdResult implements AdLoader.ResultType, AdLoader.ErrorType {
    @Nullable
    private final SdkConfig request;

    AdResult(@Nullable SdkConfig request) {
        this.request = request;
    }

    @Nullable
    public SdkConfig getRequest() {
        return request;
    }
}
