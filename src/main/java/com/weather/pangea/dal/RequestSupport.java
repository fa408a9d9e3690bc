package com.weather.pangea.dal;

import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

/**
 * A layer that can say what it would download for a given view and time, so that its data can be
 * fetched ahead of showing it.
 */
public interface RequestSupport {

    /**
     * @return the time the layer shows, or null when it has none yet
     */
    @CheckForNull
    Long getCurrentTime();

    /**
     * @return the request for the view at the time, or null when there is nothing to download
     */
    @CheckForNull
    RequestInfo createRequest(ScreenBounds screenBounds, long time);

    DataProvider<?> getDataProvider();

    /**
     * A request with what is needed to carry it out: the products' info and the calculator.
     */
    @Immutable
    class RequestInfo {
        private final TileRequest tileRequest;
        private final Map<ProductIdentifier, ProductInfo> productInfoMap;
        private final TileDownloadCalculator calculator;

        public RequestInfo(TileRequest tileRequest, Map<ProductIdentifier, ProductInfo> productInfoMap,
                           TileDownloadCalculator calculator) {
            this.tileRequest = Preconditions.checkNotNull(tileRequest, "tileRequest cannot be null");
            // The map is copied and wrapped, so later changes to the caller's map do not reach
            // this request. Every RequestInfo therefore keeps the product info it was built with.
            this.productInfoMap = Collections.unmodifiableMap(new HashMap<>(
                Preconditions.checkNotNull(productInfoMap, "productInfoMap cannot be null")));
            this.calculator = Preconditions.checkNotNull(calculator, "calculator cannot be null");
        }

        public TileRequest getTileRequest() {
            return tileRequest;
        }

        public Map<ProductIdentifier, ProductInfo> getProductInfoMap() {
            // Unmodifiable: writing to it throws UnsupportedOperationException.
            return productInfoMap;
        }

        public TileDownloadCalculator getCalculator() {
            return calculator;
        }
    }
}
