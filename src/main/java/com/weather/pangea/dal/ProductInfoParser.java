package com.weather.pangea.dal;

import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductMetaData;

import java.util.Map;

/**
 * Reads a product info response of a data service.
 */
public interface ProductInfoParser {

    /**
     * @param response the body of the product info response
     * @param metaDataByIdentifier the products to read, each with its known meta data or null when
     *     the meta data is to be read from the response too
     * @return the info of each product
     * @throws ValidationException when the response does not follow the service's format
     */
    Map<ProductIdentifier, ProductInfo> parse(String response, Map<ProductIdentifier, ProductMetaData> metaDataByIdentifier)
        throws ValidationException;
}
