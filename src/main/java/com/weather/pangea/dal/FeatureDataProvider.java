package com.weather.pangea.dal;

import com.weather.pangea.model.feature.Feature;
import com.weather.pangea.model.tile.ProductInfo;

import java.util.Collection;
import java.util.Map;

/**
 * A {@link DataProvider} whose tiles hold features, which can also fetch a feature's details.
 */
public interface FeatureDataProvider extends DataProvider<Collection<Feature>> {

    /**
     * Fetches the details of a feature of the product and hands them to the callback, as properties to
     * add to the feature's.
     */
    <UserDataT> void getFeatureDetails(Feature feature, ProductInfo productInfo,
                                       FetchCallback<Map<String, Object>, ? super UserDataT> callback,
                                       UserDataT userData);
}
