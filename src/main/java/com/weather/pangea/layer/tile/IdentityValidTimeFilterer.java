package com.weather.pangea.layer.tile;

import com.weather.pangea.layer.ValidTimesFilterer;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Identity implementation of ValidTimesFilterer that returns the valid times it is given unchanged.
 */
@Immutable
public class IdentityValidTimeFilterer implements ValidTimesFilterer {
    /**
     * A single shared instance works because the class keeps no state.
     */
    private static final IdentityValidTimeFilterer INSTANCE = new IdentityValidTimeFilterer();

    private IdentityValidTimeFilterer() {}

    public static IdentityValidTimeFilterer getInstance() {
        return INSTANCE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Long> filterValidTimes(List<Long> validTimes, long currentTime) {
        // Returns the same list instance, so callers get their own list back unchanged and
        // uncopied.
        return validTimes;
    }
}
