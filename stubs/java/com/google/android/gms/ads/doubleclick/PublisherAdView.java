/*
 * Stand-in for Google Mobile Ads (an ad service, not served here and not rebuilt): only the members this app and
 * the ad SDK call. The Ad Manager banner view.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;

public final class PublisherAdView extends BaseAdView {
    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        setSizes(adSizes);
    }

    public void loadAd(PublisherAdRequest request) {
        load("Ad Manager", request.customTargeting, request.customEventExtras);
    }
}
