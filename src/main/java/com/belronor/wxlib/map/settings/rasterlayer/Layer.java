package com.belronor.wxlib.map.settings.rasterlayer;

import android.content.Context;

import com.belronor.localization.LocaleUtils;
import com.belronor.wxlib.map.settings.MapConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * A raster layer of the map configuration ({@code <layer id displayName selected>}): its
 * definition with the products it shows, its kind of data ({@code dataType}) and its localized
 * names. Equal layers have equal definitions.
 */
public class Layer {

    private static final String DATA_TYPE = "dataType";

    private final LayerDefinition mLayerDefinition = new LayerDefinition();
    private final Map<String, String> mLocalizedNames;
    private final String mDataType;
    private final boolean mSelected;
    /**
     * The layer is handed over before the constructor body has run, so its names, data type and
     * selection are still unset at that point.
     */
    private final LayerID mLayerID = new LayerID(this);

    Layer(final MapConfiguration.Element element) {
        mLayerDefinition.setId(element.getAttribute("id"));
        // The params are copied so the definition does not share the element's map.
        mLayerDefinition.setDataProviderParameters(new HashMap<>(element.getParams()));
        mLocalizedNames = element.getLocalizedNames();
        mDataType = element.getParams().get(DATA_TYPE);
        // parseBoolean gives false for a missing attribute and for anything but "true" in any
        // case.
        mSelected = Boolean.parseBoolean(element.getAttribute("selected"));
    }

    public String getLayerIdentifier() {
        return mLayerDefinition.getId();
    }

    /**
     * @return the name for the user's locale, the identifier when none is configured
     */
    public String getName(final Context context) {
        return LocaleUtils.getName(context, mLocalizedNames, getLayerIdentifier());
    }

    public LayerDefinition getLayerDefinition() {
        return mLayerDefinition;
    }

    public LayerID getLayerID() {
        return mLayerID;
    }

    /**
     * @return the kind of data the layer shows, e.g. {@code radar_live}; null when not configured
     */
    public String getDataType() {
        return mDataType;
    }

    /**
     * @return whether the configuration selects the layer before the user chooses one
     */
    boolean isSelected() {
        return mSelected;
    }

    @Override
    public int hashCode() {
        // Only the definition counts, matching equals; names, data type and selection take no
        // part.
        return mLayerDefinition.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // getClass rather than instanceof keeps an instance of a subclass unequal to a plain
        // Layer.
        return this == obj || obj != null && getClass() == obj.getClass()
                && mLayerDefinition.equals(((Layer) obj).mLayerDefinition);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + mLayerDefinition;
    }
}
