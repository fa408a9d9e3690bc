package com.weather.pangea.layer;

/**
 * Whether a layer has the data for the time it shows.
 */
public enum LayerLoadingState {
    /**
     * The data for the time shown is still being fetched.
     */
    LOADING,
    LOADED
}
