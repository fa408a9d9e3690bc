package com.weather.pangea.graphics;

import net.jcip.annotations.ThreadSafe;

/**
 * Loads the library that joins the graphics engine to a Mapbox map as a custom layer. It works on
 * the engine's objects, so the engine library is loaded first. Loaded once.
 */
@ThreadSafe
final class MapboxLibraryLoader {

    private static final String LIBRARY_NAME = "pangea-mapbox";

    /**
     * This flag is separate from LibraryLoader's and guarded by this class's lock. It is set only
     * after both loads succeed.
     */
    private static boolean loaded;

    private MapboxLibraryLoader() {
        // static use only
    }

    /**
     * Loads the engine library and then the Mapbox glue library, unless already loaded. Loading
     * the glue library fills in {@link MapboxCustomLayer}'s custom layer function pointers.
     *
     * @throws UnsatisfiedLinkError if a library cannot be found on {@code java.library.path}
     */
    static synchronized void loadLibrary() {
        if (!loaded) {
            // The engine comes first, as the glue works on its objects. This call does nothing if
            // the engine is already loaded.
            LibraryLoader.loadLibrary();
            System.loadLibrary(LIBRARY_NAME);
            loaded = true;
        }
    }
}
