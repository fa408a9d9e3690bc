package com.weather.pangea.layer.tile.internal;

import android.support.annotation.RestrictTo;

import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.ValidTimesFilterer;
import com.weather.pangea.model.tile.ProductIdentifier;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import net.jcip.annotations.Immutable;

/**
 * How a layer uses one of its products: the product, the filterer its valid times go through, how
 * long before and after its time a piece of its data stays valid (null when the product says), and
 * whether it is a forecast (future) product, whose times continue those of the observed (past)
 * product of the same {@link ProductTypeGroup}.
 */
@Immutable
@ParametersAreNonnullByDefault
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ProductSettings {
    private final ProductIdentifier product;
    private final ValidTimesFilterer validTimesFilterer;
    @Nullable private final Long validBackwards;
    @Nullable private final Long validForwards;
    /**
     * True marks a forecast product. Its times follow those of the observed product of the same
     * group.
     */
    private final boolean future;

    /**
     * Only the product and the filterer are checked. The validity spans may be null, and are kept
     * as given, with no check of sign or order.
     */
    public ProductSettings(ProductIdentifier product, ValidTimesFilterer validTimesFilterer,
                           @Nullable Long validBackwards, @Nullable Long validForwards, boolean future) {
        this.product = Preconditions.checkNotNull(product, "product cannot be null");
        this.validTimesFilterer = Preconditions.checkNotNull(validTimesFilterer, "validTimesFilterer cannot be null");
        this.validBackwards = validBackwards;
        this.validForwards = validForwards;
        this.future = future;
    }

    public ProductIdentifier getProduct() {
        return product;
    }

    public ValidTimesFilterer getValidTimesFilterer() {
        return validTimesFilterer;
    }

    @CheckForNull
    public Long getValidBackwards() {
        return validBackwards;
    }

    @CheckForNull
    public Long getValidForwards() {
        return validForwards;
    }

    public boolean isFuture() {
        return future;
    }

    @Override
    public String toString() {
        // The filterer is left out of the text.
        return "ProductSettings{product=" + product + ", validBackwards=" + validBackwards + ", validForwards="
            + validForwards + ", future=" + future + '}';
    }
}
