package com.garrotor.advert;

/**
 * Hears how an ad request ended; called on the main thread.
 */
public interface AdListener {
    void onAdError(AdError error);

    /**
     * Called after AdView has handed the loaded creative to its web view.
     */
    void onAdLoaded(AdResponse adResponse);

    /**
     * The server answered but the response holds no ad element, so nothing is displayed.
     */
    void onNoAdReturned(AdResponse adResponse);
}
