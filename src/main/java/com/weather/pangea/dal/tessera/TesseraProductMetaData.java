/*
 * Immutable Tessera metadata for one product, built by the parser from a capability layer entry or
 * supplied by the caller. The constructor rejects a null URL, extension or cache modifier list and
 * a minimum level of detail above the maximum, copies the modifier list, and precomputes the
 * pyramid of every level from minimum to maximum inclusive. Tile size, refresh rate and world
 * coverage are the same for every Tessera product, and no coverage or details URL is given.
 */
package com.weather.pangea.dal.tessera;

import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * Tessera specific metadata
 */
@Immutable
class TesseraProductMetaData implements ProductMetaData {
    /**
     * The length and width of a Tessera tile
     */
    private static final int TILE_SIZE = 256;

    /**
     * The time between refreshes for the product info response
     */
    private static final long REFRESH_RATE = TimeUnit.MINUTES.toMillis(1);

    private final String dataUrl;

    private final long validForward;

    private final long validBackward;

    private final int minimumLevelOfDetail;

    private final int maximumLevelOfDetail;

    private final List<String> cacheModifiers;

    private final String extension;

    private final List<Integer> pyramid;

    TesseraProductMetaData(final String dataUrl,
                           final long validForward,
                           final long validBackward,
                           int minimumLevelOfDetail,
                           final int maximumLevelOfDetail,
                           final List<String> cacheModifiers,
                           final String extension) {
        // Checked first, so a null list fails with this message before any field is assigned.
        Preconditions.checkNotNull(cacheModifiers, "cacheModifiers cannot be null");
        this.dataUrl = Preconditions.checkNotNull(dataUrl, "dataUrl cannot be null");
        this.validForward = validForward;
        this.validBackward = validBackward;
        // Stored before the loop below advances the parameter, so the field keeps the original
        // minimum.
        this.minimumLevelOfDetail = minimumLevelOfDetail;
        this.maximumLevelOfDetail = maximumLevelOfDetail;
        // Copied into a new list, so later changes to the caller's list never reach this object.
        this.cacheModifiers = Collections.unmodifiableList(new ArrayList<>(cacheModifiers));
        this.extension = Preconditions.checkNotNull(extension, "extension cannot be null");


        // Equal levels are allowed and give a single-entry pyramid; a maximum below the minimum is
        // rejected here.
        Preconditions.checkArgument(minimumLevelOfDetail <= maximumLevelOfDetail,
            "maximumLevelOfDetail cannot be less than minimumLevelOfDetail");
        final List<Integer> pyramidList = new ArrayList<>(maximumLevelOfDetail - minimumLevelOfDetail);
        // Walks from minimum to maximum inclusive, so minimum 3 and maximum 5 give the pyramid [3,
        // 4, 5].
        while (minimumLevelOfDetail <= maximumLevelOfDetail) {
            pyramidList.add(minimumLevelOfDetail);
            ++minimumLevelOfDetail;
        }
        pyramid = Collections.unmodifiableList(pyramidList);
    }

    @Override
    public String getDataUrl() {
        return dataUrl;
    }

    /**
     * Tessera metadata has no coverage URL, so callers must handle null here.
     */
    @CheckForNull
    @Override
    public String getCoverageUrl() {
        return null;
    }

    @CheckForNull
    @Override
    public String getDetailsUrl() {
        return null;
    }

    @Override
    public long getValidBackward() {
        return validBackward;
    }

    @Override
    public long getValidForward() {
        return validForward;
    }

    /**
     * Fixed at one minute (60000 ms) for every product, whatever its layer.
     */
    @Override
    public long getRefreshTimeMs() {
        return REFRESH_RATE;
    }

    @Override
    public int getMinimumLevelOfDetail() {
        return minimumLevelOfDetail;
    }

    @Override
    public int getMaximumLevelOfDetail() {
        return maximumLevelOfDetail;
    }

    @Override
    public List<Integer> getPyramid() {
        // Unmodifiable, so callers cannot alter the levels built in the constructor.
        return pyramid;
    }

    @Override
    public int getTileWidth() {
        return TILE_SIZE;
    }

    @Override
    public int getTileHeight() {
        return TILE_SIZE;
    }

    /**
     * Every Tessera product reports world-wide bounds regardless of its layer.
     */
    @Override
    public LatLngBounds getCoverageBounds() {
        return LatLngBounds.WORLD;
    }

    /**
     * Read by the templated URL builder to choose the value for its {s} token, as getExtension
     * below fills {e}.
     */
    List<String> getCacheModifiers() {
        return cacheModifiers;
    }

    String getExtension() {
        return extension;
    }

    /**
     * Compares every field except the pyramid, which follows from the two levels of detail.
     */
    @Override
    public boolean equals(@Nullable final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final TesseraProductMetaData that = (TesseraProductMetaData) o;

        if (validForward != that.validForward) {
            return false;
        }
        if (validBackward != that.validBackward) {
            return false;
        }
        if (minimumLevelOfDetail != that.minimumLevelOfDetail) {
            return false;
        }
        if (maximumLevelOfDetail != that.maximumLevelOfDetail) {
            return false;
        }
        if (!dataUrl.equals(that.dataUrl)) {
            return false;
        }
        if (!cacheModifiers.equals(that.cacheModifiers)) {
            return false;
        }
        return extension.equals(that.extension);
    }

    @Override
    public int hashCode() {
        int result = dataUrl.hashCode();
        // Folds the 64-bit value into an int by XORing its high and low halves, as Long.hashCode
        // does.
        result = 31 * result + (int) (validForward ^ (validForward >>> 32));
        result = 31 * result + (int) (validBackward ^ (validBackward >>> 32));
        result = 31 * result + minimumLevelOfDetail;
        result = 31 * result + maximumLevelOfDetail;
        result = 31 * result + cacheModifiers.hashCode();
        result = 31 * result + extension.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "TesseraProductMetaData{" +
            "dataUrl='" + dataUrl + '\'' +
            ", validForward=" + validForward +
            ", validBackward=" + validBackward +
            ", minimumLevelOfDetail=" + minimumLevelOfDetail +
            ", maximumLevelOfDetail=" + maximumLevelOfDetail +
            ", cacheModifiers=" + cacheModifiers +
            ", extension='" + extension + '\'' +
            '}';
    }
}
