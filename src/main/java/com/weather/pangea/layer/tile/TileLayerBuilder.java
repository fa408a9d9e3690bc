package com.weather.pangea.layer.tile;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.render.tile.TileRenderer;

import java.util.Collections;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * A builder for a {@link TileLayer} drawn by a tile renderer (raster or radar).
 *
 * @param <B> the bound of the renderers the builder takes
 * @param <R> the type of the renderer set
 */
@NotThreadSafe
public class TileLayerBuilder<B extends TileRenderer, R extends B>
    extends AbstractTileLayerBuilder<TileLayerBuilder<B, R>> {
    @Nullable private TileDownloadCalculator tileDownloadCalculator;
    @Nullable private R renderer;

    public TileLayerBuilder(PangeaConfig pangeaConfig) {
        super(pangeaConfig);
    }

    /**
     * Mandatory: decides the level of detail and which tiles are downloaded.
     */
    public TileLayerBuilder<B, R> setTileDownloadCalculator(TileDownloadCalculator calculator) {
        this.tileDownloadCalculator = Preconditions.checkNotNull(calculator, "calculator cannot be null");
        return this;
    }

    /**
     * Mandatory: the renderer drawing the layer; the builder takes its type.
     */
    @SuppressWarnings("unchecked")
    public <N extends B> TileLayerBuilder<B, N> setRenderer(N renderer) {
        // The builder only changes its type argument, and its renderer field is set at once with
        // the new type. The same instance is returned, so every earlier setting is kept.
        final TileLayerBuilder<B, N> builder = (TileLayerBuilder<B, N>) this;
        builder.renderer = Preconditions.checkNotNull(renderer, "renderer cannot be null");
        return builder;
    }

    /**
     * Builds the layer; its renderer is initialized with the map's configuration.
     */
    public TileLayer<R> build() {
        // The base builder's state is checked before the calculator and the renderer.
        validateBuildState();
        Preconditions.checkState(tileDownloadCalculator != null, "Cannot build a tile layer without a calculator.");
        Preconditions.checkState(renderer != null, "Cannot build a tile layer without a renderer.");
        // This builder never combines results, so the layer uses its receiver directly.
        return new TileLayer<>(getLayerId(), renderer, getPangeaConfig(), tileDownloadCalculator, getDataProvider(),
            createProductTypeGroups(), getPrimaryProductType(), getProducts(), Collections.emptyList());
    }

    @Override
    protected TileLayerBuilder<B, R> getThis() {
        return this;
    }
}
