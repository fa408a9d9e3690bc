package com.weather.pangea.layer.tile;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.dal.TileResultCombiner;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.render.tile.ParticleSystemRenderer;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * A builder for a particle (windstream) {@link TileLayer}: the products downloaded together for a
 * tile are combined into the data the particle renderer reads by the result combiners.
 *
 * @param <R> the type of the renderer
 */
@NotThreadSafe
public class ParticleLayerBuilder<R extends ParticleSystemRenderer>
    extends AbstractTileLayerBuilder<ParticleLayerBuilder<R>> {
    private final List<TileResultCombiner> combiners = new ArrayList<>();
    @Nullable private TileDownloadCalculator tileDownloadCalculator;
    @Nullable private R renderer;

    public ParticleLayerBuilder(PangeaConfig pangeaConfig) {
        super(pangeaConfig);
    }

    /**
     * Mandatory: decides the level of detail and which tiles are downloaded.
     */
    public ParticleLayerBuilder<R> setTileDownloadCalculator(TileDownloadCalculator calculator) {
        this.tileDownloadCalculator = Preconditions.checkNotNull(calculator, "calculator cannot be null");
        return this;
    }

    /**
     * Mandatory: the renderer drawing the particles.
     */
    public ParticleLayerBuilder<R> setRenderer(R renderer) {
        this.renderer = Preconditions.checkNotNull(renderer, "renderer cannot be null");
        return this;
    }

    /**
     * Adds a combiner the downloaded results of a tile go through, in the order added.
     */
    public ParticleLayerBuilder<R> addResultCombiner(TileResultCombiner combiner) {
        combiners.add(Preconditions.checkNotNull(combiner, "combiner cannot be null"));
        return this;
    }

    /**
     * Builds the layer; its renderer is initialized with the map's configuration.
     */
    public TileLayer<R> build() {
        // The shared checks run first, so a missing data provider or primary product is reported
        // before the particle-specific ones.
        validateBuildState();
        Preconditions.checkState(tileDownloadCalculator != null, "Cannot build a particle layer without a calculator.");
        Preconditions.checkState(renderer != null, "Cannot build a particle layer without a renderer.");
        // getDataProvider is only nullable before validation, and it was checked above. The groups
        // are made anew on each build, so layers built from one builder do not share them.
        return new TileLayer<>(getLayerId(), renderer, getPangeaConfig(), tileDownloadCalculator, getDataProvider(),
            createProductTypeGroups(), getPrimaryProductType(), getProducts(), combiners);
    }

    @Override
    protected ParticleLayerBuilder<R> getThis() {
        return this;
    }
}
