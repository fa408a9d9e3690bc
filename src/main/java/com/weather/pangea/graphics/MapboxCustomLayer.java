package com.weather.pangea.graphics;

import android.support.annotation.RestrictTo;

import com.mapbox.mapboxsdk.style.layers.CustomLayer;
import com.weather.pangea.internal.Preconditions;

import javax.annotation.Nullable;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MapboxCustomLayer {

    private static long customLayerInitialize;
    private static long customLayerRender;
    private static long customLayerDeinitialize;

    static {
        MapboxLibraryLoader.loadLibrary();
    }

    private MapboxCustomLayer() {
        // hide constructor
    }

    /**
     * Create and register a layer in MapboxGL Map.
     *
     * @param id, of the layer in MapboxGL
     * @param graphics used for all rendering commands and resource management
     * @param layerBefore use to position the new layer, specify layer to insert the new layer before or null
     *     to insert before the last map layer
     * @param listener controls lifecycle of the layer. onInit is called during OpenGl Context creation allowing for custom
     *     context initialization. Then onDeinit is called before context is destroyed allowing for context tear down.
     * @return the layer
     */
    public static CustomLayer create(String id, MapGraphics graphics, @Nullable Layer layerBefore, @Nullable Listener listener) {
        // Both checks run before any native call, so a null id or graphics never reaches native
        // object creation.
        Preconditions.checkNotNull(id, "layerId cannot be null");
        Preconditions.checkNotNull(graphics, "renderer cannot be null");
        return new CustomLayer(
                id,
                createNativeObject(
                        graphics.getHandle(),
                        graphics.getNativeLibraryHandle(),
                        (layerBefore == null) ? 0 : layerBefore.getHandle(),
                        listener),
                customLayerInitialize,
                customLayerRender,
                customLayerDeinitialize
                );
    }

    private static native long createNativeObject(
            long graphicsHandle,
            long libraryHandle,
            long layerBeforeHandle,
            @Nullable Listener listener
            );

    public static native void destroyContext(@SuppressWarnings("unused") long contextHandle);

    public interface Listener {
        void onInit(long contextHandle);

        void onDeinit(long contextHandle);
    }
}
