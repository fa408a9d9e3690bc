/*
 * Stand-in for Google Mobile Ads (an ad service, not served here and not rebuilt): only the members this app and
 * the ad SDK call. Hears a custom event banner's load.
 */
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);
}
