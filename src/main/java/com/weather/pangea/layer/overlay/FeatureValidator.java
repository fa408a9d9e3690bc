package com.weather.pangea.layer.overlay;

import com.weather.pangea.model.feature.Feature;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * Tells whether a feature is shown at a time: a feature without a time always is; one with a time is
 * from the given span before the time (no limit when that span is null) until the given span after it
 * (until the time itself when that span is null).
 */
@Immutable
class FeatureValidator {
    @Nullable private final Long validBackwards;
    @Nullable private final Long validForwards;

    FeatureValidator(@Nullable Long validBackwards, @Nullable Long validForwards) {
        this.validBackwards = validBackwards;
        this.validForwards = validForwards;
    }

    boolean isValid(Feature feature, long time) {
        Long featureTime = feature.getTime();
        if (featureTime == null) {
            return true;
        }
        // Both ends are inclusive. With validBackwards 3600000, validForwards null and time T, a
        // feature is shown from T - 3600000 up to T, and any later feature is hidden.
        return (validBackwards == null || featureTime >= time - validBackwards)
            && featureTime <= time + (validForwards == null ? 0 : validForwards);
    }
}
