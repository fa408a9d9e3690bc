/*
 * Stand-in for ExoPlayer's media source of a media file (com.google.android.exoplayer2.source.ExtractorMediaSource;
 * ExoPlayer is not served here): holds the file's address and reads nothing.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * The media of a media file.
 */
public final class ExtractorMediaSource implements MediaSource {

    private final Uri uri;

    private ExtractorMediaSource(Uri uri) {
        this.uri = uri;
    }

    /**
     * Creates the media sources of files read through a data source factory.
     */
    public static final class Factory {

        /**
         * The factory is ignored, while the library reads media through it.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}
