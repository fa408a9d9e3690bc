/*
 * Picks, from all of a product type group's times, the product time closest to the requested time,
 * with the choice delegated to ProductTimeUtils.
 */
package com.weather.pangea.layer.tile;

import android.support.annotation.RestrictTo;

import com.weather.pangea.layer.tile.internal.ProductTime;
import com.weather.pangea.layer.tile.internal.ProductTimeUtils;
import com.weather.pangea.layer.tile.internal.ProductTypeGroup;
import com.weather.pangea.model.tile.AbstractRequestGenerator;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

/**
 * Request generator that will choose the valid time nearest to the requested time.
 */
@Immutable
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class NearestTimeRequestGenerator extends AbstractRequestGenerator {

    /**
     * {@inheritDoc}
     */
    @Override
    @CheckForNull
    public ProductTime getProductTimeFor(long timeWithoutOffset, ProductTypeGroup productTypeGroup) {
        // The result may be null, as the CheckForNull annotation marks, so callers must handle
        // having no chosen time.
        return ProductTimeUtils.getClosestValidElement(productTypeGroup.getAllTimes(), timeWithoutOffset);
    }
}
