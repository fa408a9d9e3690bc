package com.weather.pangea.mapbox.layer.vector;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.weather.pangea.PangeaConfig;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.mapbox.LayerGroupFiller;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builds a data driven {@link VectorTileLayer}: the lines of one layer of the vector tiles, each
 * drawn in the colour and width its own {@code color} and {@code width} properties give.
 */
@NotThreadSafe
public class DataVectorTileLayerBuilder extends VectorTileLayerBuilder {
    private static final String COLOR = "color";
    private static final String WIDTH = "width";

    @Nullable private String sourceLayer;

    public DataVectorTileLayerBuilder(PangeaConfig pangeaConfig, MapView mapView) {
        super(pangeaConfig, mapView);
        // The filler reads sourceLayer only when the layers are made, so setSourceLayer may come
        // after this. Setting another filler replaces this one.
        setLayerGroupFiller(new LayerGroupFiller() {
            @Override
            public List<Layer> createLayers(String sourceId, int minLevelOfDetail, int maxLevelOfDetail) {
                // The layer id comes from the source id, so each source's line layer gets its own
                // id.
                LineLayer lines = new LineLayer(sourceId + "_lines", sourceId).withProperties(
                    PropertyFactory.lineColor(Expression.get(COLOR)), PropertyFactory.lineWidth(Expression.get(WIDTH)));
                lines.setSourceLayer(sourceLayer);
                return Collections.<Layer>singletonList(lines);
            }
        });
    }

    /**
     * Required: the layer of the vector tiles to draw.
     */
    public DataVectorTileLayerBuilder setSourceLayer(String sourceLayer) {
        this.sourceLayer = Preconditions.checkNotNull(sourceLayer, "sourceLayer cannot be null");
        return this;
    }

    @Override
    public VectorTileLayer build() {
        // Checked before the base build, because the filler's layer draws this source layer.
        Preconditions.checkState(sourceLayer != null, "Cannot build a data vector tile layer without a source layer");
        return super.build();
    }
}
