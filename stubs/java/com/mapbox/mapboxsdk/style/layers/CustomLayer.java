/*
 * Stand-in for the Mapbox Maps SDK for Android's custom layer (com.mapbox.mapboxsdk.style.layers.CustomLayer).
 * The real SDK's map calls the three native functions of a custom layer from its GL thread; the
 * stand-in map has no GL thread, so this keeps the context and the function pointers the layer
 * was made with.
 */
package com.mapbox.mapboxsdk.style.layers;

/**
 * A style layer drawn by outside native code: an opaque context and the native functions the map
 * calls on it to initialize, render and deinitialize.
 */
public class CustomLayer extends Layer {

    private final long context;
    private final long initializeFunction;
    private final long renderFunction;
    private final long deinitializeFunction;

    public CustomLayer(String id, long context, long initializeFunction, long renderFunction,
            long deinitializeFunction) {
        super(id);
        this.context = context;
        this.initializeFunction = initializeFunction;
        this.renderFunction = renderFunction;
        this.deinitializeFunction = deinitializeFunction;
    }
}
