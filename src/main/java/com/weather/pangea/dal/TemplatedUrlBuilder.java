package com.weather.pangea.dal;

import com.weather.pangea.geom.Tile;
import com.weather.pangea.model.tile.ProductInfo;

/**
 * Fills a product's URL template in for one download.
 */
public interface TemplatedUrlBuilder {

    /**
     * Each setter returns a builder to chain the next call on, ending in build().
     */
    TemplatedUrlBuilder setTile(Tile tile);

    /**
     * Adds the data URL of another product to the same download, where the service supports that.
     */
    TemplatedUrlBuilder addTemplatedDataUrl(ProductInfo productInfo);

    TemplatedUrlBuilder setRequestTime(RequestTime requestTime);

    TemplatedUrlBuilder setId(String id);

    TemplatedUrlBuilder setParameter(String name, String value);

    /**
     * @return the URL to download
     */
    String build();
}
