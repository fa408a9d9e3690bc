package com.weather.pangea.dal;

import com.weather.pangea.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The products to download together for one time: a primary product and the products that support
 * it. The position orders the units of a request (0 is the most wanted).
 */
@Immutable
public class TileDownloadUnit {
    private final RequestTime tileRequestTime;
    private final List<ProductDownloadUnit> productDownloadUnits;
    private final int position;

    public TileDownloadUnit(RequestTime tileRequestTime, List<ProductDownloadUnit> productDownloadUnits, int position) {
        this.tileRequestTime = Preconditions.checkNotNull(tileRequestTime, "tileRequestTime cannot be null");
        // Copied into an unmodifiable list in the caller's order, so later changes to the caller's
        // list do not reach this unit.
        this.productDownloadUnits = Collections.unmodifiableList(new ArrayList<>(
            Preconditions.checkNotNull(productDownloadUnits, "productDownloadUnits cannot be null")));
        // Not range-checked. TileRequest sorts units by it and multiplies it by 3 into each
        // download's weight.
        this.position = position;
    }

    public RequestTime getTileRequestTime() {
        return tileRequestTime;
    }

    public List<ProductDownloadUnit> getProductDownloadUnits() {
        return productDownloadUnits;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return "TileDownloadUnit{tileRequestTime=" + tileRequestTime + ", products=" + productDownloadUnits
            + ", position=" + position + '}';
    }
}
