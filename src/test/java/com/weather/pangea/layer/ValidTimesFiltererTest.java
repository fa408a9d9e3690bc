/*
 * Checks valid-time filterers that each wrap an inner filterer, using a fixed list of five times
 * with ALL as the innermost filterer. Windows around the current time, a clock-based window and
 * gap thinning are traced through small inputs.
 */
package com.weather.pangea.layer;

import static org.junit.Assert.assertEquals;

import com.weather.pangea.animation.TimeProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ValidTimesFiltererTest {

    /**
     * Returns its input unchanged, so each assertion measures only the outer filterers wrapped
     * around it.
     */
    private static final ValidTimesFilterer ALL = new ValidTimesFilterer() {
        @Override
        public List<Long> filterValidTimes(List<Long> validTimes, long currentTime) {
            return validTimes;
        }
    };

    private static final List<Long> TIMES = Arrays.asList(100L, 200L, 300L, 400L, 500L);

    @Test
    public void pastAndFutureKeepTheTimesWithinTheirInterval() {
        // Together the two filterers keep times from current minus 150 to current plus 100. At 300
        // the window is 150..400, which keeps 200, 300 and 400. At 900 it is 750..1000, which
        // holds no time.
        ValidTimesFilterer window = new FutureIntervalValidTimeFilterer(100, new PastIntervalValidTimeFilterer(150, ALL));

        assertEquals(Arrays.asList(200L, 300L, 400L), window.filterValidTimes(TIMES, 300));
        assertEquals(Collections.<Long>emptyList(), window.filterValidTimes(TIMES, 900));
    }

    @Test
    public void systemTimeKeepsTimesFromTheLatestNotAfterTheClock() {
        // The currentTime argument of 0 plays no part here; the clock comes from the TimeProvider.
        // At 350 the latest time not after it is 300, and the count of 2 gives 300 and 400.
        assertEquals(Arrays.asList(300L, 400L), systemTime(350).filterValidTimes(TIMES, 0));
        // A clock equal to a time (400) starts the window at that time.
        assertEquals(Arrays.asList(400L, 500L), systemTime(400).filterValidTimes(TIMES, 0));
        // before the first time the window starts at the first one
        assertEquals(Arrays.asList(100L, 200L), systemTime(50).filterValidTimes(TIMES, 0));
        // Empty input gives empty output whatever the clock says.
        assertEquals(Collections.<Long>emptyList(), systemTime(50).filterValidTimes(Collections.<Long>emptyList(), 0));
    }

    @Test
    public void timeDifferenceThinsAroundTheOffset() {
        // Tracing from 100 upwards: 105 is under 10 away, 110 is kept, 115 is 5 past 110, and 125
        // is kept. Downwards: 95 is dropped, 88 is kept, and 85 is only 3 below 88.
        ValidTimesFilterer filterer = new TimeDifferenceValidTimeFilterer(10, ALL);

        assertEquals(Arrays.asList(88L, 100L, 110L, 125L),
            filterer.filterValidTimes(Arrays.asList(85L, 88L, 95L, 100L, 105L, 110L, 115L, 125L), 100));
        // the first time after a missed current time stays when it is a full gap away
        assertEquals(Arrays.asList(120L, 130L), filterer.filterValidTimes(Arrays.asList(100L, 120L, 130L), 105));
        // a current time after every time keeps thinning downwards
        assertEquals(Arrays.asList(98L), filterer.filterValidTimes(Arrays.asList(90L, 98L), 200));
        // An empty list stays empty.
        assertEquals(Collections.<Long>emptyList(), filterer.filterValidTimes(Collections.<Long>emptyList(), 100));
    }

    /**
     * Builds a filterer whose clock always reads now and which keeps two times, inside ALL.
     */
    private static ValidTimesFilterer systemTime(final long now) {
        return new SystemTimeValidTimesFilterer(new TimeProvider() {
            @Override
            public long getCurrentTimeMillis() {
                return now;
            }
        }, 2, ALL);
    }
}
