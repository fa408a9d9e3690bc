package com.weather.pangea.model.tile;

import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class ProductMetaDataBuilder {

    private static final int DEFAULT_MAXIMUM_LOD = 25;
    private static final int DEFAULT_TILE_SIZE = 256;

    private String dataUrl;
    @Nullable private String coverageUrl;
    @Nullable private String detailsUrl;
    /**
     * -1 matches INFINITE_VALIDITY. Products default to never expiring forward and never
     * refreshing, while backward validity defaults to 0.
     */
    private long refreshTimeMs = ProductMetaData.INFINITE_VALIDITY;
    private long validBackward;
    private long validForward = ProductMetaData.INFINITE_VALIDITY;
    private int minimumLevelOfDetail;
    private int maximumLevelOfDetail = DEFAULT_MAXIMUM_LOD;
    private int tileWidth = DEFAULT_TILE_SIZE;
    private int tileHeight = DEFAULT_TILE_SIZE;
    private LatLngBounds coverageBounds = LatLngBounds.WORLD;
    private List<Integer> pyramid = Collections.emptyList();

    @CheckForNull
    public String getDataUrl() {
        return dataUrl;
    }

    /**
     * @param dataUrl the URL pointing to the data without any parameters
     * @return this builder instance
     */
    public ProductMetaDataBuilder setDataUrl(String dataUrl) {
        this.dataUrl = Preconditions.checkNotNull(dataUrl, "dataUrl cannot be null");
        return this;
    }

    @CheckForNull
    public String getCoverageUrl() {
        return coverageUrl;
    }

    /**
     * @param coverageUrl the URL pointing to the data coverage map without any parameters
     * @return this builder instance
     */
    public ProductMetaDataBuilder setCoverageUrl(@Nullable String coverageUrl) {
        this.coverageUrl = coverageUrl;
        return this;
    }

    @CheckForNull
    public String getDetailsUrl() {
        return detailsUrl;
    }

    /**
     * @param detailsUrl the URL pointing to the data details
     * @return this builder instance
     */
    public ProductMetaDataBuilder setDetailsUrl(@Nullable String detailsUrl) {
        this.detailsUrl = detailsUrl;
        return this;
    }

    public long getRefreshTimeMs() {
        return refreshTimeMs;
    }

    /**
     * @param refreshTimeMs the number of milliseconds during which the product will stay valid
     * @return this builder instance
     */
    public ProductMetaDataBuilder setRefreshTimeMs(long refreshTimeMs) {
        this.refreshTimeMs = refreshTimeMs;
        return this;
    }

    public long getValidBackward() {
        return validBackward;
    }

    /**
     * @param validBackward the valid data to keep, in milliseconds, before the given time.
     * Use {@link ProductMetaData#INFINITE_VALIDITY} if there is no backward expiration.
     * @return this builder instance
     */
    public ProductMetaDataBuilder setValidBackward(long validBackward) {
        this.validBackward = validBackward;
        return this;
    }

    public long getValidForward() {
        return validForward;
    }

    /**
     * @param validForward the valid data to keep, in milliseconds, after the given time.
     * Use {@link ProductMetaData#INFINITE_VALIDITY} if there is no forward expiration.
     * @return this builder instance
     */
    public ProductMetaDataBuilder setValidForward(long validForward) {
        this.validForward = validForward;
        return this;
    }

    public int getMinimumLevelOfDetail() {
        return minimumLevelOfDetail;
    }

    /**
     * @param minimumLevelOfDetail the minimum level of detail, should be 0 or greater
     * @return this builder instance
     */
    public ProductMetaDataBuilder setMinimumLevelOfDetail(int minimumLevelOfDetail) {
        // Not checked when set; a negative value only fails later if the maximum is lower.
        this.minimumLevelOfDetail = minimumLevelOfDetail;
        return this;
    }

    public int getMaximumLevelOfDetail() {
        return maximumLevelOfDetail;
    }

    /**
     * @param maximumLevelOfDetail the maximum level of detail, must not be lower than the minimumLevelOfDetail
     * @return this builder instance
     */
    public ProductMetaDataBuilder setMaximumLevelOfDetail(int maximumLevelOfDetail) {
        this.maximumLevelOfDetail = maximumLevelOfDetail;
        return this;
    }

    public List<Integer> getPyramid() {
        return pyramid;
    }

    /**
     * A pyramid is used to specify the levels that will be used to render the tiles.
     *
     * <p>
     * The pyramid values must be equal or within the range of minimumLevelOfDetail
     * and maximumLevelOfDetail.
     *
     * @param pyramid the levels that will be used to render the tiles, they are copied and sorted
     * @return this builder instance
     */
    public ProductMetaDataBuilder setPyramid(List<Integer> pyramid) {
        List<Integer> list = new ArrayList<>(pyramid);
        Collections.sort(list);
        // Sorting lets build check only the first and last entries to check the whole range.
        this.pyramid = Collections.unmodifiableList(list);
        return this;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    /**
     * Tile width in pixels.
     *
     * @param tileWidth the tile width
     * @return this builder instance
     */
    public ProductMetaDataBuilder setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
        return this;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    /**
     * Tile height in pixels.
     *
     * @param tileHeight the tile height
     * @return this builder instance
     */
    public ProductMetaDataBuilder setTileHeight(int tileHeight) {
        this.tileHeight = tileHeight;
        return this;
    }

    public LatLngBounds getCoverageBounds() {
        return coverageBounds;
    }

    /**
     * A coverage bounds is used to determine what tiles are in
     * the area the layer CAN cover.
     *
     * @param coverageBounds Bounds within the layer can cover.
     * @return this builder instance
     */
    public ProductMetaDataBuilder setCoverageBounds(LatLngBounds coverageBounds) {
        this.coverageBounds = Preconditions.checkNotNull(coverageBounds, "coverageBounds cannot be null");
        return this;
    }

    /**
     * The maximum level of detail must not be lower than the minimum level of detail.
     * If the pyramid is empty, it is filled with every level from minimumLevelOfDetail to maximumLevelOfDetail.
     * If the pyramid contains values, they must be equal or within the range of
     * minimumLevelOfDetail and maximumLevelOfDetail.
     *
     * @return an immutable ProductMetaData instance using this builder's values
     */
    public SimpleProductMetaData build() {
        Preconditions.checkState(dataUrl != null, "cannot build product metadata without a dataUrl");
        Preconditions.checkState(maximumLevelOfDetail >= minimumLevelOfDetail,
            "maximumLevelOfDetail is less than minimumLevelOfDetail");
        final List<Integer> givenPyramid = pyramid;
        if (pyramid.isEmpty()) {
            // The capacity is one short of the count of levels added; the list simply grows, so
            // this has no other effect.
            List<Integer> pyramidList = new ArrayList<>(maximumLevelOfDetail - minimumLevelOfDetail);
            // Both ends are included. For example, min 3 and max 5 give [3, 4, 5]; with the
            // defaults 0 and 25 this gives 26 levels.
            for (int level = minimumLevelOfDetail; level <= maximumLevelOfDetail; level++) {
                pyramidList.add(level);
            }
            // Stored in the builder for this build only; it is emptied again below, so a later
            // build fills the pyramid from its own levels.
            pyramid = Collections.unmodifiableList(pyramidList);
        } else {
            // Checking the first and last entries is enough because setPyramid keeps the list
            // sorted.
            Preconditions.checkState(pyramid.get(0) >= minimumLevelOfDetail,
                "pyramid contains values less than the minimumLevelOfDetails");
            Preconditions.checkState(pyramid.get(pyramid.size() - 1) <= maximumLevelOfDetail,
                "pyramid contains values greater than the maximumLevelOfDetail");
        }
        final SimpleProductMetaData metaData = new SimpleProductMetaData(this);
        pyramid = givenPyramid;
        return metaData;
    }
}
