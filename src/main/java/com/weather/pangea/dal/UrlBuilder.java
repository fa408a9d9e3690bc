package com.weather.pangea.dal;

import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;

import javax.annotation.CheckForNull;

/**
 * Builds the URLs of a data service: its product info URL and templated URLs for product data.
 */
public interface UrlBuilder {

    /**
     * Unlike the coverage and details builders this is not nullable, so callers use the result
     * without a check.
     */
    TemplatedUrlBuilder buildTemplatedDataUrl(ProductInfo productInfo);

    /**
     * @return a builder for the product's coverage URLs, or null when the service has none
     */
    @CheckForNull
    TemplatedUrlBuilder buildTemplatedCoverageUrl(ProductInfo productInfo);

    /**
     * @return a builder for the product's details URLs, or null when the service has none
     */
    @CheckForNull
    TemplatedUrlBuilder buildTemplatedDetailsUrl(ProductInfo productInfo);

    /**
     * @param ids the products to ask about
     * @param ignoreTime true when the answer's times are not needed
     * @return the URL of the product info of the products
     */
    String buildProductInfoUrl(Iterable<? extends ProductIdentifier> ids, boolean ignoreTime);
}
