package com.weather.pangea.mapbox.renderer.vector;

import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.VisibleForTesting;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.VectorSource;
import com.weather.pangea.PangeaConfig;
import com.weather.pangea.geom.LatLng;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.mapbox.LatLngConverter;
import com.weather.pangea.mapbox.LayerGroup;
import com.weather.pangea.mapbox.LayerGroupFiller;
import com.weather.pangea.mapbox.LayerGroupHolder;
import com.weather.pangea.mapbox.LayerGroupItem;
import com.weather.pangea.mapbox.LayerGroupNode;
import com.weather.pangea.mapbox.MapboxResourceHandler;
import com.weather.pangea.mapbox.internal.SourceFactory;
import com.weather.pangea.model.feature.Feature;
import com.weather.pangea.render.Renderer;
import com.weather.pangea.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Renders vector sources.
 *
 * Mapbox automatically manages the specifics of their zoom levels but to simplify our implementation
 * we enforce zoom levels from 0 to 21 (Mapbox maximum).
 */
@NotThreadSafe
public class VectorTileRenderer implements Renderer, LayerGroupHolder {
    /**
     * Mapbox does not render past zoom 21, so both level-of-detail setters clamp to this value.
     */
    private static final int MAXIMUM_ZOOM = 21;

    private final LayerGroup layerGroup = new LayerGroup();
    private final MapView mapView;
    private final LayerGroupFiller layerGroupFiller;
    private final MapboxResourceHandler mapboxResourceHandler;
    /**
     * Kept in caller order; that order decides how sources are interleaved into the layer group.
     */
    private final List<List<String>> sourceUrlTemplates = new ArrayList<>();
    /**
     * Keyed by the template list itself, so equal lists reuse one source and its layers instead of
     * adding a new one.
     */
    private final Map<List<String>, SourceData> sourceDataMap = new HashMap<>();

    private final SourceFactory sourceFactory;
    private final VectorLayerSearcher vectorLayerSearcher;

    @Nullable private MapboxMap map;
    private int minLevelOfDetail;
    private int maxLevelOfDetail = MAXIMUM_ZOOM;
    private int touchPadding;
    private LatLngBounds coverageBounds = LatLngBounds.WORLD;

    public VectorTileRenderer(final MapView mapView, final LayerGroupFiller
        layerGroupFiller, MapboxResourceHandler mapboxResourceHandler) {
        this(mapView, layerGroupFiller, mapboxResourceHandler, new SourceFactory(), new VectorLayerSearcher());
    }

    @VisibleForTesting
    VectorTileRenderer(
        MapView mapView,
        LayerGroupFiller layerGroupFiller,
        MapboxResourceHandler mapboxResourceHandler,
        SourceFactory sourceFactory,
        VectorLayerSearcher vectorLayerSearcher) {
        this.mapView = Preconditions.checkNotNull(mapView, "mapView cannot be null");
        this.layerGroupFiller = Preconditions.checkNotNull(layerGroupFiller, "layerGroupFiller cannot be null");
        this.mapboxResourceHandler = Preconditions.checkNotNull(mapboxResourceHandler,
            "mapboxResourceHandler cannot be null");
        this.sourceFactory = sourceFactory;
        this.vectorLayerSearcher = vectorLayerSearcher;
    }

    /**
     * Set the URL templates of the vector sources. Each list of templates makes up one source.
     *
     * @param sourceUrlTemplates the resources that make up the vector sources, none of the lists may be empty.
     */
    public void setSourceUrlTemplates(final Collection<List<String>> sourceUrlTemplates) {
        for (List<String> templates : sourceUrlTemplates) {
            // An empty template list would give a vector source with no tile URLs.
            Preconditions.checkArgument(!templates.isEmpty(), "Cannot have a source with no URLs");
        }
        // Runs after the new templates are validated, so rejected templates leave the sources and
        // the stored templates as they were.
        removeOldSources(sourceUrlTemplates);
        this.sourceUrlTemplates.clear();
        this.sourceUrlTemplates.addAll(sourceUrlTemplates);

        if (map != null) {
            updateSources(map);
        }
    }

    /**
     * Only sources whose template list is absent from the new collection are removed; retained
     * lists keep their source ids and layers.
     */
    private void removeOldSources(final Collection<List<String>> sourceUrlTemplates) {
        if (map != null) {
            // A set, so equal template lists, which share one source, remove it once.
            Collection<List<String>> templatesToRemove = new HashSet<>(this.sourceUrlTemplates);
            templatesToRemove.removeAll(sourceUrlTemplates);
            for (List<String> templates : templatesToRemove) {
                // Every stored template list has an entry once the map is ready, because
                // updateSources adds one for each list.
                SourceData sourceData = sourceDataMap.remove(templates);
                sourceData.removeFromMap(map);
            }
        }
    }

