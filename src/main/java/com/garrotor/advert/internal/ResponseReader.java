package com.garrotor.advert.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Sorts an ad server response by its status: a 2xx answer is handed on to be read, a 4xx is a refused request,
 * anything else a bad response. A broken connection throws; an unexpected failure while sorting is reported.
 */
public class ResponseReader {

    public interface ReadListener {
        void onException(Exception e);

        /** @param e the failure, or null when only the status tells it */
        void onInvalidRequest(URLConnection connection, @Nullable Exception e);

        /** @param e the failure, or null when only the status tells it */
        void onBadResponse(URLConnection connection, @Nullable Exception e);

        void onResponse(URLConnection connection);
    }

    private final ReadListener listener;
    private final HttpURLConnection connection;

    public ResponseReader(@NonNull ReadListener listener, @NonNull HttpURLConnection connection) {
        this.listener = listener;
        this.connection = connection;
    }

    public void read() throws IOException {
        int code;
        try {
            // Only a RuntimeException is reported here. An IOException from a broken connection
            // propagates to the caller.
            code = connection.getResponseCode();
        } catch (RuntimeException e) {
            listener.onException(e);
            return;
        }
        // For example, 204 goes to onResponse and 404 to onInvalidRequest. 1xx, 3xx (such as 304)
        // and 5xx all go to onBadResponse.
        if (code >= 200 && code < 300) {
            listener.onResponse(connection);
        } else if (code >= 400 && code < 500) {
            listener.onInvalidRequest(connection, null);
        } else {
            listener.onBadResponse(connection, null);
        }
    }
}
