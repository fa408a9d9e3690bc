package com.garrotor.advert;

import com.garrotor.advert.vrvtypes.ResizeBounds;

/**
 * Decides whether an ad may take the bounds its creative asks for.
 */
public interface AdRequestNewBoundsCallback {

    /**
     * Answers come through completionHandler; AdView resizes itself only when accepted is true.
     */
    void onAdRequestNewBounds(ResizeBounds bounds, boolean animate, CompletionHandler completionHandler);

    interface CompletionHandler {
        /**
         * @param accepted  the ad may take the asked bounds
         * @param maxBounds when refused, the largest bounds the ad may ask for; else null
         */
        void complete(boolean accepted, ResizeBounds maxBounds);
    }
}
