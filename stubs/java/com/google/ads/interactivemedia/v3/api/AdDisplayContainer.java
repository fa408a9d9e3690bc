/*
 * Stand-in for the IMA SDK's ad display container (com.google.ads.interactivemedia.v3.api.AdDisplayContainer; the IMA
 * SDK is an ad service, not served here): holds the player of the ads; it shows nothing in the view.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

/**
 * Where ads are shown and who plays them.
 */
public final class AdDisplayContainer {

    private VideoAdPlayer player;

    AdDisplayContainer() {
    }

    public void setAdContainer(ViewGroup adContainer) {
    }

    public void setPlayer(VideoAdPlayer player) {
        this.player = player;
    }

    VideoAdPlayer getPlayer() {
        return player;
    }
}
