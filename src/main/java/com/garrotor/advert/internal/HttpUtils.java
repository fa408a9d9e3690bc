package com.garrotor.advert.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens the SDK's HTTP connections.
 */
public final class HttpUtils {

    /** Timeouts of each timeout type, in ms: 0 the SDK's small requests, 1 short checks, 2 ad requests. */
    private static final int[] TIMEOUTS = {15000, 5000, 10000};

    /** Connection options; the defaults suit the SDK's small requests. */
    public static class HttpOptions {
        /** An index of {@link #TIMEOUTS}. */
        public int timeoutType;
        /** How many redirects are followed; 0 hands a redirect to the caller. */
        public int maxRedirects;
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET connection to the url, following at most {@link HttpOptions#maxRedirects} redirects; the caller
     * reads the response and disconnects.
     */
    @NonNull
    public static HttpURLConnection openConnection(@NonNull String url, @NonNull HttpOptions options) throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            // An out-of-range type is clamped to the nearest entry: -1 gives 15000 ms and 5 gives
            // 10000 ms.
            int timeout = TIMEOUTS[Math.max(0, Math.min(options.timeoutType, TIMEOUTS.length - 1))];
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            // This loop follows redirects instead of the platform, so maxRedirects bounds them and
            // http-to-https redirects are followed too.
            connection.setInstanceFollowRedirects(false);
            // Returned unconnected, so no request has been sent yet. With maxRedirects 0 this
            // always happens on the first pass.
            if (redirects >= options.maxRedirects) {
                return connection;
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A response that is not 3xx, or a 3xx with no Location header, is the final one.
            if (code < 300 || code > 399 || location == null) {
                return connection;
            }
            connection.disconnect();
            // Resolved against the current URL, so a relative Location works.
            target = new URL(target, location);
        }
    }

    /** A response header, or null when the connection does not have it. */
    @Nullable
    public static String getHeader(@NonNull URLConnection connection, @NonNull String name) {
        return connection.getHeaderField(name);
    }

    /** Reads a response body as UTF-8 text and closes the stream. */
    @NonNull
    public static String read(@NonNull InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoded only after all bytes are in, so a multi-byte character split across reads
            // stays whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
