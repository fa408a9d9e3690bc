/*
 * Holds the time of one download as a value object. Two instances are equal only when the time,
 * the run time and the range all match, with null matching only null. The hash folds the same
 * three fields, so instances can key maps and sets, and TileDownloadParameters relies on this
 * equality.
 */
package com.weather.pangea.dal;

import com.weather.pangea.model.tile.TimeRange;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * The time a download asks for: a valid time, the model run it comes from (null when the product
 * has no runs) and, for products valid over ranges, the range.
 */
@Immutable
public class RequestTime {
    private final long time;
    @Nullable private final Long runTime;
    @Nullable private final TimeRange timeRange;

    /**
     * The range is left null here, for products that are not valid over ranges.
     */
    public RequestTime(long time, @Nullable Long runTime) {
        this(time, runTime, null);
    }

    public RequestTime(long time, @Nullable Long runTime, @Nullable TimeRange timeRange) {
        this.time = time;
        this.runTime = runTime;
        this.timeRange = timeRange;
    }

    public long getTime() {
        return time;
    }

    @CheckForNull
    public Long getRunTime() {
        return runTime;
    }

    @CheckForNull
    public TimeRange getTimeRange() {
        return timeRange;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RequestTime that = (RequestTime) o;
        // A missing run time only equals another missing run time, so time 5 with no run differs
        // from time 5 with run 0.
        return time == that.time
            && (runTime == null ? that.runTime == null : runTime.equals(that.runTime))
            && (timeRange == null ? that.timeRange == null : timeRange.equals(that.timeRange));
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit time into an int by XOR-ing its high half onto its low half, as
        // Long.hashCode does. For example, 2^32 + 1 gives 2^32 ^ 1 = 2^32, which is 0 once cast.
        int result = (int) (time ^ (time >>> 32));
        result = 31 * result + (runTime != null ? runTime.hashCode() : 0);
        return 31 * result + (timeRange != null ? timeRange.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "RequestTime{time=" + time + ", runTime=" + runTime + ", timeRange=" + timeRange + '}';
    }
}
