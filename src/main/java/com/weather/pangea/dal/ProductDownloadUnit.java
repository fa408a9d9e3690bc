/*
 * Pairs one product with one request time as an immutable value whose equality and hash both use
 * the two fields, so equal units can stand in for each other as map keys or set members.
 */
package com.weather.pangea.dal;

import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductIdentifier;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * One product at one time: what a single tile download of that product fetches.
 */
@Immutable
public class ProductDownloadUnit {
    private final ProductIdentifier product;
    private final RequestTime requestTime;

    /**
     * Both fields are checked non-null here because equals and hashCode call their methods without
     * null checks.
     */
    public ProductDownloadUnit(ProductIdentifier product, RequestTime requestTime) {
        this.product = Preconditions.checkNotNull(product, "product cannot be null");
        this.requestTime = Preconditions.checkNotNull(requestTime, "requestTime cannot be null");
    }

    public ProductIdentifier getProduct() {
        return product;
    }

    public RequestTime getRequestTime() {
        return requestTime;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        // Matching exact classes rather than using instanceof keeps a subclass instance from ever
        // equaling a plain unit, so equals stays symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ProductDownloadUnit that = (ProductDownloadUnit) o;
        return product.equals(that.product) && requestTime.equals(that.requestTime);
    }

    @Override
    public int hashCode() {
        // Built from both fields, so units that are equal by equals always get the same hash.
        return 31 * product.hashCode() + requestTime.hashCode();
    }

    @Override
    public String toString() {
        return "ProductDownloadUnit{product=" + product + ", requestTime=" + requestTime + '}';
    }
}
