package com.weather.pangea.layer.overlay;

import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.model.feature.Feature;
import com.weather.pangea.model.overlay.Overlay;

import java.util.List;

/**
 * Turns a feature into the overlays that draw it, the last step of a {@link FeatureStylePipeline}.
 */
public interface FeatureStyler {

    /**
     * @param feature the feature to draw
     * @param screenBounds what the map shows
     * @return the feature's overlays, the topmost last (none when the feature is not to be drawn)
     */
    List<Overlay> style(Feature feature, ScreenBounds screenBounds);
}
