package com.weather.pangea.model.overlay;

import android.support.annotation.ColorInt;

import com.weather.pangea.geom.LatLng;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.feature.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * A line through points of the map, in a colour and a width in pixels.
 */
@Immutable
public class Polyline extends AbstractOverlay {
    private final List<LatLng> points;
    /**
     * An ARGB colour; its alpha is drawn as well.
     */
    @ColorInt private final int color;
    private final float width;

    /**
     * @param points at least two points
     * @param feature the feature the line stands for, or null
     */
    public Polyline(List<LatLng> points, @ColorInt int color, float width, @Nullable Feature feature) {
        super(feature);
        // Fewer than two points are rejected, since a GeoJSON line needs at least two positions.
        Preconditions.checkArgument(points.size() >= 2, "a line needs two points, had %s", points.size());
        // The points are copied, so the caller's list may change later without moving the line.
        this.points = Collections.unmodifiableList(new ArrayList<>(points));
        this.color = color;
        this.width = width;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    @Override
    public String toString() {
        return "Polyline{points=" + points.size() + ", feature=" + getFeature() + '}';
    }
}
