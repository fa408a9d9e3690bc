package com.weather.pangea.layer.overlay;

import com.weather.pangea.layer.tile.internal.ProductTime;
import com.weather.pangea.layer.tile.internal.ProductTypeGroup;
import com.weather.pangea.model.tile.AbstractRequestGenerator;

import java.util.List;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

/**
 * Picks the product time whose features are shown at a time: the latest one at or before it (the
 * data published by then), or the first one when all come after it.
 */
@Immutable
class FeatureRequestGenerator extends AbstractRequestGenerator {

    @Override
    @CheckForNull
    public ProductTime getProductTimeFor(long timeMs, ProductTypeGroup productTypeGroup) {
        List<ProductTime> times = productTypeGroup.getAllTimes();
        // Starts at the first time, so it is used when every time comes after timeMs; no times
        // gives null.
        ProductTime picked = times.isEmpty() ? null : times.get(0);
        // The last time in list order at or before timeMs wins, e.g. 10, 20, 30 at 25 gives 20.
        for (ProductTime productTime : times) {
            if (productTime.getTime() <= timeMs) {
                picked = productTime;
            }
        }
        return picked;
    }
}
