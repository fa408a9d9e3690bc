package com.weather.pangea.model.tile;

import com.weather.pangea.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Product info builder
 */
@NotThreadSafe
public class ProductInfoBuilder {

    @Nullable private ProductMetaData metaData;
    @Nullable private Long runTime;
    /**
     * The empty defaults mean products with no times build without calling the setters.
     */
    private List<Long> validTimes = Collections.emptyList();
    private List<TimeRange> validTimeRanges = Collections.emptyList();

    @CheckForNull
    public ProductMetaData getMetaData() {
        return metaData;
    }

    /**
     * Sets the required product meta data.
     *
     * @param metaData the meta data for the product
     * @return this builder instance
     */
    public ProductInfoBuilder setMetaData(ProductMetaData metaData) {
        this.metaData = Preconditions.checkNotNull(metaData, "metaData cannot be null");
        return this;
    }

    @CheckForNull
    public Long getRunTime() {
        return runTime;
    }

    /**
     * Sets the most recent run time for the given dimensions.
     * Set it to null if no run time is available for the given dimensions.
     *
     * @param runTime the latest run time
     * @return this builder instance
     */
    public ProductInfoBuilder setRunTime(@Nullable Long runTime) {
        this.runTime = runTime;
        return this;
    }

    public List<Long> getValidTimes() {
        return validTimes;
    }


    /**
     * Sets the list of valid time stamps for the given dimensions.
     * It defaults to an empty list if there is no valid data for the given dimensions.
     *
     * @param validTimes the list of valid time stamps, which is copied and sorted
     * @return this builder instance
     */
    public ProductInfoBuilder setValidTimes(List<Long> validTimes) {
        // Sorted here so ProductInfo can promise chronological order without sorting again.
        this.validTimes = copyAndSort(validTimes);
        return this;
    }


    public List<TimeRange> getValidTimeRanges() {
        return validTimeRanges;
    }

    /**
     * Sets the list of the valid time ranges for the given dimensions.
     * If there is no valid time range for the given dimensions, set it to an empty list.
     *
     * @param validTimeRanges the list of valid time ranges, which is copied and sorted
     * @return this builder instance
     */
    public ProductInfoBuilder setValidTimeRanges(List<TimeRange> validTimeRanges) {
        this.validTimeRanges = copyAndSort(validTimeRanges);
        return this;
    }

    /**
     * Returns an immutable {@link ProductInfo} instance that can be used to create product info.
     *
     * @throws IllegalStateException if the {@link ProductMetaData} was not set
     */
    public ProductInfo build() {
        // Metadata is the only required field; times and run time may stay empty or null.
        Preconditions.checkState(metaData != null, "cannot build productInfo without a metaData");
        return new SimpleProductInfo(this);
    }

    /**
     * The copy is modifiable, so the list exposed by the getters can be changed by its holder.
     */
    private <Type extends Comparable<Type>> List<Type> copyAndSort(List<Type> list) {
        List<Type> result = new ArrayList<>(list);
        Collections.sort(result);
        return result;
    }
}
