/*
 * Identifies a product by a required code and an optional id, as an immutable value whose
 * equality, hash and text form all treat a missing id as its own case.
 */
package com.weather.pangea.model.tile;

import com.weather.pangea.internal.Preconditions;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

@Immutable
public class ProductKey {
    private final String productCode;
    @Nullable private final String productId;

    public ProductKey(String productCode, @Nullable String productId) {
        this.productCode = Preconditions.checkNotNull(productCode, "productCode cannot be null");
        this.productId = productId;
    }

    public ProductKey(String productCode) {
        this(productCode, null);
    }

    public String getProductCode() {
        return productCode;
    }

    @CheckForNull
    public String getProductId() {
        return productId;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        ProductKey that = (ProductKey) obj;

        if (!productCode.equals(that.productCode)) {
            return false;
        }
        // Two null ids count as equal, and a null id never equals a set one.
        return productId != null ? productId.equals(that.productId) : that.productId == null;
    }

    @Override
    public int hashCode() {
        int result = productCode.hashCode();
        // A null id adds nothing, so a key without an id hashes the same as its code string.
        if (productId != null) {
            result = 31 * result + productId.hashCode();
        }
        return result;
    }

    @Override
    public String toString() {
        // The text is the code alone or code:id, e.g. code A with id 1 gives A:1.
        if (productId == null) {
            return productCode;
        }
        return productCode + ":" + productId;
    }
}
