package com.garrotor.advert.internal;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the SDK's HTTP connections.
 */
public final class HttpUtils {

    /** Connection options; the defaults suit the SDK's small requests. */
    public static class HttpOptions {
        int connectTimeoutMillis = 15000;
        int readTimeoutMillis = 15000;
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET connection to the url; the caller reads the response and disconnects.
     */
    @NonNull
    public static HttpURLConnection open(@NonNull String url, @NonNull HttpOptions options) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(options.connectTimeoutMillis);
        connection.setReadTimeout(options.readTimeoutMillis);
        connection.setUseCaches(false);
        return connection;
    }
}
