/*
 * Stand-in for the IMA SDK's video ad player interface
 * (com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer; the IMA SDK is an ad service, not served here),
 * with its callback in the old form without arguments.
 */
package com.google.ads.interactivemedia.v3.api.player;

/**
 * The app's player of video ads, which the ads loader asks to load and play an ad.
 */
public interface VideoAdPlayer {

    /**
     * Hears the playback of an ad.
     */
    interface VideoAdPlayerCallback {
        void onPlay();

        void onVolumeChanged(int percentage);

        void onPause();

        void onLoaded();

        void onResume();

        void onEnded();

        void onError();

        void onBuffering();
    }

    /**
     * The SDK's interface also has stop, pause and callback methods.
     */
    void loadAd(String url);

    void playAd();
}
