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
    /**
     * Starts as an empty map, so it can be read even when the server sent no tracking parameters.
     */
    private Map<String, String> trackParams = Collections.emptyMap();

    /** @param exception the cause, which is not handed on */
    public AdError(Error error, @Nullable Exception exception) {
        // The exception is dropped; only the kind of error is kept.
        this.error = error;
    }

    public Error getError() {
        return error;
    }

    @Override
    public void setAdTrackParams(Map<String, String> params) {
        // The map is kept as given, not copied.
        trackParams = params;
    }

    /** The request id ({@code r}) and ad network ({@code adnet}) the server named. */
    public Map<String, String> getAdTrackParams() {
        return trackParams;
    }
}
