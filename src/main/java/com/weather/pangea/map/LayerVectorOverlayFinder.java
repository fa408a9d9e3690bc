package com.weather.pangea.map;

import com.weather.pangea.geom.LatLng;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.Layer;
import com.weather.pangea.layer.overlay.OverlayFinder;
import com.weather.pangea.layer.overlay.VectorFinder;
import com.weather.pangea.model.feature.Feature;
import com.weather.pangea.model.overlay.Overlay;

import java.util.List;

import javax.annotation.CheckForNull;

import net.jcip.annotations.NotThreadSafe;

/**
 * Finds what is touched among the map's layers: the topmost layer that has an overlay (or a vector)
 * at the location gives it.
 */
@NotThreadSafe
class LayerVectorOverlayFinder {
    private final List<? extends Layer> layers;

    /**
     * @param layers the map's layers, bottom first; read at each touch, so it follows the map's changes
     */
    LayerVectorOverlayFinder(List<? extends Layer> layers) {
        // Kept as given, not copied, so layers the map adds or removes later are searched.
        this.layers = Preconditions.checkNotNull(layers, "layers cannot be null");
    }

    /**
     * @return the overlay or vector touched, with its layer, or null when nothing is there
     */
    @CheckForNull
    TouchedFeatureResult findTouchedAt(LatLng location) {
        // The list is bottom first, so walking it backwards makes the topmost layer win.
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (layer instanceof OverlayFinder) {
                Overlay overlay = ((OverlayFinder) layer).findOverlayTouchedAt(location);
                if (overlay != null) {
                    return TouchedFeatureResult.forOverlay(overlay, layer);
                }
            }
            // A layer may find both; its overlay is preferred over its vector.
            if (layer instanceof VectorFinder) {
                Feature vector = ((VectorFinder) layer).findVectorTouchedAt(location);
                if (vector != null) {
                    return TouchedFeatureResult.forVector(vector, layer);
                }
            }
        }
        // Nothing at the location on any layer.
        return null;
    }
}
