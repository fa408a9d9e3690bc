/*
 * Shader subclass whose native object comes from a native createNative method.
 */
package com.weather.pangea.graphics;

public class RadarShader extends Shader {

    @Override
    protected native long createNative();
}
