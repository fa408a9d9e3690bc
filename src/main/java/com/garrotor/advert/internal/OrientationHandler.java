package com.garrotor.advert.internal;

/**
 * Sets the orientation of the activity that shows an ad, as the ad asks.
 */
public interface OrientationHandler {
    /**
     * MraidBridge calls this on the main thread after the creative changes its orientation
     * properties.
     */
    void applyOrientation();
}
