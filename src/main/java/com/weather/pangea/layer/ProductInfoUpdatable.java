package com.weather.pangea.layer;

import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;

import java.util.Map;

/**
 * Takes new product info, for instance after the products' info was fetched again.
 */
public interface ProductInfoUpdatable {

    /**
     * The new info of each product, keyed by its identifier.
     */
    void updateProductInfo(Map<ProductIdentifier, ProductInfo> productInfoMap);
}
