/*
 * Stand-in for the IMA SDK's ads loader (com.google.ads.interactivemedia.v3.api.AdsLoader; the IMA SDK is an ad
 * service, not served here): fetches no ad. Asked for ads, it asks the display container's player, on the main
 * looper, to load the ad tag's address and to play it.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

/**
 * Loads the ads of requests.
 */
public final class AdsLoader {

    private final Handler handler = new Handler(Looper.getMainLooper());

    AdsLoader() {
    }

    public void requestAds(AdsRequest request) {
        final VideoAdPlayer player = request.getAdDisplayContainer().getPlayer();
        final String adTagUrl = request.getAdTagUrl();
        handler.post(() -> {
            player.loadAd(adTagUrl);
            player.playAd();
        });
    }
}
