package com.weather.pangea.graphics;

/**
 * Pixel format of texture data, with its OpenGL ES code.
 */
public enum ImageFormat {
    /** Red, green, blue and alpha (GL_RGBA). */
    RGBA(0x1908, 4);

    private final int code;
    private final int dataPerPixels;

    /**
     * dataPerPixels counts components per pixel; times DataType's size it gives bytes per pixel,
     * which is 4 for RGBA bytes.
     */
    ImageFormat(int code, int dataPerPixels) {
        this.code = code;
        this.dataPerPixels = dataPerPixels;
    }

    /**
     * @return the OpenGL ES format code passed to the native engine
     */
    public int getCode() {
        return code;
    }

    /**
     * @return components (channels) per pixel
     */
    public int getDataPerPixels() {
        return dataPerPixels;
    }
}
