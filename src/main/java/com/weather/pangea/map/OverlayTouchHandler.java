/*
 * Turns raw map touches into feature-level events. While registered on the EventBus, each
 * MapTouchEvent or MapLongTouchEvent is resolved through the LayerVectorOverlayFinder at the
 * touch's center coordinate. A matching overlay or vector event, carrying the original event, is
 * then posted back onto the same bus. Touches that hit nothing produce no event; register must be
 * called before touches are delivered, and unregister stops delivery.
 */
package com.weather.pangea.map;

import com.weather.pangea.event.MapLongTouchEvent;
import com.weather.pangea.event.MapTouchEvent;
import com.weather.pangea.event.OverlayLongTouchedEvent;
import com.weather.pangea.event.OverlayTouchedEvent;
import com.weather.pangea.event.VectorLongTouchedEvent;
import com.weather.pangea.event.VectorTouchedEvent;
import com.weather.pangea.internal.Preconditions;

import net.jcip.annotations.NotThreadSafe;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles touching of vector and overlays. on a map.
 * Public (not its constructor) so that EventBus may call its subscriber methods.
 */
@NotThreadSafe
public class OverlayTouchHandler {
    private final EventBus eventBus;
    private final LayerVectorOverlayFinder vectorOverlayFinder;

    /**
     * Creates an overlay touch handler.
     *
     * @param eventBus
     *     eventBus to use for communication.
     * @param vectorOverlayFinder
     *     finder for finding overlays.
     */
    OverlayTouchHandler(EventBus eventBus, LayerVectorOverlayFinder vectorOverlayFinder) {
        this.eventBus = Preconditions.checkNotNull(eventBus, "eventBus cannot be null");
        this.vectorOverlayFinder = Preconditions.checkNotNull(vectorOverlayFinder, "vectorOverlayFinder cannot be null");
    }

    /**
     * Register this event handler.
     */
    void register() {
        // Until this runs, EventBus does not call onTouch or onLongTouch on this instance.
        this.eventBus.register(this);
    }

    /**
     * Unregister this event handler.
     */
    void unregister() {
        this.eventBus.unregister(this);
    }

    /**
     * Runs on the Android main thread, whatever thread posted the touch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTouch(MapTouchEvent event) {
        TouchedFeatureResult result = this.vectorOverlayFinder.findTouchedAt(event.getCenterLatLng());
        if (result != null) {
            // The overlay takes priority, and the vector is only checked when no overlay is set;
            // results built by TouchedFeatureResult's factories hold exactly one of the two
            // anyway.
            if (result.getOverlay() != null) {
                this.eventBus.post(new OverlayTouchedEvent(result.getOverlay(), event));
            } else if (result.getVector() != null) {
                this.eventBus.post(new VectorTouchedEvent(result.getVector(), event));
            }
        }
    }

    /**
     * Resolves the touch the same way as onTouch, but posts the long-touch event types.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLongTouch(MapLongTouchEvent event) {
        TouchedFeatureResult result = this.vectorOverlayFinder.findTouchedAt(event.getCenterLatLng());
        if (result != null) {
            if (result.getOverlay() != null) {
                this.eventBus.post(new OverlayLongTouchedEvent(result.getOverlay(), event));
            } else if (result.getVector() != null) {
                this.eventBus.post(new VectorLongTouchedEvent(result.getVector(), event));
            }
        }
    }
}
