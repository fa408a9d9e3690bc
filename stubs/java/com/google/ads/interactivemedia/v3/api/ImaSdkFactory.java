/*
 * Stand-in for the IMA SDK's factory (com.google.ads.interactivemedia.v3.api.ImaSdkFactory; the IMA SDK is an ad
 * service, not served here): creates the stand-in display container, request and loader.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

/**
 * Creates the SDK's objects.
 */
public final class ImaSdkFactory {

    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    private ImaSdkFactory() {
    }

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new AdDisplayContainer();
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }

    public AdsLoader createAdsLoader(Context context) {
        return new AdsLoader();
    }
}
