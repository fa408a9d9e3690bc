package com.belronor.wxlib.map.settings.geodata;

import com.belronor.mapsdk.util.ObjUtils;

import java.util.Map;

/**
 * Bean Class for configuring individual overlay to be shown
 * in RADAR category, typically configured in Overlays.xml
 *
 */

public class OverlayDefinition {
    /**
     * Parameter key whose value, when present, replaces the id as the geo feature id.
     */
    public static final String DATA_TYPE = "dataType";
    private String mId;
    /**
     * May stay null; every reader checks for null before use.
     */
    private Map<String, String> mDataProviderParameters;

    /**
     * Get identifier of the overlay.
     *
     * @return Id as String
     */
    public String getId() {
        return mId;
    }

    /**
     * Set mId.
     *
     * @param id the value to set.
     */
    public void setId(final String id) {
        mId = id;
    }

    /**
     * Get mDataProviderParameters.
     *
     * @return mDataProviderParameters as Map<String, String>
     */
    public Map<String, String> getDataProviderParameters() {
        return mDataProviderParameters;
    }

    /**
     * Set mDataProviderParameters.
     *
     * @param dataProviderParameters the value to set.
     */
    public void setDataProviderParameters(final Map<String, String> dataProviderParameters) {
        mDataProviderParameters = dataProviderParameters;
    }

    /**
     * Gets the Geo Feature Id from the configured overlay, this is used by the startup Overlay Tile
     * Providers which do not have a separate identifier.
     *
     * If configured using a <param name="dataType" value="radar_live" /> tag inside of the overlay tag
     * this method will return "radar_live"
     * eg: <overlay id="geo_global_usa" displayName="US Animated">
     * <param name="dataType" value="radar_live" />
     * </overlay>
     *
     * If it is not configured in this way then the geoFeatureId is same as the id and so this would
     * return "geo_global_usa"
     * eg: <overlay id="geo_global_canada" displayName="Canada Animated">
     * </overlay>
     *
     * @return String as GeoFeatureId
     */
    public String getGeoFeatureId() {
        // containsKey is checked instead of a null get, so a dataType entry mapped to null still
        // wins and null is returned rather than the id.
        if (null != mDataProviderParameters && mDataProviderParameters.containsKey(DATA_TYPE)) {
            return mDataProviderParameters.get(DATA_TYPE);
        } else {
            return mId;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The parameter map takes part in identity, so two overlays with the same id but different
        // parameters are not equal.
        result = prime * result
                + ObjUtils.hashCode(mDataProviderParameters);
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // type check and cast
        final OverlayDefinition other = (OverlayDefinition) obj;
        if (!ObjUtils.equals(mDataProviderParameters, other.mDataProviderParameters)) {
            return false;
        }
        return ObjUtils.equals(mId, other.mId);
    }
}
