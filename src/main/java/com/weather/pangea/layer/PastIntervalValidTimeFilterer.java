package com.weather.pangea.layer;

import com.weather.pangea.internal.Preconditions;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A {@link ValidTimesFilterer} that filters out all times past the last interval of time specified.
 */
@Immutable
public class PastIntervalValidTimeFilterer implements ValidTimesFilterer {

    private final long maximumAge;
    private final ValidTimesFilterer wrappedFilterer;

    /**
     * Constructs a new {@link PastIntervalValidTimeFilterer} with the specified maximumAge.
     * 
     * @param maximumAge
     *            the maximum amount of time - from the current time - to include valid times for
     * @param filterer
     *            the filterer to which valid times are passed before the past filter is applied
     */
    public PastIntervalValidTimeFilterer(final long maximumAge, final ValidTimesFilterer filterer) {
        super();
        this.maximumAge = maximumAge;
        wrappedFilterer = Preconditions.checkNotNull(filterer, "wrappedFilterer cannot be null");
    }

    @Override
    public List<Long> filterValidTimes(final List<Long> validTimes, final long currentTime) {
        // e.g. 1000 now with max age 300 keeps times at or after 700.
        long minTime = currentTime - maximumAge;

        final List<Long> preFiltered = wrappedFilterer.filterValidTimes(validTimes, currentTime);

        // Requires preFiltered sorted ascending. With duplicates of minTime the found index may
        // not be the first, so some equal values can be dropped.
        int minTimeIndex = Collections.binarySearch(preFiltered, minTime);
        if (minTimeIndex < 0) {
            minTimeIndex = -minTimeIndex - 1;
        }
        // Returns a view of the pre-filtered list, not a copy.
        return preFiltered.subList(minTimeIndex, preFiltered.size());
    }

    @Override
    public String toString() {
        return "PastIntervalValidTimeFilterer{" + "maximumAge=" + maximumAge + ", wrappedFilterer=" + wrappedFilterer
                + '}';
    }

}
