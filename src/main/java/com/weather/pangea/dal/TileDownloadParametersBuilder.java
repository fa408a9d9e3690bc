/*
 * Collects the parts of one TileDownloadParameters through chained setters. build then hands the
 * builder itself to the parameters' constructor, which reads each part back through the
 * package-private getters. The setters for the four required parts reject null at once. Their
 * getters throw when a part was never set, so a missing part fails at build time instead of
 * producing parameters with null fields.
 */
package com.weather.pangea.dal;

import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductInfo;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builds {@link TileDownloadParameters}. The product unit, request time, tile and product info are
 * required; the weight defaults to 0 and the layer bounds to none.
 */
@NotThreadSafe
public class TileDownloadParametersBuilder {
    @Nullable private ProductDownloadUnit productDownloadUnit;
    @Nullable private RequestTime tileRequestTime;
    @Nullable private Tile tile;
    @Nullable private ProductInfo productInfo;
    /**
     * Left unset, the weight stays at 0, the lowest weight TileRequest assigns: an on-screen tile
     * in the unit at position 0.
     */
    private int weight;
    @Nullable private LatLngBounds layerBounds;

    public TileDownloadParametersBuilder setProductDownloadUnit(ProductDownloadUnit productDownloadUnit) {
        this.productDownloadUnit = Preconditions.checkNotNull(productDownloadUnit, "productDownloadUnit cannot be null");
        return this;
    }

    public TileDownloadParametersBuilder setTileRequestTime(RequestTime tileRequestTime) {
        this.tileRequestTime = Preconditions.checkNotNull(tileRequestTime, "tileRequestTime cannot be null");
        return this;
    }

    public TileDownloadParametersBuilder setTile(Tile tile) {
        this.tile = Preconditions.checkNotNull(tile, "tile cannot be null");
        return this;
    }

    public TileDownloadParametersBuilder setProductInfo(ProductInfo productInfo) {
        this.productInfo = Preconditions.checkNotNull(productInfo, "productInfo cannot be null");
        return this;
    }

    public TileDownloadParametersBuilder setWeight(int weight) {
        this.weight = weight;
        return this;
    }

    /**
     * Null is accepted here and means the layer has no bounds.
     */
    public TileDownloadParametersBuilder setLayerBounds(@Nullable LatLngBounds layerBounds) {
        this.layerBounds = layerBounds;
        return this;
    }

    /**
     * Throws when the unit was never set. The parameters' constructor calls this getter first, so
     * a builder missing several parts reports the product unit before the others.
     */
    ProductDownloadUnit getProductDownloadUnit() {
        return Preconditions.checkNotNull(productDownloadUnit, "productDownloadUnit must be set");
    }

    RequestTime getTileRequestTime() {
        return Preconditions.checkNotNull(tileRequestTime, "tileRequestTime must be set");
    }

    Tile getTile() {
        return Preconditions.checkNotNull(tile, "tile must be set");
    }

    ProductInfo getProductInfo() {
        return Preconditions.checkNotNull(productInfo, "productInfo must be set");
    }

    int getWeight() {
        return weight;
    }

    @CheckForNull
    LatLngBounds getLayerBounds() {
        return layerBounds;
    }

    /**
     * Each call makes new parameters from the builder's current values, which the constructor
     * copies into final fields. Later setter calls therefore change only parameters built
     * afterwards.
     */
    public TileDownloadParameters build() {
        return new TileDownloadParameters(this);
    }
}
