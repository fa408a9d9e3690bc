package com.weather.pangea.layer.overlay;

import com.weather.pangea.model.feature.Feature;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Keeps one feature of each id among features loaded for several times: the one whose time is the
 * latest at or before the current time, or else the earliest after it.
 */
final class FeatureTimeDedupper {

    private FeatureTimeDedupper() {
    }

    static Collection<Feature> dedup(Collection<Feature> features, long currentTime) {
        Map<String, Feature> kept = new LinkedHashMap<>();
        for (Feature feature : features) {
            Feature other = kept.get(feature.getId());
            // LinkedHashMap keeps the place of the first feature of each id, even when a later one
            // replaces it.
            if (other == null || isBetter(feature.getTime(), other.getTime(), currentTime)) {
                kept.put(feature.getId(), feature);
            }
        }
        return kept.values();
    }

    private static boolean isBetter(@Nullable Long time, @Nullable Long otherTime, long currentTime) {
        if (time == null || otherTime == null) {
            // A feature with a time beats one without; of two without a time the first seen stays.
            return otherTime == null && time != null;
        }
        boolean past = time <= currentTime;
        boolean otherPast = otherTime <= currentTime;
        // A time at or before the current time beats any later one.
        if (past != otherPast) {
            return past;
        }
        // Among past times the latest wins, among future ones the earliest: at 20, times 15, 18
        // and 25 keep 18.
        return past ? time > otherTime : time < otherTime;
    }
}
