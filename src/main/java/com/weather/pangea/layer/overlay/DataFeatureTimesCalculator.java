package com.weather.pangea.layer.overlay;

import com.weather.pangea.dal.ProductDownloadUnit;
import com.weather.pangea.dal.RequestTime;
import com.weather.pangea.dal.TileDownloadUnit;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.tile.internal.ProductTypeGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Works out, from a data feature layer's product group, the time the layer shows for a time and what
 * it downloads for it.
 */
@Immutable
class DataFeatureTimesCalculator {
    private final ProductTypeGroup productTypeGroup;

    DataFeatureTimesCalculator(ProductTypeGroup productTypeGroup) {
        this.productTypeGroup = Preconditions.checkNotNull(productTypeGroup, "productTypeGroup cannot be null");
    }

    /**
     * @return the time of the product data shown for the (animation or clock) time, or that time when
     *     the product has no times yet
     */
    long getCurrentTimeFromAnimatingTime(long animatingTime) {
        Long displayTime = productTypeGroup.getTileDisplayTime(animatingTime);
        // Null means the group has no product times yet; the time given is used so the layer still
        // has a time.
        return displayTime == null ? animatingTime : displayTime;
    }

    Collection<RequestTime> generateRequestTimesFromTime(long time) {
        List<RequestTime> requestTimes = new ArrayList<>();
        // One request time per product download unit, in order; equal times are kept, not merged.
        for (ProductDownloadUnit unit : productTypeGroup.createDownloadRequest(time)) {
            requestTimes.add(unit.getRequestTime());
        }
        return requestTimes;
    }

    /**
     * @param position the units' place in the request (0 first)
     * @return a download unit for each product download for the time, in a list the caller may change
     */
    List<TileDownloadUnit> getDownloadUnitsForTime(long time, int position) {
        // A new list on each call, so callers may change it.
        List<TileDownloadUnit> units = new ArrayList<>();
        for (ProductDownloadUnit unit : productTypeGroup.createDownloadRequest(time)) {
            // Each product unit gets a download unit of its own, all with the same position.
            units.add(new TileDownloadUnit(unit.getRequestTime(), Collections.singletonList(unit), position));
        }
        return units;
    }
}
