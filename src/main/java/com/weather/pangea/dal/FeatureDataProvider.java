package com.weather.pangea.dal;

import com.weather.pangea.model.feature.Feature;

import java.util.Collection;

/**
 * A {@link DataProvider} whose tiles hold features.
 */
public interface FeatureDataProvider extends DataProvider<Collection<Feature>> {
}
