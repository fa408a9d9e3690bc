package com.weather.pangea.graphics;

/**
 * Texture minifying and magnifying filter, with its OpenGL ES code.
 */
public enum TextureFilter {
    /** Weighted average of the nearest texels (GL_LINEAR). */
    LINEAR(0x2601);

    private final int code;

    /**
     * The code goes to the native engine as a GL enum; the ordinal is not used.
     */
    TextureFilter(int code) {
        this.code = code;
    }

    /**
     * @return the OpenGL ES filter code passed to the native engine
     */
    public int getCode() {
        return code;
    }
}
