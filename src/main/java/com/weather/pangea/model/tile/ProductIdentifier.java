/*
 * Combines a product key, a map of extra dimensions and an integer type into an immutable value
 * that equals and hashCode compare field by field, so it can serve as a map key. The constructor
 * copies the dimensions into an unmodifiable map, so later changes to the caller's map cannot
 * alter an identifier's equality or hash.
 */
package com.weather.pangea.model.tile;

import com.weather.pangea.internal.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * ProductIdentifier is used as key in the map of
 * product info where it is necessary to be able to compare key elements for equality.
 */
@Immutable
public class ProductIdentifier {
    private final ProductKey productKey;
    private final Map<String, String> extraDimensions;
    private final int type;

    public ProductIdentifier(ProductKey productKey, Map<String, String> extraDimensions, int type) {
        this.productKey = Preconditions.checkNotNull(productKey, "productKey cannot be null");
        this.extraDimensions = Collections.unmodifiableMap(new HashMap<>(Preconditions.checkNotNull(extraDimensions,
            "extraDimensions cannot be null")));
        this.type = type;
    }

    public ProductKey getProductKey() {
        return productKey;
    }

    public Map<String, String> getExtraDimensions() {
        return extraDimensions;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain ProductIdentifier, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ProductIdentifier that = (ProductIdentifier) o;

        if (type != that.type) {
            return false;
        }
        if (!productKey.equals(that.productKey)) {
            return false;
        }
        return extraDimensions.equals(that.extraDimensions);
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares, so equal identifiers get equal hashes;
        // e.g. key hash 7, dimensions hash 0 and type 2 give (31*7+0)*31+2 = 6729.
        int result = productKey.hashCode();
        result = 31 * result + extraDimensions.hashCode();
        result = 31 * result + type;
        return result;
    }

    @Override
    public String toString() {
        return "ProductIdentifier{" +
            "productKey=" + productKey +
            ", extraDimensions=" + extraDimensions +
            ", type=" + type +
            '}';
    }
}
