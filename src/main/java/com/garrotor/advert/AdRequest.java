package com.garrotor.advert;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garrotor.advert.internal.HttpUtils;
import com.garrotor.advert.sensor.AdvertisingInfo;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * What an ad is asked for: its category, keywords and whether it goes inline into an article. The ad view adds
 * its size, and {@link com.garrotor.advert.internal.RequestHelper} the device's inputs, before it is sent as
 * {@code GET <server>/ad?appKey&sessionId&keywords&category&inline&size[&fullscreen]&adid&lat[&latitude&longitude]}.
 */
public final class AdRequest {
    private Category category;
    private boolean inlineAd;
    private String keywords;
    private AdSize adSize;
    private Location location;

    public void setCategory(@Nullable Category category) {
        this.category = category;
    }

    public void setInlineAd(boolean inlineAd) {
        this.inlineAd = inlineAd;
    }

    /** Keywords the ad should match; without them the request carries the SDK's partner keyword. */
    public void setKeywords(@Nullable String keywords) {
        this.keywords = keywords;
    }

    @Nullable
    public String getKeywords() {
        return keywords;
    }

    public void setLocation(@Nullable Location location) {
        this.location = location;
    }

    void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** Opens the request to the ad server the SDK's server setting names. */
    @NonNull
    HttpURLConnection openConnection(@Nullable String appKey, @Nullable String sessionId,
                                     @NonNull HttpUtils.HttpOptions options, @NonNull Context context) throws IOException {
        String server = VerveAdSDK.getServerUrl(context);
        // A null or empty server setting fails here, before any connection is opened.
        if (TextUtils.isEmpty(server)) {
            throw new IOException("no ad server set");
        }
        // appendEncodedPath adds "ad" after the server's own path, so a server path of /v1 becomes
        // /v1/ad.
        Uri.Builder uri = Uri.parse(server).buildUpon().appendEncodedPath("ad");
        // Null or empty values leave the parameter out entirely rather than sending it blank.
        append(uri, "appKey", appKey);
        append(uri, "sessionId", sessionId);
        append(uri, "keywords", keywords);
        append(uri, "category", category != null ? category.getName() : null);
        // Always sent, as 1 or 0, even when the ad is not inline.
        uri.appendQueryParameter("inline", inlineAd ? "1" : "0");
        if (adSize != null) {
            // The size goes as width x height in dp, for example "320x50" for a banner.
            uri.appendQueryParameter("size", adSize.toString());
            // Only a FullscreenAdSize adds this flag; a plain AdSize with screen dimensions does
            // not.
            if (adSize instanceof FullscreenAdSize) {
                uri.appendQueryParameter("fullscreen", "1");
            }
        }
        // This reads the stored id, or makes and stores one, on the calling thread.
        AdvertisingInfo info = AdvertisingIdProvider.getAdvertisingInfo(context);
        // adid is always sent. "lat" carries the limit-ad-tracking flag, not a latitude.
        uri.appendQueryParameter("adid", info.advertisingId).appendQueryParameter("lat", info.limitAdTracking ? "1" : "0");
        // Both coordinates are sent or neither; with no location the request has no position.
        if (location != null) {
            uri.appendQueryParameter("latitude", String.valueOf(location.getLatitude()))
                    .appendQueryParameter("longitude", String.valueOf(location.getLongitude()));
        }
        return HttpUtils.openConnection(uri.build().toString(), options);
    }

    private static void append(Uri.Builder uri, String name, @Nullable String value) {
        if (!TextUtils.isEmpty(value)) {
            uri.appendQueryParameter(name, value);
        }
    }
}
