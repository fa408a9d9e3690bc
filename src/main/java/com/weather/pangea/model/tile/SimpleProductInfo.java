/*
 * Immutable value holding a product's metadata, an optional latest run time, its valid times and
 * its valid time ranges, all taken from a ProductInfoBuilder when constructed. The query methods
 * ignore their params argument and return the stored values unchanged. equals, hashCode and
 * toString each cover all four fields.
 */
package com.weather.pangea.model.tile;

import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

@Immutable
class SimpleProductInfo implements ProductInfo {
    private final ProductMetaData metaData;
    @Nullable private final Long runTime;
    private final List<Long> validTimes;
    private final List<TimeRange> validTimeRanges;

    /**
     * Reads each value once from the builder. This constructor makes no copy of the lists it
     * receives and holds them as the builder returned them.
     */
    SimpleProductInfo(final ProductInfoBuilder builder) {
        this.metaData = builder.getMetaData();
        this.runTime = builder.getRunTime();
        this.validTimes = builder.getValidTimes();
        this.validTimeRanges = builder.getValidTimeRanges();
    }

    /**
     * @return The latest run time or null if not applicable.
     */
    @CheckForNull
    @Override
    public Long getLatestRunTime(final Map<String,String> params) {
        // The params map is not consulted, so any request gets the same run time, which may be
        // null.
        return runTime;
    }

    /**
     * @return List of valid times.
     */
    @Override
    public List<Long> getValidTimes(final Map<String,String> params) {
        return validTimes;
    }

    /**
     * @return The meta data for this product.
     */
    @Override
    public ProductMetaData getMetaData() {
        return metaData;
    }

    @Override
    public List<TimeRange> getValidRanges(final Map<String, String> params) {
        // As with the other time queries, params is ignored and the stored ranges are returned for
        // any request.
        return validTimeRanges;
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final SimpleProductInfo info = (SimpleProductInfo) o;

        if (!metaData.equals(info.metaData)) {
            return false;
        }
        // A null run time equals only another null run time. Otherwise Long.equals compares the
        // two values.
        if (runTime != null ? !runTime.equals(info.runTime) : info.runTime != null) {
            return false;
        }
        if (!validTimes.equals(info.validTimes)) {
            return false;
        }
        return validTimeRanges.equals(info.validTimeRanges);
    }

    @Override
    public int hashCode() {
        int result = metaData.hashCode();
        // A null run time adds 0, so two objects that equals treats as equal also hash alike.
        result = 31 * result + (runTime != null ? runTime.hashCode() : 0);
        result = 31 * result + validTimes.hashCode();
        result = 31 * result + validTimeRanges.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "SimpleProductInfo{" +
                "metaData=" + metaData +
                ", runTime=" + runTime +
                ", validTimes=" + validTimes +
                ", validTimeRanges=" + validTimeRanges +
                '}';
    }
}
