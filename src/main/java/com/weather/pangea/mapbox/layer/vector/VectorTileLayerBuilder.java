package com.weather.pangea.mapbox.layer.vector;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.weather.pangea.PangeaConfig;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.mapbox.LayerGroupFiller;
import com.weather.pangea.mapbox.MapboxResourceHandler;
import com.weather.pangea.mapbox.renderer.vector.VectorTileRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builds a {@link VectorTileLayer}: vector tiles that Mapbox fetches from the given URL templates (one
 * source for each list) and draws with the style layers of the given filler. The built layer's
 * renderer is initialized, so it joins the map once the map is ready.
 */
@NotThreadSafe
public class VectorTileLayerBuilder {
    /**
     * The default, for fillers whose layers need nothing added to the map.
     */
    private static final MapboxResourceHandler NO_RESOURCES = new MapboxResourceHandler() {
        @Override
        public void createResources(MapboxMap map) {
            // the filler's layers use nothing of their own
        }

        @Override
        public void destroyResources(MapboxMap map) {
            // nothing was created
        }
    };

    private final PangeaConfig pangeaConfig;
    private final MapView mapView;
    /**
     * One list of URL templates for each source.
     */
    private final List<List<String>> sourceUrlTemplates = new ArrayList<>();
    @Nullable private LayerGroupFiller layerGroupFiller;
    private MapboxResourceHandler resourceHandler = NO_RESOURCES;
    @Nullable private String layerId;
    private boolean clickable;
    @Nullable private VectorTileRenderer renderer;

    public VectorTileLayerBuilder(PangeaConfig pangeaConfig, MapView mapView) {
        this.pangeaConfig = Preconditions.checkNotNull(pangeaConfig, "pangeaConfig cannot be null");
        this.mapView = Preconditions.checkNotNull(mapView, "mapView cannot be null");
    }

    /**
     * @param layerId the layer's id, or null for a random one
     */
    public VectorTileLayerBuilder setLayerId(@Nullable String layerId) {
        this.layerId = layerId;
        return this;
    }

    /**
     * @param clickable whether a touch finds the layer's vectors (false unless set)
     */
    public VectorTileLayerBuilder setClickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    /**
     * Required: makes the style layers that draw each source.
     */
    public VectorTileLayerBuilder setLayerGroupFiller(LayerGroupFiller layerGroupFiller) {
        this.layerGroupFiller = Preconditions.checkNotNull(layerGroupFiller, "layerGroupFiller cannot be null");
        return this;
    }

    /**
     * @param resourceHandler adds what the filler's style layers use to the map (nothing unless set)
     */
    public VectorTileLayerBuilder setMapboxResourceHandler(MapboxResourceHandler resourceHandler) {
        this.resourceHandler = Preconditions.checkNotNull(resourceHandler, "resourceHandler cannot be null");
        return this;
    }

    /**
     * @param sourceUrlTemplates the tile URL templates of each source
     */
    public VectorTileLayerBuilder setSourceUrlTemplates(Collection<List<String>> sourceUrlTemplates) {
        // The templates are copied into the builder, so later changes to the given collection do
        // not reach it. The inner lists are shared.
        this.sourceUrlTemplates.clear();
        this.sourceUrlTemplates.addAll(sourceUrlTemplates);
        return this;
    }

    public VectorTileLayer build() {
        Preconditions.checkState(layerGroupFiller != null, "Cannot build a VectorTileLayer without a layer group filler");
        // The random id is stored in the builder, so later builds reuse it.
        if (layerId == null) {
            layerId = "VectorTile-" + UUID.randomUUID();
        }
        // Each build makes a new renderer, and the built layer reads it, the id and clickable back
        // through the getters below.
        renderer = new VectorTileRenderer(mapView, layerGroupFiller, resourceHandler);
        renderer.setSourceUrlTemplates(sourceUrlTemplates);
        // Initialized before the layer is made, so the renderer joins the map once the map is
        // ready.
        renderer.initialize(pangeaConfig);
        return new VectorTileLayer(this);
    }

    @CheckForNull
    String getLayerId() {
        return layerId;
    }

    @CheckForNull
    VectorTileRenderer getRenderer() {
        return renderer;
    }

    boolean isClickable() {
        return clickable;
    }
}
