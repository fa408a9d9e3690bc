package com.garrotor.advert;

import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.Map;

/**
 * Why an ad request failed, with the ad server's tracking parameters when it sent them.
 */
public final class AdError implements AdTrackParamsReceiver {

    public enum Error {
        /** The ad server could not be reached or the connection broke. */
        NETWORK_ERROR,
        /** The ad server failed or sent what is not an ad. */
        BAD_RESPONSE,
        /** The request stopped while it was read. */
        CANCELED,
        /** The ad server refused the request. */
        INVALID_REQUEST
    }

    private final Error error;
    private final Exception exception;
    private Map<String, String> trackParams = Collections.emptyMap();

    public AdError(Error error, @Nullable Exception exception) {
        this.error = error;
        this.exception = exception;
    }

    public Error getError() {
        return error;
    }

    @Nullable
    public Exception getException() {
        return exception;
    }

    @Override
    public void setAdTrackParams(Map<String, String> params) {
        trackParams = params;
    }

    /** The request id ({@code r}) and ad network ({@code adnet}) the server named. */
    public Map<String, String> getAdTrackParams() {
        return trackParams;
    }
}
