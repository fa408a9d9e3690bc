/*
 * Stand-in for the IMA SDK's ads request (com.google.ads.interactivemedia.v3.api.AdsRequest; the IMA SDK is an ad
 * service, not served here): the ad tag address and the display container.
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * A request for the ads of an ad tag.
 */
public final class AdsRequest {

    private String adTagUrl;
    private AdDisplayContainer adDisplayContainer;

    AdsRequest() {
    }

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    public void setAdDisplayContainer(AdDisplayContainer adDisplayContainer) {
        this.adDisplayContainer = adDisplayContainer;
    }

    String getAdTagUrl() {
        return adTagUrl;
    }

    AdDisplayContainer getAdDisplayContainer() {
        return adDisplayContainer;
    }
}
