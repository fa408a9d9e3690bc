package com.weather.pangea.layer;

/**
 * How much cached data a layer frees, for instance when the system runs short of memory.
 */
public enum CleanupPolicy {
    /** Free the data that is not on screen at the time shown. */
    KEEP_DISPLAYED,
    /** Free all cached data. */
    CLEAR_ALL
}
