package com.weather.pangea.model.tile;

import com.weather.pangea.geom.LatLngBounds;

import java.util.List;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

/**
 * The {@code ProductMetaData} interface describes how the data is stored, retrieved, and organized.
 */
@Immutable
public interface ProductMetaData {

    /**
     * For some background datasets there is no time awareness and data never expires.
     */
    long INFINITE_VALIDITY = -1;

    /**
     * The URL pointing to the data without any parameters.
     */
    String getDataUrl();

    /**
     * The URL pointing to the data coverage map without any parameters.
     */
    @CheckForNull
    String getCoverageUrl();

    /**
     * The URL pointing to the data details
     */
    @CheckForNull
    String getDetailsUrl();

    /**
     * @return number of milliseconds during which the product will stay valid
     */
    long getRefreshTimeMs();

    /**
     * @return The valid data to keep, in milliseconds, before the given time
     */
    long getValidBackward();

    /**
     * @return The valid data to keep, in milliseconds, after the given time
     */
    long getValidForward();

    /**
     * The lowest level of detail that can be used to get a valid non transparent tile that have data.
     */
    int getMinimumLevelOfDetail();

    /**
     * The maximum level of detail.
     *
     * No requests will be generated for a level higher than the returned value.
     */
    int getMaximumLevelOfDetail();

    /**
     * Returns a sorted list of levels that will be used to render the tiles.
     */
    List<Integer> getPyramid();

    /**
     * Given in pixels and multiplied by the tile grid size in ProductUtils.
     */
    int getTileWidth();

    int getTileHeight();

    /**
     * The coverage bounds of the dataset.
     */
    LatLngBounds getCoverageBounds();

}
