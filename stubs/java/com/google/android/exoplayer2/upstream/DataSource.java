/*
 * Stand-in for ExoPlayer's data source (com.google.android.exoplayer2.upstream.DataSource; ExoPlayer is not served
 * here): only its factory type.
 */
package com.google.android.exoplayer2.upstream;

/**
 * Where media data is read from.
 */
public interface DataSource {

    /**
     * Creates data sources.
     */
    interface Factory {
    }
}
