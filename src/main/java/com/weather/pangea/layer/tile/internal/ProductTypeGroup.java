package com.weather.pangea.layer.tile.internal;

import android.support.annotation.RestrictTo;

import com.weather.pangea.animation.TimeProvider;
import com.weather.pangea.dal.ProductDownloadUnit;
import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductKey;
import com.weather.pangea.model.tile.RequestGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import net.jcip.annotations.ThreadSafe;

/**
 * The products of one type that a layer shows together: a product, and for a type shown with both
 * observed and forecast data, a second one (the forecast continues after the last observed time).
 * It keeps their product info and gives the times they can be shown at and what to download for a
 * time, as its {@link RequestGenerator} picks.
 */
@ThreadSafe
@ParametersAreNonnullByDefault
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ProductTypeGroup {
    /**
     * Long.compare avoids the overflow that subtracting times could give. Collections.sort is
     * stable, so equal times keep the order getAllTimes added them in.
     */
    private static final Comparator<ProductTime> BY_TIME = new Comparator<ProductTime>() {
        @Override
        public int compare(ProductTime first, ProductTime second) {
            return Long.compare(first.getTime(), second.getTime());
        }
    };

    private final ProductSettings settings;
    @Nullable private final ProductSettings otherSettings;
    private final RequestGenerator requestGenerator;
    private final TimeProvider timeProvider = new TimeProvider();
    /**
     * Volatile, so info set by updateProductInfo on one thread is seen by readers on another.
     */
    @Nullable private volatile ProductInfo info;
    @Nullable private volatile ProductInfo otherInfo;

    /**
     * @param settings the group's product
     * @param otherSettings another product of the same type (the forecast of an observed product, or
     *                      the other way round), or null
     * @param requestGenerator picks the product time to show for a time
     */
    public ProductTypeGroup(ProductSettings settings, @Nullable ProductSettings otherSettings,
                            RequestGenerator requestGenerator) {
        this.settings = Preconditions.checkNotNull(settings, "settings cannot be null");
        this.otherSettings = otherSettings;
        this.requestGenerator = Preconditions.checkNotNull(requestGenerator, "requestGenerator cannot be null");
    }

    /**
     * Takes the info of the group's product with the key; info of other products is ignored.
     */
    public void updateProductInfo(ProductKey productKey, ProductInfo productInfo) {
        Preconditions.checkNotNull(productInfo, "productInfo cannot be null");
        // A key matching neither product is ignored, so one update can go to every group.
        if (settings.getProduct().getProductKey().equals(productKey)) {
            info = productInfo;
        } else if (otherSettings != null && otherSettings.getProduct().getProductKey().equals(productKey)) {
            otherInfo = productInfo;
        }
    }

    /**
     * @return the level of detail the group's product is shown at, or -1 before its info is known or
     * when it is not to be shown
     */
    public int getTargetLevelOfDetail(TileDownloadCalculator calculator, ScreenBounds screenBounds) {
        // Read each field once into a local, so the null check and the use see the same info. The
        // other product's info stands in until this product's info arrives.
        final ProductInfo productInfo = info != null ? info : otherInfo;
        return productInfo == null ? -1 : calculator.getTargetLevelOfDetail(productInfo, screenBounds);
    }

    /**
     * @return what to download to show the time
     */
    public List<ProductDownloadUnit> createDownloadRequest(long time) {
        // The generator gets the group itself to read its times from.
        return requestGenerator.generateRequests(time, this);
    }

    /**
     * @return the product time shown for the time, or null when there is none
     */
    @CheckForNull
    public Long getTileDisplayTime(long time) {
        final ProductTime productTime = requestGenerator.getProductTimeFor(time, this);
        return productTime == null ? null : productTime.getTime();
    }

    /**
     * @return the times the group's products can be shown at, each filtered by its product's
     * filterer against the clock, sorted; a future product's times start after the last time of a
     * past one
     */
    public List<ProductTime> getAllTimes() {
        // One clock reading serves every filterer, so all products are filtered against the same
        // now.
        final long now = timeProvider.getCurrentTimeMillis();
        final List<ProductTime> times = new ArrayList<>();
        // The past products go first, because the future ones need the last past time. A product's
        // call of the other kind adds nothing and gives Long.MIN_VALUE, which Math.max ignores.
        long lastPastTime = addTimes(times, settings, info, false, Long.MIN_VALUE, now);
        if (otherSettings != null) {
            lastPastTime = Math.max(lastPastTime, addTimes(times, otherSettings, otherInfo, false, Long.MIN_VALUE, now));
            // E.g. observed times 10, 20, 30 and forecast 25, 35, 45 give lastPastTime 30, so only
            // 35 and 45 of the forecast are kept.
            addTimes(times, otherSettings, otherInfo, true, lastPastTime, now);
        }
        // With no past product, lastPastTime stays Long.MIN_VALUE and every future time is kept.
        addTimes(times, settings, info, true, lastPastTime, now);
        // Times were added product by product, so they are only in time order after this sort.
        Collections.sort(times, BY_TIME);
        return times;
    }

    /**
     * Adds the times of the product when it is of the given kind (past or future).
     *
     * @return the last time added, or Long.MIN_VALUE
     */
    private static long addTimes(List<ProductTime> times, ProductSettings productSettings,
                                 @Nullable ProductInfo productInfo, boolean future, long lastPastTime, long now) {
        long last = Long.MIN_VALUE;
        // A missing info, or a product of the other kind, adds nothing.
        if (productInfo == null || productSettings.isFuture() != future) {
            return last;
        }
        final ProductIdentifier product = productSettings.getProduct();
        final Long runTime = productInfo.getLatestRunTime(product.getExtraDimensions());
        final List<Long> validTimes = productSettings.getValidTimesFilterer()
            .filterValidTimes(productInfo.getValidTimes(product.getExtraDimensions()), now);
        for (Long time : validTimes) {
            // Past times are all kept; future times only when later than the last past time.
            if (!future || time > lastPastTime) {
                times.add(new ProductTime(product, time, runTime));
                // Tracks the largest time and does not rely on the filterer's order.
                last = Math.max(last, time);
            }
        }
        return last;
    }

    @Override
    public String toString() {
        return "ProductTypeGroup{settings=" + settings + ", otherSettings=" + otherSettings + '}';
    }
}
