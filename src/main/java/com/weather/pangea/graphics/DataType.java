package com.weather.pangea.graphics;

/**
 * Data type of one color component of a texture or render target, with its OpenGL ES code.
 */
public enum DataType {
    /** Unsigned byte components (GL_UNSIGNED_BYTE). */
    BYTE(0x1401, 1);

    private final int code;
    private final int size;

    /**
     * size is bytes per component. Times ImageFormat's components per pixel it gives bytes per
     * pixel, e.g. 1 × 4 = 4 for RGBA.
     */
    DataType(int code, int size) {
        this.code = code;
        this.size = size;
    }

    /**
     * @return the OpenGL ES type code passed to the native engine
     */
    public int getCode() {
        return code;
    }

    /**
     * @return bytes per component
     */
    public int getSize() {
        return size;
    }
}
