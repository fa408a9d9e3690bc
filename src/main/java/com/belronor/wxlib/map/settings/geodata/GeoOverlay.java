package com.belronor.wxlib.map.settings.geodata;

import android.content.Context;

import com.belronor.mapsdk.map.GeoDataType;
import com.belronor.wxlib.map.settings.MapConfiguration;

import java.util.HashMap;

/**
 * A geo overlay of the map configuration ({@code <overlay id displayName onByDefault>}): its
 * category with the definition and localized names. Its kind and its product are its geo feature
 * id (the {@code dataType} parameter, else the id). Equal overlays have equal categories.
 */
public class GeoOverlay {

    private final GeoOverlayCategory mCategory;

    GeoOverlay(final MapConfiguration.Element element) {
        final OverlayDefinition definition = new OverlayDefinition();
        definition.setId(element.getAttribute("id"));
        // The definition gets its own copy of the parameters, not the element's read-only view,
        // and the copy does not keep their order.
        definition.setDataProviderParameters(new HashMap<>(element.getParams()));
        mCategory = new GeoOverlayCategory(definition);
        mCategory.getLocalizedNames().putAll(element.getLocalizedNames());
        // Only "true", in any case, turns the overlay on; a missing attribute gives false.
        mCategory.setOnByDefault(Boolean.parseBoolean(element.getAttribute("onByDefault")));
    }

    public GeoDataType getType() {
        // The type follows from the geo feature id, as the class comment says.
        return GeoDataType.fromDataType(mCategory.getGeoFeatureId());
    }

    public String getOverlayIdentifier() {
        return mCategory.getOverlayIdentifier();
    }

    /**
     * @return the product of the overlay's data
     */
    public String getGeoFeatureId() {
        return mCategory.getGeoFeatureId();
    }

    public String getName(final Context context) {
        return mCategory.getName(context);
    }

    boolean isOnByDefault() {
        return mCategory.isOnByDefault();
    }

    @Override
    public int hashCode() {
        // Hash and equals both go by the category, so they stay consistent.
        return mCategory.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // Overlays with equal categories are equal, even if they are distinct objects.
        return this == obj || obj != null && getClass() == obj.getClass()
                && mCategory.equals(((GeoOverlay) obj).mCategory);
    }

    @Override
    public String toString() {
        return mCategory.toString();
    }
}
