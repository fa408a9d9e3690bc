package com.weather.pangea.dal.tessera;

import com.weather.pangea.dal.RequestTime;
import com.weather.pangea.dal.TemplatedUrlBuilder;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.internal.LogUtil;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductInfo;

import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * A templated URL builder for the Tessera specific url template
 */
@NotThreadSafe
class TesseraTemplatedUrlBuilder implements TemplatedUrlBuilder {
    private static final String TAG = "TesseraTempUrlBuild";

    private final TesseraProductInfo tesseraProductInfo;
    private final String urlTemplate;
    private final TesseraProductMetaData metaData;

    private Tile tile;
    private long validTime;
    private long runTime;
    private boolean validTimeSet;
    private boolean runTimeSet;

    /**
     * Create a new templated URL builder for the given ProductInfo object and url template
     * @param productInfo The ProductInfo object which must be compatible with this builder
     * @param urlTemplate A string representation of the template to use. Must have all params for Tessera in it
     */
    TesseraTemplatedUrlBuilder(final TesseraProductInfo productInfo,
                               final String urlTemplate) {
        this.tesseraProductInfo = Preconditions.checkNotNull(productInfo, "productInfo cannot be null");
        this.urlTemplate = Preconditions.checkNotNull(urlTemplate, "urlTemplate cannot be null");
        this.metaData = productInfo.getMetaData();
    }

    private TemplatedUrlBuilder setValidTime(final long validTime) {
        this.validTime = validTime;
        validTimeSet = true;
        return this;
    }

    private TemplatedUrlBuilder setRunTime(final long runTime) {
        this.runTime = runTime;
        runTimeSet = true;
        return this;
    }

    @Override
    public TemplatedUrlBuilder setTile(final Tile tile) {
        this.tile = tile;
        return this;
    }

    /**
     * Not supported by Tessera templated url builder
     * @param productInfo Ignored
     * @return The current builder object
     */
    @Override
    public TemplatedUrlBuilder addTemplatedDataUrl(final ProductInfo productInfo) {
        LogUtil.w(TAG, "addTemplatedDataUrl() is not supported for Tessera");
        return this;
    }

    /**
     * {@inheritDoc}
     *
     * The valid time is taken from the request time and the run time, when present, from its run time;
     * a request time without a run time clears the one set before.
     * @param requestTime The time for which you'd like data
     * @return
     *     The current builder object
     */
    @Override
    public TemplatedUrlBuilder setRequestTime(final RequestTime requestTime) {
        setValidTime(requestTime.getTime());
        if(requestTime.getRunTime() != null) {
            setRunTime(requestTime.getRunTime());
        } else {
            runTimeSet = false;
        }
        return this;
    }

    /**
     * Not supported by the Tessera templated url builder
     * @param id Ignored
     * @return The current builder object
     */
    @Override
    public TemplatedUrlBuilder setId(final String id) {
        LogUtil.w(TAG, "setId() is not supported for Tessera");
        return this;
    }

    /**
     * {@inheritDoc}
     *
     * Has to set at least setTile and setRequestTime before calling this
     * @return The final URL to use for a data fetch
     */
    @Override
    public String build() {
        // Run time is optional, but tile and valid time must both be set before building.
        Preconditions.checkState(tile != null, "Cannot build a URL with tile not being set");
        Preconditions.checkState(validTimeSet, "Cannot build a URL with validTime not being set");


        String cacheModifier = getCacheModifier();

        // Run time goes in as null when it was never set, so products without model runs are
        // looked up by valid time alone.
        String cypher = tesseraProductInfo.getCypher(runTimeSet? runTime:null, validTime);
        if(cypher == null) {
            // The URL is still built with a placeholder cypher when none is found, so the caller
            // gets a request that the server will reject rather than an exception.
            cypher = "unknown";
            LogUtil.w(TAG, "Requested time is not longer valid and request will fail.");
        }

        return urlTemplate.replace("{s}", cacheModifier)
            .replace("{l}", "en-US")
            .replace("{c}", cypher)
            .replace("{m}", runTimeSet? TesseraDateFormatter.format(runTime):"0")
            .replace("{v}", TesseraDateFormatter.format(validTime))
            .replace("{i}", "1")

            //TMS tiles use a different coordinate system than Tessera tiles.
            .replace("{z}", String.valueOf(tile.getZoom()))
            .replace("{x}", String.valueOf(tile.getX()))
            .replace("{y}", String.valueOf(Tile.tilesPerDimension(tile.getZoom()) - tile.getY() - 1))
            .replace("{e}", metaData.getExtension());
    }

    private String getCacheModifier() {
        //Hash randomization
        List<String> cacheModifiers = metaData.getCacheModifiers();
        // The same tile and time always pick the same modifier, which keeps each URL stable for
        // caching while spreading different tiles across modifiers. The remainder is taken before
        // Math.abs, so even Integer.MIN_VALUE gives an index in range.
        return cacheModifiers.isEmpty() ? "0"
                                        : cacheModifiers.get(Math.abs((tile.hashCode() * 31 + (int) (validTime ^ validTime >>> 32)) %
                                            cacheModifiers.size()));
    }

    /**
     * Not supported by Tessera
     * @param name Ignored
     * @param value Ignored
     * @return The current builder object
     */
    @Override
    public TemplatedUrlBuilder setParameter(String name, String value) {
        return this;
    }
}
