/*
 * Describes one raster radar layer as an id plus a map of provider parameters, from which it reads
 * the past and future query layer identifiers. Each parameter lookup returns null or false when no
 * map has been set. Equality and hashing combine the parameter map and the id.
 */
package com.belronor.wxlib.map.settings.rasterlayer;

import com.belronor.mapsdk.util.ObjUtils;

import java.util.Map;

/**
 * Bean class for defining individual layer tiles to be rendered on the raster layer of radar.
 *
 * eg
 *
 *  &lt;layer id="wx_rad_ac_nrc_wx1t_a" displayName="Radar Layers Map" selected="true"&gt;
 * &lt;param name="dataSource" value="vendor"/&gt;
 * &lt;param name="dataPerspective" value="unproj"/&gt;
 * &lt;param name="dataType" value="radar_live"/&gt;
 * &lt;param name="extension" value="png"/&gt;
 * &lt;param name="QueryPastID" value="wx_rad_runcombo_a" /&gt;
 * &lt;param name="QueryFutuerID" value="wx_rad_wfrcombo_a" /&gt;
 * &lt;/layer&gt;
 */
public class LayerDefinition {

    /**
     * Lookups are exact string matches, so this constant must equal the parameter name used in the
     * layer configuration, such as the one in the class example above.
     */
    public static final String FUTURE_PARAMETER_KEY = "QueryFutuerID";
    public static final String PAST_PARAMETER_KEY = "QueryPastID";

    private String id;
    private Map<String, String> mDataProviderParameters;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDataProviderParameters(Map<String, String> dataProviderParameters) {
        mDataProviderParameters = dataProviderParameters;
    }

    /**
     * Tests key presence only: a key present with a null value still counts as supported, while
     * getFutureLayerIdentifier would return null for it.
     */
    public boolean isFutureLayerSupported() {
        return mDataProviderParameters != null &&
               mDataProviderParameters.containsKey(FUTURE_PARAMETER_KEY);
    }

    /**
     * A map without the past key also gives null here, the same result as having no map at all.
     */
    public String getPastLayerIdentifier() {
        return (mDataProviderParameters != null)
                ? mDataProviderParameters.get(PAST_PARAMETER_KEY)
                : null;
    }

    public String getFutureLayerIdentifier() {
        return (mDataProviderParameters != null)
                ? mDataProviderParameters.get(FUTURE_PARAMETER_KEY)
                : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
                " id=" + id + ", dataProviderParameters=" + mDataProviderParameters;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Parameters are folded in before the id; these are the same two fields that equals
        // compares.
        result = prime * result + ObjUtils.hashCode(mDataProviderParameters);
        result = prime * result + ObjUtils.hashCode(id);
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
        final LayerDefinition other = (LayerDefinition) obj;
        if (!ObjUtils.equals(mDataProviderParameters, other.mDataProviderParameters)) {
            return false;
        }
        return ObjUtils.equals(id, other.id);
    }
}
