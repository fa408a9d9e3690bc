/*
 * Stand-in for ExoPlayer's player interface (com.google.android.exoplayer2.Player; ExoPlayer is not served here):
 * the playback states and the listener of their changes.
 */
package com.google.android.exoplayer2;

/**
 * A media player.
 */
public interface Player {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /**
     * Hears the player's state changes and errors.
     */
    interface EventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }
    }

    void addListener(EventListener listener);

    /**
     * Plays the prepared media once it is ready (true), or pauses it (false).
     */
    void setPlayWhenReady(boolean playWhenReady);

    void release();
}
