/*
 * Stand-in for the Mapbox Maps SDK for Android's property factory (com.mapbox.mapboxsdk.style.layers.PropertyFactory):
 * the layer properties the project sets, under the style specification's names.
 */
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

/**
 * Makes style layer properties.
 */
public final class PropertyFactory {

    private PropertyFactory() {
    }

    public static PropertyValue<Expression> iconImage(Expression value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
        return new PropertyValue<>("icon-allow-overlap", value);
    }

    public static PropertyValue<Expression> lineColor(Expression value) {
        return new PropertyValue<>("line-color", value);
    }

    public static PropertyValue<Expression> lineWidth(Expression value) {
        return new PropertyValue<>("line-width", value);
    }
}
