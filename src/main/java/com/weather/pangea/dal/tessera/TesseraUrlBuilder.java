package com.weather.pangea.dal.tessera;

import com.weather.pangea.dal.TemplatedUrlBuilder;
import com.weather.pangea.dal.UrlBuilder;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;

import net.jcip.annotations.ThreadSafe;

import okhttp3.HttpUrl;

/**
 * Builds URLs for Tessera supported maps
 */
@ThreadSafe
public class TesseraUrlBuilder implements UrlBuilder {
    private final static String CAPABILITY_PATH = "capability.json";

    private static final String LAYERS_QUERY_PARAM = "layers";

    private static final String META_QUERY_PARAM = "meta";

    private static final String META_ON_VALUE = "1";

    private final HttpUrl capabilityUrl;

    /**
     * Constructs a new url builder using the default URL root
     *
     * @param memberKey
     *     The member key
     * @param mapKey
     *     The map key
     * @see #TesseraUrlBuilder(String, String, String) TesseraUrlBuilder
     */
    public TesseraUrlBuilder(final String memberKey, final String mapKey) {
        // Both key arguments still go through the null checks in the full constructor.
        this("https://maps.example/201205/en-US", memberKey, mapKey);
    }

    /**
     * This builder generates
     * <p>
     * {urlRoot}/{memberKey}/{mapKey}/capability.json
     * <p>
     * which is used to construct a Template URL for tile requests.
     *
     * @param urlRootString
     *     The URL root
     * @param memberKey
     *     The member key
     * @param mapKey
     *     The type of map
     */
    public TesseraUrlBuilder(final String urlRootString, final String memberKey, final String mapKey) {
        Preconditions.checkNotNull(urlRootString, "urlRoot cannot be null");
        Preconditions.checkNotNull(mapKey, "mapKey cannot be null");
        Preconditions.checkNotNull(memberKey, "memberKey cannot be null");

        final HttpUrl urlRoot = HttpUrl.parse(urlRootString);
        // HttpUrl.parse returns null for a malformed root or a non-http(s) scheme, so this check
        // rejects those before the builder is used.
        Preconditions.checkArgument(urlRoot != null, "'%s' is not a valid URL", urlRootString);
        final HttpUrl.Builder builder = urlRoot.newBuilder()
            .addPathSegment(memberKey)
            .addPathSegment(mapKey)
            .addPathSegment(CAPABILITY_PATH)
            .setQueryParameter(META_QUERY_PARAM, META_ON_VALUE);

        this.capabilityUrl = builder.build();
    }

    @Override
    public TemplatedUrlBuilder buildTemplatedDataUrl(final ProductInfo productInfo) {
        // The cast requires productInfo to be a TesseraProductInfo, which is the type the parser
        // creates.
        return new TesseraTemplatedUrlBuilder((TesseraProductInfo) productInfo, productInfo.getMetaData().getDataUrl());
    }

    @Override
    public TemplatedUrlBuilder buildTemplatedCoverageUrl(final ProductInfo productInfo) {
        return null;
    }

    @Override
    public TemplatedUrlBuilder buildTemplatedDetailsUrl(final ProductInfo productInfo) {
        return null;
    }

    @Override
    public String buildProductInfoUrl(final Iterable<? extends ProductIdentifier> ids, final boolean ignoreTime) {
        // ignoreTime has no effect on the URL built here.
        final HttpUrl.Builder builder = capabilityUrl.newBuilder();

        final StringBuilder sb = new StringBuilder();
        for (final ProductIdentifier id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }

            sb.append(id.getProductKey());
        }

        // An empty id list leaves out the layers parameter entirely instead of sending an empty
        // value.
        if (sb.length() > 0) {
            builder.setQueryParameter(LAYERS_QUERY_PARAM, sb.toString());
        }

        return builder.build().toString();
    }
}
