package com.weather.pangea.model.tile;

import android.support.annotation.RestrictTo;

import com.weather.pangea.dal.ProductDownloadUnit;
import com.weather.pangea.layer.tile.internal.ProductTime;
import com.weather.pangea.layer.tile.internal.ProductTypeGroup;

import java.util.List;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

/**
 * A {@code RequestGenerator} is used to generate tile requests for the DAL (data access layer) to fetch tiles.
 */
@Immutable
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface RequestGenerator {

    /**
     * Returns the ProductTime that best represents the data at the time specified by {@code timeMs}
     * and {@code productTypeGroup}.
     * Could return null if nothing is valid
     */
    @CheckForNull
    ProductTime getProductTimeFor(long timeMs, ProductTypeGroup productTypeGroup);

    /**
     * Generates the list of Download Units that best represents the data at {@code timeMs}
     * for {@code productTypeGroup}.
     */
    List<ProductDownloadUnit> generateRequests(long timeMs, ProductTypeGroup productTypeGroup);

}
