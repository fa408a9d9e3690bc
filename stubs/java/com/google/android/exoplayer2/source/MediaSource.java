/*
 * Stand-in for ExoPlayer's media source (com.google.android.exoplayer2.source.MediaSource; ExoPlayer is not served
 * here).
 */
package com.google.android.exoplayer2.source;

/**
 * The media a player plays.
 */
public interface MediaSource {
}
