package com.weather.pangea.model.feature;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.weather.pangea.geom.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Reads GeoJSON features (of feature tiles, or found on a Mapbox map) into {@link Feature}s.
 */
public final class GeoJsonFeatures {

    private GeoJsonFeatures() {
    }

    /**
     * @param geoJson the GeoJSON feature
     * @param time the feature's time, or null
     * @return the feature with the GeoJSON's id (or, when it has none, its text), the points of its
     *     geometry (the outer rings of polygons) and its properties (numbers, texts and booleans as such,
     *     other values as their JSON text)
     */
    public static Feature toFeature(com.mapbox.geojson.Feature geoJson, @Nullable Long time) {
        // Without an id, the JSON text stands in. Identical anonymous features then become one in
        // a set.
        String id = geoJson.id() == null ? geoJson.toJson() : geoJson.id();
        return new Feature(id, toPoints(geoJson.geometry()), toProperties(geoJson.properties()), time);
    }

    private static List<LatLng> toPoints(@Nullable Geometry geometry) {
        List<Point> points = new ArrayList<>();
        // A null geometry or another type, such as a geometry collection, gives no points.
        if (geometry instanceof Point) {
            points.add((Point) geometry);
        } else if (geometry instanceof MultiPoint) {
            points.addAll(((MultiPoint) geometry).coordinates());
        } else if (geometry instanceof LineString) {
            points.addAll(((LineString) geometry).coordinates());
        } else if (geometry instanceof MultiLineString) {
            for (List<Point> line : ((MultiLineString) geometry).coordinates()) {
                points.addAll(line);
            }
        } else if (geometry instanceof Polygon) {
            // Only the outer ring is kept; the holes are dropped.
            points.addAll(((Polygon) geometry).outer().coordinates());
        } else if (geometry instanceof MultiPolygon) {
            for (Polygon polygon : ((MultiPolygon) geometry).polygons()) {
                points.addAll(polygon.outer().coordinates());
            }
        }
        List<LatLng> latLngs = new ArrayList<>(points.size());
        for (Point point : points) {
            // LatLng takes latitude first, the reverse of GeoJSON.
            latLngs.add(new LatLng(point.latitude(), point.longitude()));
        }
        return latLngs;
    }

    private static Map<String, Object> toProperties(@Nullable JsonObject json) {
        if (json == null) {
            return Collections.emptyMap();
        }
        Map<String, Object> properties = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive()) {
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                // Every number becomes a Double, so 3 reads back as 3.0.
                properties.put(entry.getKey(), primitive.isNumber() ? (Object) primitive.getAsDouble()
                    : primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString());
            } else if (!value.isJsonNull()) {
                // Arrays and objects are kept as their JSON text.
                properties.put(entry.getKey(), value.toString());
            }
        }
        return properties;
    }
}
