/*
 * Stand-in for the Mapbox Maps SDK for Android's layer property (com.mapbox.mapboxsdk.style.layers.PropertyValue):
 * a named layout or paint value of a style layer.
 */
package com.mapbox.mapboxsdk.style.layers;

/**
 * A property of a style layer.
 *
 * @param <T> the type of the value
 */
public class PropertyValue<T> {

    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
