/*
 * Stand-in for ExoPlayer's player factory (com.google.android.exoplayer2.ExoPlayerFactory; ExoPlayer is not served
 * here): creates the stand-in player.
 */
package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Creates players.
 */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer();
    }
}
