package com.weather.pangea.layer.tile;

import com.weather.pangea.geom.ScreenBounds;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Callers must confine each implementation to one thread; nothing here guards shared state.
 */
@NotThreadSafe
public interface TileRequester {

    /**
     * This plugin becomes the "owner" of the tile request service.
     */
    void register();

    /**
     * Calls {@link #requestNewData} if the last request was greater than the threshold prior.
     */
    void requestNewDataIfStale();

    /**
     * This plugin is no longer the "owner" of the tile request service.
     */
    void unregister();

    /**
     * @param currentTime Time in millis
     * @param nextTime the time of the next frame to fetch ahead while animating, or null
     */
    void updateCurrentTime(long currentTime, @Nullable Long nextTime);

    /**
     * @param bounds Screen bounds
     */
    void updateScreenBounds(ScreenBounds bounds);

    /**
     * Indicate that the product info has been updated (products might have been added or removed)
     */
    void onProductInfoUpdated();

    /**
     * Request new data regardless of the time or screen bounds
     */
    void requestNewData();
}
