package com.weather.pangea.dal;

import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.model.tile.ProductInfo;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * Everything needed to download one tile of one product: the product and its time, the time of the
 * request it belongs to, the tile, the product's info, a weight (lower downloads sooner) and the
 * bounds of the layer (null when the layer has none). Built by {@link TileDownloadParametersBuilder}.
 */
@Immutable
public class TileDownloadParameters {
    private final ProductDownloadUnit productDownloadUnit;
    private final RequestTime tileRequestTime;
    private final Tile tile;
    private final ProductInfo productInfo;
    private final int weight;
    @Nullable private final LatLngBounds layerBounds;

    /**
     * Reads through the builder's getters, which fail when a required field was never set. An
     * instance so always holds a product unit, request time, tile and product info.
     */
    TileDownloadParameters(TileDownloadParametersBuilder builder) {
        productDownloadUnit = builder.getProductDownloadUnit();
        tileRequestTime = builder.getTileRequestTime();
        tile = builder.getTile();
        productInfo = builder.getProductInfo();
        weight = builder.getWeight();
        layerBounds = builder.getLayerBounds();
    }

    public ProductDownloadUnit getProductDownloadUnit() {
        return productDownloadUnit;
    }

    public RequestTime getTileRequestTime() {
        return tileRequestTime;
    }

    public Tile getTile() {
        return tile;
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }

    public int getWeight() {
        return weight;
    }

    @CheckForNull
    public LatLngBounds getLayerBounds() {
        return layerBounds;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TileDownloadParameters that = (TileDownloadParameters) o;
        // Only the product unit, request time and tile count. Two downloads of the same tile that
        // differ in weight, info or layer bounds are equal, so a set keeps only one of them.
        return productDownloadUnit.equals(that.productDownloadUnit) && tileRequestTime.equals(that.tileRequestTime)
            && tile.equals(that.tile);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals.
        int result = productDownloadUnit.hashCode();
        result = 31 * result + tileRequestTime.hashCode();
        return 31 * result + tile.hashCode();
    }

    @Override
    public String toString() {
        return "TileDownloadParameters{" + productDownloadUnit + ", tileRequestTime=" + tileRequestTime
            + ", tile=" + tile + ", weight=" + weight + '}';
    }
}
