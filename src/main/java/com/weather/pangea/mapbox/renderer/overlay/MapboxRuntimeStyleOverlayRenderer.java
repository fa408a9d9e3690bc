package com.weather.pangea.mapbox.renderer.overlay;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.weather.pangea.PangeaConfig;
import com.weather.pangea.geom.LatLng;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.internal.LogUtil;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.mapbox.LatLngConverter;
import com.weather.pangea.model.overlay.Marker;
import com.weather.pangea.model.overlay.Overlay;
import com.weather.pangea.model.overlay.Polyline;
import com.weather.pangea.render.overlay.OverlayRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Draws overlays with Mapbox's runtime styling: the overlays are the features of one GeoJSON source,
 * which a symbol layer ({@link Marker}s, their icons added to the map through a {@link SymbolCache})
 * and a line layer ({@link Polyline}s) draw, taking each feature's look from its properties (data
 * driven). Hit tests ask Mapbox for the features drawn around the touched pixel. The renderer gets
 * its map from the view when it is first needed; changes reach the map when {@link #processUpdates()}
 * runs, which the renderer also schedules on the main looper after each change. Called on the main
 * thread.
 */
@NotThreadSafe
public class MapboxRuntimeStyleOverlayRenderer implements OverlayRenderer {
    private static final String TAG = "MapboxOverlayRenderer";
    /**
     * Feature property holding the overlay's position in drawnOverlays; hit tests read it back to
     * find the overlay.
     */
    private static final String OVERLAY_INDEX = "overlay";
    private static final String ICON = "icon";
    private static final String COLOR = "color";
    private static final String WIDTH = "width";

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SymbolCache symbolCache = new SymbolCache();
    private final String sourceId;
    private final String symbolLayerId;
    private final String lineLayerId;
    private final List<Overlay> overlays = new ArrayList<>();
    /**
     * The overlays as last handed to the map; a drawn feature's index property points into it.
     */
    private final List<Overlay> drawnOverlays = new ArrayList<>();
    /**
     * One shared instance, so handler.removeCallbacks can cancel the update that is already
     * posted.
     */
    private final Runnable scheduledUpdate = new Runnable() {
        @Override
        public void run() {
            processUpdates();
        }
    };
    private int touchPadding = PangeaConfig.DEFAULT_TOUCH_PADDING;
    @Nullable private MapboxMap map;
    @Nullable private GeoJsonSource source;
    @Nullable private OnMapReadyCallback pendingMapCallback;
    private boolean changed;

    private MapboxRuntimeStyleOverlayRenderer(MapView mapView) {
        this.mapView = Preconditions.checkNotNull(mapView, "mapView cannot be null");
        // A random prefix keeps the source and layer ids of several renderers on one map from
        // clashing.
        String id = UUID.randomUUID().toString();
        sourceId = id + "_source";
        symbolLayerId = id + "_symbols";
        lineLayerId = id + "_lines";
    }

    /**
     * @return a renderer drawing overlays on the view's map, styled from each overlay's properties
     */
    public static MapboxRuntimeStyleOverlayRenderer createDataDriven(MapView mapView) {
        return new MapboxRuntimeStyleOverlayRenderer(mapView);
    }

    @Override
    public void initialize(PangeaConfig pangeaConfig) {
        touchPadding = pangeaConfig.getTouchPadding();
        requestMap();
    }

    /**
     * Takes the source, its layers and the icons off the map; a later change or
     * {@link #initialize(PangeaConfig)} puts them back.
     */
    @Override
    public void destroy() {
        // A map callback still pending now fails its identity check in onMapReady, so a late
        // callback cannot put the layers back after destroy.
        pendingMapCallback = null;
        if (map != null) {
            map.removeLayer(symbolLayerId);
            map.removeLayer(lineLayerId);
            map.removeSource(sourceId);
            symbolCache.destroy(map);
            map = null;
            source = null;
        }
        // After destroy, no stale overlay stays reachable through an index from the old source.
        drawnOverlays.clear();
        changed = true;
    }

    @Override
    public void update(LatLngBounds bounds, int levelOfDetail) {
        // Mapbox follows the camera itself.
    }

    @Override
    public void onZoomBegin() {
        // Mapbox follows the camera itself.
    }

    @Override
    public void onZoomEnd() {
        // Mapbox follows the camera itself.
    }

    @Override
    public void setOverlays(List<? extends Overlay> newOverlays) {
        overlays.clear();
        overlays.addAll(newOverlays);
        onChange();
    }

    @Override
    public void addOverlay(Overlay overlay) {
        overlays.add(Preconditions.checkNotNull(overlay, "overlay cannot be null"));
        onChange();
    }

    @Override
    public void addAllOverlays(List<? extends Overlay> newOverlays) {
        overlays.addAll(newOverlays);
        onChange();
    }

    @Override
    public void removeOverlay(Overlay overlay) {
        // Overlays do not define equals, so this removes the first entry holding this very
        // instance, and only that one.
        overlays.remove(overlay);
        onChange();
    }

    @Override
    public void removeAllOverlays(List<? extends Overlay> oldOverlays) {
        overlays.removeAll(oldOverlays);
        onChange();
    }

    @Override
    public void clearOverlays() {
        overlays.clear();
        onChange();
    }

    /**
     * Hands the overlays to the map's source, when they changed and the map is there.
     */
    @Override
    public void processUpdates() {
        // A direct call makes the posted update redundant.
        handler.removeCallbacks(scheduledUpdate);
        // Without a map, changed stays true; addToMap sets it again and redraws everything once
        // the map arrives.
        if (map == null || source == null || !changed) {
            return;
        }
        List<Feature> features = new ArrayList<>(overlays.size());
        drawnOverlays.clear();
        for (Overlay overlay : overlays) {
            JsonObject properties = new JsonObject();
            properties.addProperty(OVERLAY_INDEX, drawnOverlays.size());
            Geometry geometry;
            if (overlay instanceof Marker) {
                Marker marker = (Marker) overlay;
                // The symbol layer's iconImage expression reads this image name from the property.
                properties.addProperty(ICON, symbolCache.getImage(marker.getIcon(), map));
                geometry = toPoint(marker.getPosition());
            } else if (overlay instanceof Polyline) {
                Polyline polyline = (Polyline) overlay;
                // The line layer's lineColor expression reads this text as a colour.
                properties.addProperty(COLOR, toRgba(polyline.getColor()));
                properties.addProperty(WIDTH, polyline.getWidth());
                List<Point> points = new ArrayList<>(polyline.getPoints().size());
                for (LatLng latLng : polyline.getPoints()) {
                    points.add(toPoint(latLng));
                }
                geometry = LineString.fromLngLats(points);
            } else {
                LogUtil.w(TAG, "Cannot draw overlay %s", overlay);
                continue;
            }
            // The feature id is the same index as text.
            features.add(Feature.fromGeometry(geometry, properties, String.valueOf(drawnOverlays.size())));
            drawnOverlays.add(overlay);
        }
        // The whole collection is replaced on every update; drawnOverlays now matches it.
        source.setGeoJson(FeatureCollection.fromFeatures(features));
        changed = false;
    }

    @Override
    @CheckForNull
    public Overlay getOverlayTouchedAt(LatLng location, float opacityThreshold) {
        List<Overlay> found = getOverlaysAt(location, opacityThreshold);
        // The overlays come back topmost last, so the last one is the topmost.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * Mapbox tells which features it draws around the location (within the touch padding), not how
     * opaque their pixels are, so every overlay found counts whatever the threshold.
     */
    @Override
    public List<Overlay> getOverlaysAt(LatLng location, float opacityThreshold) {
        if (map == null) {
            return Collections.emptyList();
        }
        PointF pixel = map.getProjection().toScreenLocation(LatLngConverter.convertToMapbox(location));
        // A square 2 * touchPadding pixels wide around the touched pixel. For example, padding 10
        // gives a 20x20 box.
        RectF area = new RectF(pixel.x - touchPadding, pixel.y - touchPadding, pixel.x + touchPadding,
            pixel.y + touchPadding);
        // A sorted set drops a feature reported more than once and keeps the order of the overlays
        // list.
        SortedSet<Integer> indexes = new TreeSet<>();
        for (Feature feature : map.queryRenderedFeatures(area, symbolLayerId, lineLayerId)) {
            // Only features of this renderer's source carry the index.
            if (feature.hasNonNullValueForProperty(OVERLAY_INDEX)) {
                indexes.add(feature.getNumberProperty(OVERLAY_INDEX).intValue());
            }
        }
        List<Overlay> found = new ArrayList<>(indexes.size());
        for (int index : indexes) {
            // The map may still show features of an earlier, longer collection than drawnOverlays.
            if (index < drawnOverlays.size()) {
                found.add(drawnOverlays.get(index));
            }
        }
        return found;
    }

    private void onChange() {
        changed = true;
        requestMap();
        // Removing before posting leaves at most one pending update for a burst of changes.
        handler.removeCallbacks(scheduledUpdate);
        handler.post(scheduledUpdate);
    }

    private void requestMap() {
        // Only one map request is in flight at a time.
        if (map != null || pendingMapCallback != null) {
            return;
        }
        pendingMapCallback = new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                // A callback that destroy dropped, or that a newer request replaced, does nothing.
                if (pendingMapCallback == this) {
                    pendingMapCallback = null;
                    addToMap(mapboxMap);
                }
            }
        };
        mapView.getMapAsync(pendingMapCallback);
    }

    private void addToMap(MapboxMap mapboxMap) {
        map = mapboxMap;
        source = new GeoJsonSource(sourceId);
        mapboxMap.addSource(source);
        // The line layer is added first, so the symbol layer added after it draws markers above
        // lines.
        mapboxMap.addLayer(new LineLayer(lineLayerId, sourceId).withProperties(
            PropertyFactory.lineColor(Expression.get(COLOR)), PropertyFactory.lineWidth(Expression.get(WIDTH))));
        mapboxMap.addLayer(new SymbolLayer(symbolLayerId, sourceId).withProperties(
            PropertyFactory.iconImage(Expression.get(ICON)), PropertyFactory.iconAllowOverlap(true)));
        // Overlays set before the map arrived are drawn now.
        changed = true;
        processUpdates();
    }

    private static Point toPoint(LatLng latLng) {
        // GeoJSON takes longitude first.
        return Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
    }

    private static String toRgba(int color) {
        // Alpha goes from 0..255 to 0..1 with three decimals. Locale.US keeps '.' as the decimal
        // separator. For example, 0x80FF0000 gives "rgba(255, 0, 0, 0.502)".
        return String.format(Locale.US, "rgba(%d, %d, %d, %.3f)", Color.red(color), Color.green(color),
            Color.blue(color), Color.alpha(color) / 255f);
    }
}
