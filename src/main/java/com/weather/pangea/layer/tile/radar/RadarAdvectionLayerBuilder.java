package com.weather.pangea.layer.tile.radar;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.tile.AbstractTileLayerBuilder;
import com.weather.pangea.render.tile.radar.RadarAdvectionRenderer;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * A builder for a {@link RadarAdvectionLayer}.
 *
 * @param <R> the type of the renderer
 */
@NotThreadSafe
public class RadarAdvectionLayerBuilder<R extends RadarAdvectionRenderer>
    extends AbstractTileLayerBuilder<RadarAdvectionLayerBuilder<R>> {
    @Nullable private TileDownloadCalculator radarDownloadCalculator;
    @Nullable private TileDownloadCalculator motionDownloadCalculator;
    @Nullable private R renderer;

    public RadarAdvectionLayerBuilder(PangeaConfig pangeaConfig) {
        super(pangeaConfig);
    }

    /**
     * Mandatory: decides the level of detail and which radar tiles are downloaded.
     */
    public RadarAdvectionLayerBuilder<R> setRadarDownloadCalculator(TileDownloadCalculator calculator) {
        this.radarDownloadCalculator = Preconditions.checkNotNull(calculator, "calculator cannot be null");
        return this;
    }

    /**
     * Mandatory: decides the level of detail and which motion tiles are downloaded.
     */
    public RadarAdvectionLayerBuilder<R> setMotionDownloadCalculator(TileDownloadCalculator calculator) {
        this.motionDownloadCalculator = Preconditions.checkNotNull(calculator, "calculator cannot be null");
        return this;
    }

    /**
     * Mandatory: the renderer drawing the layer; the builder takes its type.
     */
    @SuppressWarnings("unchecked")
    public <N extends RadarAdvectionRenderer> RadarAdvectionLayerBuilder<N> setRenderer(N renderer) {
        // The type parameter appears only in the renderer field, and that field is set right after
        // the cast. A renderer set earlier with another type is replaced.
        final RadarAdvectionLayerBuilder<N> builder = (RadarAdvectionLayerBuilder<N>) this;
        builder.renderer = Preconditions.checkNotNull(renderer, "renderer cannot be null");
        return builder;
    }

    /**
     * Builds the layer; its renderer is initialized with the map's configuration.
     */
    public RadarAdvectionLayer<R> build() {
        // The base builder's checks run before this layer's own.
        validateBuildState();
        // Both are required, because radar and motion tiles each get their own requester.
        Preconditions.checkState(radarDownloadCalculator != null && motionDownloadCalculator != null,
            "Cannot build a radar advection layer without its calculators.");
        Preconditions.checkState(renderer != null, "Cannot build a radar advection layer without a renderer.");
        // The product type groups are made anew on each build, so layers built from one builder do
        // not share them.
        return new RadarAdvectionLayer<>(getLayerId(), renderer, getPangeaConfig(), radarDownloadCalculator,
            motionDownloadCalculator, getDataProvider(), createProductTypeGroups(), getPrimaryProductType(),
            getProducts());
    }

    @Override
    protected RadarAdvectionLayerBuilder<R> getThis() {
        return this;
    }
}
