/*
 * Holds an immutable feature record of name, product id and status, and reports it as enabled only
 * when the status is ENABLED. Equality and hashing look at the product id alone, so two features
 * with different names or statuses but the same product id compare equal and hash alike.
 */
package com.belronor.wxlib.map.settings.features;

import com.belronor.mapsdk.util.ObjUtils;

class BaseFeature implements Feature {

    private final String mFeatureName;

    private final FeatureStatus mFeatureStatus;

    private final String mProductId;

    BaseFeature(String featureName, String productId, FeatureStatus featureStatus) {
        mFeatureName = featureName;
        mProductId = productId;
        mFeatureStatus = featureStatus;
    }

    @Override
    public String getFeatureName() {
        return mFeatureName;
    }

    @Override
    public boolean isEnabled() {
        return (mFeatureStatus == FeatureStatus.ENABLED);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the product id feeds the hash, which keeps it consistent with equals; a null id
        // gives a result of 31.
        result = prime * result + ((mProductId == null) ? 0 : mProductId.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class check means a subclass instance never equals a BaseFeature, even with
        // the same product id.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // type check and cast
        final BaseFeature other = (BaseFeature) obj;
        return ObjUtils.equals(mProductId, other.mProductId);
    }
}
