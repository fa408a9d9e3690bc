/*
 * Stand-in for the Mapbox Maps SDK for Android's map (com.mapbox.mapboxsdk.maps.MapboxMap). The real map draws its
 * style with a native GL engine that cannot run on a JVM; this one draws nothing. It keeps what the project hands
 * it: the camera (centre and zoom), the UI settings, the style's images, sources and layers (added, looked up and
 * removed by id), and the click, long-click and camera-idle listeners. Its projection computes real Web-Mercator
 * positions, and queryRenderedFeatures finds the features of the GeoJSON sources that the asked layers would
 * draw (points for symbol layers, lines and polygon outlines for line layers) within a rectangle of the view.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map of a {@link MapView}.
 */
public final class MapboxMap {

    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Map<String, Source> sources = new HashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> cameraIdleListeners = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().build();

    MapboxMap(MapView mapView) {
        projection = new Projection(this, mapView);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Moves the camera at once, then tells the camera-idle listeners.
     */
    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(this);
        for (OnCameraIdleListener listener : new ArrayList<>(cameraIdleListeners)) {
            listener.onCameraIdle();
        }
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public Bitmap getImage(String name) {
        return images.get(name);
    }

    public void removeImage(String name) {
        images.remove(name);
    }

    /**
     * @throws IllegalStateException when the style already has a source with the id
     */
    public void addSource(Source source) {
        // A duplicate id throws IllegalStateException here, where the SDK throws its
        // CannotAddSourceException.
        if (sources.containsKey(source.getId())) {
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    /**
     * @return the source removed, or null when the style has none with the id
     */
    public Source removeSource(String id) {
        return sources.remove(id);
    }

    /**
     * Adds the layer on top of the others.
     *
     * @throws IllegalStateException when the style already has a layer with the id
     */
    public void addLayer(Layer layer) {
        // A duplicate id throws IllegalStateException here, where the SDK throws its
        // CannotAddLayerException.
        if (getLayer(layer.getId()) != null) {
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        }
        layers.add(layer);
    }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }

    /**
     * @return the layer removed, or null when the style has none with the id
     */
    public Layer removeLayer(String id) {
        Layer layer = getLayer(id);
        layers.remove(layer);
        return layer;
    }

    /**
     * @param box a rectangle of the view, in pixels
     * @param layerIds the layers to look in, or none for all
     * @return the features the layers draw within the rectangle, the topmost first
     */
    public List<Feature> queryRenderedFeatures(RectF box, String... layerIds) {
        Collection<String> wanted = Arrays.asList(layerIds);
        List<Feature> found = new ArrayList<>();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            Source source = sources.get(sourceIdOf(layer));
            if ((wanted.isEmpty() || wanted.contains(layer.getId())) && source instanceof GeoJsonSource) {
                List<Feature> features = ((GeoJsonSource) source).querySourceFeatures(null);
                for (int j = features.size() - 1; j >= 0; j--) {
                    Feature feature = features.get(j);
                    if (draws(layer, feature.geometry()) && isWithin(feature.geometry(), box)) {
                        found.add(feature);
                    }
                }
            }
        }
        return found;
    }

    private static String sourceIdOf(Layer layer) {
        if (layer instanceof SymbolLayer) {
            return ((SymbolLayer) layer).getSourceId();
        }
        return layer instanceof LineLayer ? ((LineLayer) layer).getSourceId() : null;
    }

    private static boolean draws(Layer layer, Geometry geometry) {
        if (layer instanceof SymbolLayer) {
            return geometry instanceof Point || geometry instanceof MultiPoint;
        }
        return geometry instanceof LineString || geometry instanceof Polygon;
    }

    /**
     * A point is within the box when its pixel is; a line or a polygon's outline when one of its segments crosses it.
     */
    private boolean isWithin(Geometry geometry, RectF box) {
        List<Point> points = new ArrayList<>();
        if (geometry instanceof Point) {
            points.add((Point) geometry);
        } else if (geometry instanceof MultiPoint) {
            points.addAll(((MultiPoint) geometry).coordinates());
        } else if (geometry instanceof LineString) {
            points.addAll(((LineString) geometry).coordinates());
        } else {
            points.addAll(((Polygon) geometry).outer().coordinates());
        }
        boolean line = geometry instanceof LineString || geometry instanceof Polygon;
        PointF previous = null;
        for (Point point : points) {
            PointF pixel = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
            // A symbol counts only by its anchor pixel and a line as zero width. The SDK's query
            // hits what is drawn, including icon bounds and line width.
            if (line ? previous != null && crosses(previous, pixel, box) : box.contains(pixel.x, pixel.y)) {
                return true;
            }
            previous = pixel;
        }
        return false;
    }

    /**
     * Clips the segment to the box (Liang-Barsky): it crosses the box when something of it is left.
     */
    private static boolean crosses(PointF from, PointF to, RectF box) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double[] directions = {-dx, dx, -dy, dy};
        double[] distances = {from.x - box.left, box.right - from.x, from.y - box.top, box.bottom - from.y};
        double enter = 0;
        double leave = 1;
        for (int i = 0; i < 4; i++) {
            if (directions[i] == 0) {
                if (distances[i] < 0) {
                    return false;
                }
            } else if (directions[i] < 0) {
                enter = Math.max(enter, distances[i] / directions[i]);
            } else {
                leave = Math.min(leave, distances[i] / directions[i]);
            }
        }
        return enter <= leave;
    }

    void onClick(PointF pixel) {
        LatLng point = projection.fromScreenLocation(pixel);
        for (OnMapClickListener listener : new ArrayList<>(clickListeners)) {
            listener.onMapClick(point);
        }
    }

    void onLongClick(PointF pixel) {
        LatLng point = projection.fromScreenLocation(pixel);
        for (OnMapLongClickListener listener : new ArrayList<>(longClickListeners)) {
            listener.onMapLongClick(point);
        }
    }

    /**
     * Told of a tap on the map.
     */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /**
     * Told of a long press on the map.
     */
    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    /**
     * Told when the camera has stopped moving.
     */
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
}
