package com.weather.pangea.layer.overlay;

import com.weather.pangea.model.feature.Feature;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

/**
 * Computes nothing: the default filterer, sorter and styler read the features themselves.
 */
@Immutable
public class DefaultFeatureComputer implements FeatureComputer {

    @Override
    @CheckForNull
    public Object compute(Feature feature) {
        // Null leaves features without computed values, which none of the defaults read.
        return null;
    }
}
