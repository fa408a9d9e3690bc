/*
 * Stand-in for Google Mobile Ads (an ad service, not served here and not rebuilt): only the members this app and
 * the ad SDK call. The AdMob banner view.
 */
package com.google.android.gms.ads;

import android.content.Context;

import java.util.Collections;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        setSizes(adSize);
    }

    public void loadAd(AdRequest request) {
        // No custom event extras are passed, so this view never mediates.
        load("AdMob", request.targeting, Collections.emptyMap());
    }
}
