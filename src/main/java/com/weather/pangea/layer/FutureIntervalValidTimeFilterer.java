package com.weather.pangea.layer;

import com.weather.pangea.internal.Preconditions;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A {@link ValidTimesFilterer} that filters out all times greater than the current time plus the maximum prediction
 * interval.
 */
@Immutable
public class FutureIntervalValidTimeFilterer implements ValidTimesFilterer {

    private final long maximumPredictionInterval;
    private final ValidTimesFilterer wrappedFilterer;

    /**
     * Constructs a new {@link FutureIntervalValidTimeFilterer} with the given maximum prediction interval and a
     * {@link ValidTimesFilterer} to which filtered times are passed before the future filter is applied.
     *
     * @param maximumPredictionInterval
     *            the maximum amount of time in the future - from the current time - to include valid times for
     * @param filterer
     *            the filterer to which valid times are passed before the future filter is applied
     */
    public FutureIntervalValidTimeFilterer(final long maximumPredictionInterval, final ValidTimesFilterer filterer) {
        super();
        this.maximumPredictionInterval = maximumPredictionInterval;
        wrappedFilterer = Preconditions.checkNotNull(filterer, "wrappedFilterer cannot be null");
    }

    @Override
    public List<Long> filterValidTimes(final List<Long> validTimes, final long currentTime) {
        // Can overflow for very large intervals; e.g. 1000 now plus 600 interval gives 1600.
        final long maxValidTime = currentTime + maximumPredictionInterval;

        // The wrapped filter runs first; its result must be sorted ascending for the binary
        // search.
        final List<Long> preFiltered = wrappedFilterer.filterValidTimes(validTimes, currentTime);

        // e.g. [1000, 1500, 2000] with max 1600 gives insertion point 2, keeping [1000, 1500].
        int maxTimeIndex = Collections.binarySearch(preFiltered, maxValidTime);
        if (maxTimeIndex < 0) {
            // No exact match, so convert to the insertion point, which is the exclusive end of the range
            maxTimeIndex = -maxTimeIndex - 1;
        } else {
            // Found an exact match, so add 1 to make this an inclusive range
            maxTimeIndex++;
        }

        // Returns a view of the pre-filtered list
        return preFiltered.subList(0, maxTimeIndex);
    }

    @Override
    public String toString() {
        return "FutureIntervalValidTimeFilterer{" + "maximumPredictionInterval=" + maximumPredictionInterval
                + ", wrappedFilterer=" + wrappedFilterer + '}';
    }

}
