package com.belronor.wxlib.map.settings.overlaydataprovider;

import java.util.HashMap;
import java.util.Map;

/**
 *  Tessera requires additional radar overlay parameters:
 *   - domain hosting Tessera-based service
 *   - release number of Tessera-based service
 *   - language-country code in IETF language-region ISO 639 and ISO 3166 format
 *   - Tessera Member ID
 *   - map identifier hosted within Tessera Member ID
 *  Tessera service base URL is specified using URLTemplate parameter of OverlayDataProvider.
 */
public class TeSerra {
    /**
     * All fields are final and set only by the package-private constructor, so instances are built
     * inside this package.
     */
    private final String mDomain;
    private final String mRelease;
    private final String mCulture;
    private final String mMemberId;
    private final String mMapId;

    TeSerra(final String domain, final String release,
            final String culture,
            final String memberId, final String mapId) {
        mDomain = domain;
        mRelease = release;
        mCulture = culture;
        mMemberId = memberId;
        mMapId = mapId;
    }

    /**
     * Get mDomain.
     *
     * @return mDomain as String
     */
    public String getDomain() {
        return mDomain;
    }

    /**
     * Get mRelease.
     *
     * @return mRelease as String
     */
    public String getRelease() {
        return mRelease;
    }

    /**
     * Get mCulture.
     *
     * @return mCulture as String
     */
    public String getCulture() {
        return mCulture;
    }

    /**
     * Get mMemberId.
     *
     * @return mMemberId as String
     */
    public String getMemberId() {
        return mMemberId;
    }

    /**
     * Get mMapId.
     *
     * @return mMapId as String
     */
    public String getMapId() {
        return mMapId;
    }

    /**
     * Get the TesSerra definition as a Map &lt;String, String&gt; that can later be edited
     * using the AdditionalRequestParameters
     * @return Map&lt;String, String&gt;
     */
    public Map<String, String> asMap() {
        // Only the member and map ids are exported; domain, release and culture are left out. A
        // fresh map is built per call, so callers may edit it without affecting this object.
        final HashMap<String, String> map = new HashMap<String, String>();
        // These key names are what request parameters later look up, so renaming them changes the
        // requests.
        map.put("TesseraMemberId", mMemberId);
        map.put("TesseraMapId", mMapId);
        return map;
    }
}
