/*
 * Holds a product, a time and an optional run time, each set once in the constructor;
 * createDownloadUnit joins the time and run time in one RequestTime, so a download names both.
 */
package com.weather.pangea.layer.tile.internal;

import android.support.annotation.RestrictTo;

import com.weather.pangea.dal.ProductDownloadUnit;
import com.weather.pangea.dal.RequestTime;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductIdentifier;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import net.jcip.annotations.Immutable;

/**
 * A valid time of a product, with the model run it belongs to.
 */
@Immutable
@ParametersAreNonnullByDefault
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ProductTime {
    private final ProductIdentifier product;
    private final long time;
    /**
     * May be null; it reaches the RequestTime exactly as given.
     */
    @Nullable private final Long runTime;

    public ProductTime(ProductIdentifier product, long time, @Nullable Long runTime) {
        // Only the product is checked; the time may be any long, and no range is enforced.
        this.product = Preconditions.checkNotNull(product, "product cannot be null");
        this.time = time;
        this.runTime = runTime;
    }

    public ProductIdentifier getProduct() {
        return product;
    }

    public long getTime() {
        return time;
    }

    @CheckForNull
    public Long getRunTime() {
        return runTime;
    }

    /**
     * @return the download of this product at this time
     */
    public ProductDownloadUnit createDownloadUnit() {
        // Builds a new unit on each call, so callers never share one.
        return new ProductDownloadUnit(product, new RequestTime(time, runTime));
    }

    @Override
    public String toString() {
        return "ProductTime{product=" + product + ", time=" + time + ", runTime=" + runTime + '}';
    }
}
