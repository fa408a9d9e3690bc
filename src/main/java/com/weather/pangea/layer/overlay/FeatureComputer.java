package com.weather.pangea.layer.overlay;

import com.weather.pangea.model.feature.Feature;

import javax.annotation.CheckForNull;

/**
 * Works out, once, values a layer keeps with each of its features (see {@link Feature#getComputed()}),
 * for instance what its styler reads often.
 */
public interface FeatureComputer {

    /**
     * @return the values computed for the feature, or null when there are none
     */
    @CheckForNull
    Object compute(Feature feature);
}
