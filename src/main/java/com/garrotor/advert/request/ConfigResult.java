package com.garrotor.advert.request;

import android.support.annotation.Nullable;

import com.garrotor.advert.VerveJob;
import com.garrotor.advert.config.SdkConfig;

/**
 * Outcome of a config fetch (job 1000): the new config on success, none on failure.
 */
public final class ConfigResult implements VerveJob.ResultType, VerveJob.ErrorType {
    /**
     * This type is both the result and the error type, so the listener takes it either way. It is
     * null on error.
     */
    @Nullable
    private final SdkConfig config;

    ConfigResult(@Nullable SdkConfig config) {
        this.config = config;
    }

    @Nullable
    public SdkConfig getConfig() {
        return config;
    }
}
