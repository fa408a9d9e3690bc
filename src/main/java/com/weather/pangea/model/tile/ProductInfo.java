package com.weather.pangea.model.tile;

import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

/**
 * The {@code ProductInfo} interface is a simple holder for a {@link ProductMetaData} instance.
 * The purpose of the interface is to isolate the retrieval of the product meta data from this
 * immutable class which contains the meta data.
 */
@Immutable
public interface ProductInfo {

    /**
     * Returns the {@link ProductMetaData} instance for the type of data the layer requests.
     */
    ProductMetaData getMetaData();

    /**
     * Returns a list of valid time stamps, sorted chronologically, for the given dimensions.
     * The return value shall be an empty list if there is no valid data for the given dimensions.
     *
     * @param dimensions the extra dimensions for which the valid times are requested
     */
    List<Long> getValidTimes(Map<String, String> dimensions);

    /**
     * Returns the most recent run time for the given dimensions.
     * The return value shall be {@code null} if no run time is available for the given dimensions.
     *
     * @param dimensions the extra dimensions for which the latest run time is requested
     */
    @CheckForNull
    Long getLatestRunTime(Map<String, String> dimensions);

    /**
     * Returns a list of valid time ranges, sorted chronologically, for the given dimensions.
     * The return value shall be an empty list if there is no valid data for the given dimensions.
     *
     * @param dimensions the extra dimensions for which the valid time ranges are requested
     */
    List<TimeRange> getValidRanges(Map<String, String> dimensions);
}