    /**
     * Set the minimum level of detail that can be used to render the vector source.
     *
     * @param minLevelOfDetail the minimum level of detail
     */
    public void setMinLevelOfDetail(int minLevelOfDetail) {
        Preconditions.checkArgument(minLevelOfDetail >= 0, "minLevelOfDetail cannot be negative");
        // Changing the range does not touch sources already created; it only affects sources built
        // later by updateSources.
        this.minLevelOfDetail = Math.min(minLevelOfDetail, MAXIMUM_ZOOM);
    }

    /**
     * Set the maximum level of detail that can be used to render the vector source.
     *
     * @param maxLevelOfDetail the maximum level of detail
     */
    public void setMaxLevelOfDetail(int maxLevelOfDetail) {
        Preconditions.checkArgument(maxLevelOfDetail >= 0, "maxLevelOfDetail cannot be negative");
        // Not checked against the minimum; an inverted range is passed straight to the source
        // factory and layer filler.
        this.maxLevelOfDetail = Math.min(maxLevelOfDetail, MAXIMUM_ZOOM);
    }

    /**
     * A bounds which is used by us to only generate tiles for a certain area of the globe.
     *
     * <p>{@link LatLngBounds#WORLD} is used by default</p>
     *
     * @param coverageBounds the bounds of the area Mapbox should cover with tiles.
     */
    public void setCoverageBounds(LatLngBounds coverageBounds) {
        // Like the level-of-detail setters, this only affects sources created after the call.
        this.coverageBounds = coverageBounds;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayerGroup getLayerGroup() {
        return layerGroup;
    }

    /**
     * Remove all Mapbox elements we’ve added then re-create them.
     */
    @Override
    public void reset() {
        // Clear the LayerGroup even if no MapboxMap is present in order to ensure consistent API in
        // the case initialize is not yet called
        layerGroup.clearChildren();
        if (map != null) {
            for (SourceData sourceData : sourceDataMap.values()) {
                sourceData.removeFromMap(map);
            }
        }
        // Dropping the cache forces updateSources to build new sources and layers with new ids.
        sourceDataMap.clear();

        if (map != null) {
            mapboxResourceHandler.createResources(map);
            updateSources(map);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onZoomBegin() {
        //NOOP
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onZoomEnd() {
        //NOOP
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(LatLngBounds bounds, int usedLevelOfDetail) {
        //NOOP
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(final PangeaConfig pangeaConfig) {
        // Read before the map is ready so getSearchArea can use it as soon as map is set.
        this.touchPadding = pangeaConfig.getTouchPadding();

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                // All other map work waits for this callback; until then map stays null and the
                // queries return null or empty.
                map = mapboxMap;
                mapboxResourceHandler.createResources(map);
                updateSources(map);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        if (map != null) {
            mapboxResourceHandler.destroyResources(map);
            for (SourceData sourceData : sourceDataMap.values()) {
                sourceData.removeFromMap(map);
            }
            // After this, setters and reset only store state until initialize is called again, which
            // adds the sources again.
            sourceDataMap.clear();
            map = null;
        }
    }

    /**
     * Return the first vector found in the area surrounding the passed in LatLng.
     * <p>The area is specified in the {@link com.weather.pangea.PangeaConfig} object passed
     * in during {@link #initialize(PangeaConfig)} </p>
     *
     * @param position the {@link LatLng} of the point we are interested in
     * @return the vector found or null if none can be found
     */
    @CheckForNull
    public Feature getVectorTouchedAt(LatLng position) {
        if (map == null) {
            return null;
        }
        RectF touchedPixel = getSearchArea(position, map);

        List<LayerGroupNode> orderedItems = layerGroup.getOrderedItems();
        // Search from the topmost layer down
        ListIterator<LayerGroupNode> iterator = orderedItems.listIterator(orderedItems.size());
        while (iterator.hasPrevious()) {
            // The cast assumes the group holds only LayerGroupItem nodes, which updateSources
            // guarantees.
            LayerGroupItem layerGroupItem = (LayerGroupItem) iterator.previous();
            List<Feature> result = vectorLayerSearcher.findVectors(map, touchedPixel,
                Collections.singletonList(layerGroupItem.getLayer().getId()));
            if (!result.isEmpty()) {
                return result.get(0);
            }
        }

        return null;
    }

    /**
     * Returns hits from every layer, bottom layer first, within touchPadding pixels of the
     * position.
     */
    public List<Feature> getVectorsAt(LatLng position) {
        if (map == null) {
            return Collections.emptyList();
        }
        List<Feature> result = new ArrayList<>();
        RectF touchedPixel = getSearchArea(position, map);
        for (LayerGroupNode layerGroupNode : layerGroup.getOrderedItems()) {
            Layer layer = ((LayerGroupItem) layerGroupNode).getLayer();
            List<Feature> foundVectors = vectorLayerSearcher.findVectors(map, touchedPixel, Collections.singletonList(layer.getId()));
            result.addAll(foundVectors);
        }
        return result;
    }

    /**
     * Builds a square of side 2 * touchPadding around the screen point. For example, with padding
     * 10 and point (100, 50) the square is (90, 40, 110, 60).
     */
    private RectF getSearchArea(LatLng position, MapboxMap map) {
        final Projection projection = map.getProjection();
        final PointF mapBoxPoint = projection.toScreenLocation(LatLngConverter.convertToMapbox(position));
        return new RectF(
            mapBoxPoint.x - touchPadding,
            mapBoxPoint.y - touchPadding,
            mapBoxPoint.x + touchPadding,
            mapBoxPoint.y + touchPadding
        );
    }

    /**
     * Return the vectors of all layers in the group that lie within the given bounds.
     * <p>
     * You should not assume the data comes back in any particular order.
     *
     * @param boundingBox the {@link LatLngBounds} we are interested in
     * @return a list of vectors within the bounds
     */
    public List<Feature> getVectorsAt(LatLngBounds boundingBox) {
        if (map == null) {
            return Collections.emptyList();
        }
        Projection projection = map.getProjection();
        PointF northeast = projection.toScreenLocation(LatLngConverter.convertToMapbox(boundingBox.getNorthEast()));
        PointF southwest = projection.toScreenLocation(LatLngConverter.convertToMapbox(boundingBox.getSouthWest()));
        // Screen y grows downward, so north gives the top edge and south gives the bottom edge.
        RectF rect = new RectF(southwest.x, northeast.y, northeast.x, southwest.y);
        return vectorLayerSearcher.findVectors(map, rect, layerGroup.getIds());
    }

    private void updateSources(MapboxMap mapboxMap) {
        // The group is rebuilt from scratch on every call, so its order always follows
        // sourceUrlTemplates.
        layerGroup.clearChildren();
        Collection<SourceData> sourceDataList = new ArrayList<>(sourceUrlTemplates.size());
        for (List<String> sourceUrlTemplate : sourceUrlTemplates) {
            SourceData sourceData = sourceDataMap.get(sourceUrlTemplate);
            if (sourceData == null) {
                // A random id keeps sources distinct on the map even when template lists are added
                // again after a reset.
                String vectorSourceId = UUID.randomUUID().toString();
                String[] urlTemplates = sourceUrlTemplate.toArray(new String[sourceUrlTemplate.size()]);
                VectorSource source = sourceFactory.createVectorSource(vectorSourceId, minLevelOfDetail,
                    maxLevelOfDetail, coverageBounds, urlTemplates);
                mapboxMap.addSource(source);
                List<Layer> layers = layerGroupFiller.createLayers(source.getId(), minLevelOfDetail, maxLevelOfDetail);
                sourceData = new SourceData(layers, vectorSourceId);
                sourceDataMap.put(sourceUrlTemplate, sourceData);
            }
            sourceDataList.add(sourceData);
        }
        // Interleaving puts corresponding layers of each source next to each other instead of
        // stacking one source's layers above another's.
        for (LayerGroupItem layerGroupItem : getAllLayers(sourceDataList)) {
            layerGroup.add(layerGroupItem);
            // Put on top again in the group's order, so the map draws them as the group orders them.
            mapboxMap.removeLayer(layerGroupItem.getLayer().getId());
            mapboxMap.addLayer(layerGroupItem.getLayer());
        }
    }

    private List<LayerGroupItem> getAllLayers(Collection<SourceData> sourceDataList) {
        Collection<List<LayerGroupItem>> mapBoxObjectsList = new ArrayList<>(sourceDataList.size());
        for (SourceData sourceData : sourceDataList) {
            mapBoxObjectsList.add(sourceData.layers);
        }
        return CollectionUtils.interleave(mapBoxObjectsList);
    }

    private static class SourceData {
        final List<LayerGroupItem> layers;
        final String vectorSourceId;

        SourceData(Collection<Layer> layers, String vectorSourceId) {
            List<LayerGroupItem> layerGroupItems = new ArrayList<>(layers.size());
            for (Layer layer : layers) {
                layerGroupItems.add(new LayerGroupItem(layer));
            }
            // Read-only, so the interleave in getAllLayers cannot change a cached source's layers.
            this.layers = Collections.unmodifiableList(layerGroupItems);
            this.vectorSourceId = vectorSourceId;
        }

        void removeFromMap(MapboxMap map) {
            // The layers go first: Mapbox does not remove a source that layers still use.
            for (LayerGroupItem layerGroupItem : layers) {
                map.removeLayer(layerGroupItem.getLayer().getId());
            }
            map.removeSource(vectorSourceId);
        }
    }
}
