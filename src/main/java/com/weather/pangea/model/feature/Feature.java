package com.weather.pangea.model.feature;

import com.weather.pangea.geom.LatLng;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.Layer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import net.jcip.annotations.NotThreadSafe;

/**
 * A map feature (a storm report, a warning area, a vector of a vector tile...): an id, its points,
 * its properties and, for time based data, the time it happened or is valid at; the layer that shows
 * it and the values that layer computed for it. Features are equal when their ids are.
 */
@NotThreadSafe
@ParametersAreNonnullByDefault
public class Feature {
    private final String id;
    private final List<LatLng> points;
    private final Map<String, Object> properties;
    @Nullable private final Long time;
    @Nullable private Layer layer;
    @Nullable private Object computed;

    public Feature(String id, List<LatLng> points, Map<String, Object> properties) {
        this(id, points, properties, null);
    }

    /**
     * @param time the time of the feature in milliseconds, or null when it has none
     */
    public Feature(String id, List<LatLng> points, Map<String, Object> properties, @Nullable Long time) {
        this.id = Preconditions.checkNotNull(id, "id cannot be null");
        // The points are copied, so later changes to the caller's list do not reach the feature.
        this.points = Collections.unmodifiableList(new ArrayList<>(Preconditions.checkNotNull(points, "points cannot be null")));
        // A private copy that addProperties may change; getProperties hands out only a read-only
        // view.
        this.properties = new HashMap<>(Preconditions.checkNotNull(properties, "properties cannot be null"));
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public Map<String, Object> getProperties() {
        // The view is read-only but live: it shows properties added later.
        return Collections.unmodifiableMap(properties);
    }

    /**
     * @return the time of the feature in milliseconds, or null when it has none
     */
    @CheckForNull
    public Long getTime() {
        return time;
    }

    /**
     * Adds properties, for instance details fetched later; a property already there is replaced.
     */
    public void addProperties(Map<String, Object> newProperties) {
        // Equality and hash use only the id, so adding properties never moves the feature in a set
        // or map.
        properties.putAll(newProperties);
    }

    @CheckForNull
    public Layer getLayer() {
        return layer;
    }

    public void setLayer(@Nullable Layer layer) {
        this.layer = layer;
    }

    /**
     * @return what the layer computed for this feature, null until it has
     */
    @CheckForNull
    public Object getComputed() {
        return computed;
    }

    public void setComputed(@Nullable Object computed) {
        this.computed = computed;
    }

    /**
     * @return true when the box around the feature's points overlaps the bounds
     */
    public boolean intersects(LatLngBounds bounds) {
        // A feature without points never intersects.
        if (points.isEmpty()) {
            return false;
        }
        // The extremes start inverted, so the first point sets all four.
        double north = -90.0;
        double south = 90.0;
        double east = -180.0;
        double west = 180.0;
        for (LatLng point : points) {
            north = Math.max(north, point.getLatitude());
            south = Math.min(south, point.getLatitude());
            east = Math.max(east, point.getLongitude());
            west = Math.min(west, point.getLongitude());
        }
        LatLng northEast = bounds.getNorthEast();
        LatLng southWest = bounds.getSouthWest();
        // Disjoint in latitude.
        if (south > northEast.getLatitude() || north < southWest.getLatitude()) {
            return false;
        }
        if (southWest.getLongitude() <= northEast.getLongitude()) {
            // Ordinary bounds: the longitude ranges must overlap.
            return west <= northEast.getLongitude() && east >= southWest.getLongitude();
        }
        // the bounds cross the antimeridian
        return east >= southWest.getLongitude() || west <= northEast.getLongitude();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Only the id counts, so features with one id but different points or times are equal.
        return id.equals(((Feature) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Feature{id='" + id + "', points=" + points.size() + ", time=" + time + ", properties=" + properties + '}';
    }
}
