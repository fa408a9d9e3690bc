package com.weather.pangea.layer;

import com.weather.pangea.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A {@link ValidTimesFilterer} implementation that removes any times that are less than a certain
 * time difference from the previously kept time, working outward in both directions from the
 * given time.
 *
 * @see #TimeDifferenceValidTimeFilterer(long, ValidTimesFilterer)
 */
@Immutable
public class TimeDifferenceValidTimeFilterer implements ValidTimesFilterer {
    private final long timeBetweenValidTimes;
    private final ValidTimesFilterer wrappedFilterer;

    /**
     * Constructs a new {@link ValidTimesFilterer} that ensures that all kept times are separated by
     * at least a certain number of milliseconds.
     * @param timeBetweenValidTimes the minimum allowed time between valid times.
     * @param wrappedFilterer the filterer that will be used for all other filtering, applied
     *        before the separation requirement.
     */
    public TimeDifferenceValidTimeFilterer(final long timeBetweenValidTimes, final ValidTimesFilterer wrappedFilterer) {
        this.timeBetweenValidTimes = timeBetweenValidTimes;
        this.wrappedFilterer = Preconditions.checkNotNull(wrappedFilterer, "wrappedFilterer cannot be null");
    }

    @Override
    public List<Long> filterValidTimes(final List<Long> validTimes, final long currentTime) {
        final List<Long> allConsumableTimes = wrappedFilterer.filterValidTimes(validTimes, currentTime);
        final List<Long> filteredTimes = new ArrayList<>(allConsumableTimes.size());
        // On a miss this becomes the insertion point, the index of the first time after the
        // current time.
        int searchResult = Collections.binarySearch(allConsumableTimes, currentTime);
        if (searchResult < 0) {
            searchResult = -searchResult - 1;
        }
        // Moving down, a time is kept only if it is at least the gap below the last kept time.
        // With a gap of 10, current time 100 and times [85, 88, 95], 95 is dropped, 88 is kept and 85 is
        // dropped.
        long smallestTimeAllowedToPreserveGoingDown = currentTime - timeBetweenValidTimes;
        for (int i = searchResult - 1; i >= 0; i--) {
            final Long nextTime = allConsumableTimes.get(i);
            if (nextTime <= smallestTimeAllowedToPreserveGoingDown) {
                // Inserting at index 0 keeps the output ascending while walking down the list.
                filteredTimes.add(0, nextTime);
                smallestTimeAllowedToPreserveGoingDown = nextTime - timeBetweenValidTimes;
            }
        }
        // searchResult equals the size when the current time is beyond every time or the list is empty.
        // Unboxing makes this a value comparison.
        final boolean currentTimeFound = searchResult < allConsumableTimes.size()
            && allConsumableTimes.get(searchResult) == currentTime;
        if (currentTimeFound) {
            filteredTimes.add(currentTime);
        }
        // The current time is the anchor even when it is not in the list, so the first upward time must
        // be a full gap above it.
        long smallestTimeAllowedToPreserveGoingUp = currentTime + timeBetweenValidTimes;
        // The current time itself was handled above; on a miss the entry at searchResult is the first
        // time after the current time.
        for (int i = currentTimeFound ? searchResult + 1 : searchResult; i < allConsumableTimes.size(); i++) {
            final Long nextTime = allConsumableTimes.get(i);
            if (nextTime >= smallestTimeAllowedToPreserveGoingUp) {
                filteredTimes.add(nextTime);
                smallestTimeAllowedToPreserveGoingUp = nextTime + timeBetweenValidTimes;
            }
        }
        return filteredTimes;
    }

    @Override
    public String toString() {
        return "TimeDifferenceValidTimeFilterer{" +
            "timeBetweenValidTimes=" + timeBetweenValidTimes +
            ", wrappedFilterer=" + wrappedFilterer +
            '}';
    }
}
