package com.belronor.wxlib.map.settings.features;

import com.belronor.wxlib.map.settings.MapConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * The features of the map configuration ({@code <feature name productId status/>}), by product id.
 */
public final class Features {

    private final Map<String, Feature> mFeatures = new HashMap<>();

    public Features(final MapConfiguration configuration) {
        for (final MapConfiguration.Element element : configuration.getElements("feature")) {
            final String status = element.getAttribute("status");
            final String productId = element.getAttribute("productId");
            // A product id given twice keeps the later feature; a missing one goes under the null
            // key.
            mFeatures.put(productId, new BaseFeature(element.getAttribute("name"), productId,
                    status == null ? null : FeatureStatus.valueOf(status)));
        }
    }

    /**
     * @return whether the product may be shown: true unless a feature for it is not enabled
     */
    public boolean isProductEnabled(final String productId) {
        final Feature feature = mFeatures.get(productId);
        // A product with no feature counts as enabled.
        return feature == null || feature.isEnabled();
    }
}
