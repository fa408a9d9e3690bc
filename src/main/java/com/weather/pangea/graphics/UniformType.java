package com.weather.pangea.graphics;

/**
 * Type of a shader uniform attribute, with its OpenGL ES type code.
 */
public enum UniformType {
    /**
     * The codes are the OpenGL ES type constants the native engine reads, so keep each value
     * unchanged.
     */
    FLOAT(0x1406),
    FLOAT_VEC2(0x8B50),
    FLOAT_VEC3(0x8B51),
    FLOAT_VEC4(0x8B52),
    FLOAT_MAT4(0x8B5C),
    SAMPLER_2D(0x8B5E);

    private final int uniformId;

    UniformType(int uniformId) {
        this.uniformId = uniformId;
    }

    /**
     * @return the type code passed to the native engine
     */
    public int getUniformId() {
        return uniformId;
    }
}
