/*
 * Makes every product-time lookup and request generation use the clock reading taken at call time
 * instead of the time the caller passes. Both overridden methods ignore their timeMillis argument
 * and forward the product type group to the wrapped generator, together with the TimeProvider's
 * current time.
 */
package com.weather.pangea.layer;

import android.support.annotation.RestrictTo;

import com.weather.pangea.animation.TimeProvider;
import com.weather.pangea.dal.ProductDownloadUnit;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.tile.internal.ProductTime;
import com.weather.pangea.layer.tile.internal.ProductTypeGroup;
import com.weather.pangea.model.tile.RequestGenerator;

import java.util.List;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

/**
 * A {@link RequestGenerator} implementation that delegates to another {@link RequestGenerator}
 * instance but always overrides the input time to be the current system time.
 */
@Immutable
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class SystemTimeOverrideRequestGenerator implements RequestGenerator {
    private final RequestGenerator delegate;
    private final TimeProvider timeProvider;

    /**
     * Rejects a null delegate and creates its own TimeProvider, so callers of this constructor
     * always get the real clock.
     */
    public SystemTimeOverrideRequestGenerator(final RequestGenerator delegate) {
        this.delegate = Preconditions.checkNotNull(delegate, "delegate cannot be null");
        this.timeProvider = new TimeProvider();
    }

    /**
     * Lets the clock be supplied directly; unlike the public constructor, nothing here is
     * null-checked.
     */
    SystemTimeOverrideRequestGenerator(final RequestGenerator delegate, final TimeProvider timeProvider) {
        this.delegate = delegate;
        this.timeProvider = timeProvider;
    }

    @Override @CheckForNull
    public ProductTime getProductTimeFor(long timeMillis, ProductTypeGroup group) {
        // The delegate's result is returned as is, so it may be null, as the annotation allows.
        return delegate.getProductTimeFor(timeProvider.getCurrentTimeMillis(), group);
    }

    @Override
    public List<ProductDownloadUnit> generateRequests(final long timeMillis,
                                                      final ProductTypeGroup productTypeGroup) {
        // Two calls made at different moments may read different clock values.
        return delegate.generateRequests(timeProvider.getCurrentTimeMillis(), productTypeGroup);
    }
}
