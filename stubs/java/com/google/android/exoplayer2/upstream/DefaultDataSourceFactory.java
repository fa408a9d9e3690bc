/*
 * Stand-in for ExoPlayer's default data source factory (com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
 * ExoPlayer is not served here): creates nothing, as the stand-in media sources read nothing.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Creates the data sources of local and network media.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
