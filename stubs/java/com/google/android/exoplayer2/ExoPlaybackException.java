/*
 * Stand-in for ExoPlayer's playback error (com.google.android.exoplayer2.ExoPlaybackException; ExoPlayer is not
 * served here).
 */
package com.google.android.exoplayer2;

/**
 * A failure of the playback.
 */
public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message) {
        super(message);
    }
}
