/*
 * Gives each feature at most one overlay, and none when it has no points. The dot icon is built
 * once in the constructor and shared by every marker this styler makes.
 */
package com.weather.pangea.layer.overlay;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.model.feature.Feature;
import com.weather.pangea.model.overlay.Icon;
import com.weather.pangea.model.overlay.Marker;
import com.weather.pangea.model.overlay.Overlay;
import com.weather.pangea.model.overlay.Polyline;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Draws a feature of one point as a {@link Marker} (an amber dot) and a feature of several points as
 * a {@link Polyline} through them, in the same colour.
 */
@Immutable
public class DefaultFeatureStyler implements FeatureStyler {
    /**
     * Color.rgb packs the channels into one opaque colour int, used by both the dot's paint and
     * the polyline.
     */
    private static final int COLOR = Color.rgb(255, 179, 0);
    /**
     * Passed as both the width and the height of the icon.
     */
    private static final int ICON_SIZE = 24;
    private static final float LINE_WIDTH = 2f;

    private final Icon icon;

    public DefaultFeatureStyler() {
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(COLOR);
        icon = new Icon(dot, ICON_SIZE, ICON_SIZE);
    }

    @Override
    public List<Overlay> style(Feature feature, ScreenBounds screenBounds) {
        // A feature with no points gets an empty list, so the pipeline adds nothing for it.
        if (feature.getPoints().isEmpty()) {
            return Collections.emptyList();
        }
        if (feature.getPoints().size() == 1) {
            // Every marker reuses the same icon instance.
            return Collections.<Overlay>singletonList(new Marker(feature.getPoints().get(0), icon, feature));
        }
        return Collections.<Overlay>singletonList(new Polyline(feature.getPoints(), COLOR, LINE_WIDTH, feature));
    }
}
