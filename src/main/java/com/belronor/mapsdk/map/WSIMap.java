package com.belronor.mapsdk.map;

import android.support.annotation.Nullable;

/**
 * The map a map screen holds (got from {@link WSIMapView#getWSIMap()}): the active raster layer's
 * frames and loop, and the geo overlays. The layer, its data display mode and the overlays shown
 * follow the screen's map settings; what changes reaches the screen's {@link WSIMapListener}.
 */
public interface WSIMap {

    /**
     * @return the times of the active raster layer's loop, null while its times are not known
     */
    @Nullable
    WSIRasterLayerLoopTimes getRasterLoopTimes();

    /**
     * Shows the frame of the active raster layer nearest to the given time.
     */
    void setActiveRasterLayerTilesTime(long timeMilli);

    /**
     * @return the index of the loop's frame nearest to the given time, -1 without frames
     */
    int getFrameIndexAt(long timeMilli);

    /**
     * @return the number of frames in the loop
     */
    int getFrameCount();

    /**
     * Places the map's attribution: the gravity ({@link android.view.Gravity}) and the margins in
     * pixels.
     */
    void setAttributionGravityMargins(int gravity, int left, int top, int right, int bottom);

    /**
     * Chooses the frames of the active raster layer: past, future or both.
     */
    void setActiveRasterLayerTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode mode);

    /**
     * Sets how fast the loop plays: how long each frame shows, within the given bounds.
     *
     * @param frameDelayMilli how long each frame shows, or -1 to share the loop duration among the frames
     * @param loopDurationMilli how long one pass through the loop takes when the frame delay is -1
     * @param minFrameDelayMilli the shortest time a frame shows
     * @param maxFrameDelayMilli the longest time a frame shows
     */
    void setRasterLayerFrameLoopingSpeed(int frameDelayMilli, long loopDurationMilli,
                                         int minFrameDelayMilli, int maxFrameDelayMilli);

    /**
     * Shows the geo overlays switched on in the map settings while the frame shown is the current
     * one (within a frame step of the clock), and hides them otherwise: they show current data.
     */
    void updateMapOverlaysVisibility(WSIMapView mapView);
}
