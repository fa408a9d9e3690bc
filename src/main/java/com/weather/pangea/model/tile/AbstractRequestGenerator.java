/*
 * Supplies a default generateRequests for RequestGenerator implementations, so subclasses only
 * need getProductTimeFor; the shared method turns that one product time into a list of download
 * units.
 */
package com.weather.pangea.model.tile;

import android.support.annotation.RestrictTo;

import com.weather.pangea.dal.ProductDownloadUnit;
import com.weather.pangea.layer.tile.internal.ProductTime;
import com.weather.pangea.layer.tile.internal.ProductTypeGroup;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Provides a default implementation for RequestGenerator#generateRequests
 */
@Immutable
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class AbstractRequestGenerator implements RequestGenerator {

    @Override
    public List<ProductDownloadUnit> generateRequests(long timeMs, ProductTypeGroup productTypeGroup) {
        ProductTime productTime = getProductTimeFor(timeMs, productTypeGroup);
        // A null product time means nothing is valid at that time, so an empty list is returned.
        if (productTime == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(productTime.createDownloadUnit());
    }
}
