/*
 * Immutable span between two long times, with an accompanying iteration value. Construction
 * rejects a start later than the end. Ordering, equality and hashing all use start, end and
 * iteration, in that order.
 */
package com.weather.pangea.model.tile;

import com.weather.pangea.internal.Preconditions;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

@Immutable
public class TimeRange implements Comparable<TimeRange> {

    private final long start;
    private final long end;
    private final long iteration;

    public TimeRange(final long start, final long end, final long iteration) {
        this.start = start;
        this.end = end;
        this.iteration = iteration;
        // Fails when start is greater than end. A start equal to the end is allowed and gives a
        // range of duration 0.
        Preconditions.checkArgument(start <= end, "rangeStart (%s) cannot be greater than (%s)", start, end);
    }

    /**
     * @return The start.
     */
    public long getStart() {
        return start;
    }

    /**
     * @return The end.
     */
    public long getEnd() {
        return end;
    }

    /**
     * @return The duration of this time range.
     */
    public long getDuration() {
        // For example, TimeRange(1000, 4000, 500) gives 3000.
        return end - start;
    }

    /**
     * @return The iteration.
     */
    public long getIteration() {
        return iteration;
    }

    @Override
    public int compareTo(final TimeRange range) {
        // Orders by start, then end, then iteration. Explicit comparisons avoid the overflow that
        // subtracting longs could cause. Returns 0 exactly when equals returns true.
        if (start < range.start) {
            return -1;
        }
        if (start > range.start) {
            return 1;
        }
        if (end < range.end) {
            return -1;
        }
        if (end > range.end) {
            return 1;
        }
        if (iteration < range.iteration) {
            return -1;
        }
        if (iteration > range.iteration) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final TimeRange range = (TimeRange) o;

        if (start != range.start) {
            return false;
        }
        if (end != range.end) {
            return false;
        }
        return iteration == range.iteration;
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int as Long.hashCode does, then the three are combined with
        // 31.
        int result = (int) (start ^ (start >>> 32));
        result = 31 * result + (int) (end ^ (end >>> 32));
        result = 31 * result + (int) (iteration ^ (iteration >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // The iteration value is printed under the label increment.
        return "TimeRange{" +
                "start=" + start +
                ", end=" + end +
                ", increment=" + iteration +
                '}';
    }
}
