package com.garrotor.advert;

/**
 * Hears that the user opened a link of the ad's creative.
 */
public interface AdClickedListener {
    /**
     * Receives the URL of the link the user opened in the creative.
     */
    void onAdClicked(String url);
}
