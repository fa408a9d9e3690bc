package com.weather.pangea.graphics;

import net.jcip.annotations.ThreadSafe;

/**
 * Loads the native graphics engine library that every {@code native} method of this package is
 * bound to. Classes with native methods call {@link #loadLibrary()} from their static block; the
 * library is loaded once, by the first of them.
 */
@ThreadSafe
final class LibraryLoader {

    private static final String LIBRARY_NAME = "pangea";

    /**
     * Guarded by the class lock of loadLibrary. It is set only after loading succeeds, so a failed
     * load is tried again on the next call.
     */
    private static boolean loaded;

    private LibraryLoader() {
        // static use only
    }

    /**
     * Loads the engine library unless it is already loaded.
     *
     * @throws UnsatisfiedLinkError if the library cannot be found on {@code java.library.path}
     */
    static synchronized void loadLibrary() {
        if (!loaded) {
            System.loadLibrary(LIBRARY_NAME);
            loaded = true;
        }
    }
}
