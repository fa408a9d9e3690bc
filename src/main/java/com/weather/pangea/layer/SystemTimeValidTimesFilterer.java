package com.weather.pangea.layer;

import com.weather.pangea.animation.TimeProvider;
import com.weather.pangea.internal.Preconditions;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A {@link ValidTimesFilterer} implementation that delegates to an underlying filterer but
 * specifically returns only the times around the "current" system time. The "current" system
 * time for the purposes here is the latest product time which starts at or before the current
 * system time.
 *
 * @see #SystemTimeValidTimesFilterer(int, ValidTimesFilterer)
 */
@Immutable
public class SystemTimeValidTimesFilterer implements ValidTimesFilterer {
    private final int timesToKeep;
    private final ValidTimesFilterer wrappedFilterer;
    private final TimeProvider timeProvider;

    /**
     * Constructs an {@link SystemTimeValidTimesFilterer} with the given number of
     * times to preserve around the "current" system time and underlying filterer to insure all
     * delegate rules and behavior are honored (i.e. avoid considering invalid times for keeping
     * which the wrapped filterer would not keep anyway).
     * @param timesToKeep the number of times to keep around the current system time
     * @param wrappedFilterer the filterer applied to the valid times before this one
     */
    public SystemTimeValidTimesFilterer(final int timesToKeep, final ValidTimesFilterer wrappedFilterer) {
        this.timesToKeep = timesToKeep;
        this.wrappedFilterer = Preconditions.checkNotNull(wrappedFilterer, "wrappedFilterer cannot be null");
        this.timeProvider = new TimeProvider();
        // The check runs after the fields are assigned, so a value below one still throws before
        // the object can be used.
        Preconditions.checkArgument(timesToKeep >= 1, "timesToKeep must be at least one");
    }

    /**
     * This constructor skips both checks; a timesToKeep of zero yields an empty list.
     */
    SystemTimeValidTimesFilterer(final TimeProvider timeProvider, final int timesToKeep,
                                 final ValidTimesFilterer wrappedFilterer) {
        this.timeProvider = timeProvider;
        this.timesToKeep = timesToKeep;
        this.wrappedFilterer = wrappedFilterer;
    }

    @Override
    public List<Long> filterValidTimes(final List<Long> validTimes, final long currentTime) {
        final List<Long> allConsumableTimes = wrappedFilterer.filterValidTimes(validTimes, currentTime);
        final long currentTimeMillis = timeProvider.getCurrentTimeMillis();
        // binarySearch assumes the wrapped filterer returns times in ascending order.
        final int result = Collections.binarySearch(allConsumableTimes, currentTimeMillis);
        final int searchIndex;
        if (result >= 0) {
            searchIndex = result;
        } else {
            searchIndex = Math.max(0, -result - 2);
        }
        // The window starts at the current time and runs forward, cut short at the end of the
        // list. The sublist is a view of the wrapped filterer's list, not a copy.
        return allConsumableTimes.subList(searchIndex, Math.min(timesToKeep + searchIndex, allConsumableTimes.size()));
    }
}
