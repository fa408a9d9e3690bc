/*
 * Holds an immutable three-component float coordinate whose getters read fixed slots 0, 1 and 2 of
 * the inherited array.
 */
package com.weather.pangea.graphics;

import net.jcip.annotations.Immutable;

@Immutable
public class Coord3F extends FloatVertexData {

    /**
     * Three floats of four bytes each gives 12 bytes.
     */
    public static final int SIZE = 3 * SIZE_OF_FLOAT;

    public Coord3F(float x, float y, float z) {
        super(x, y, z);
    }

    public float getX() {
        return vertexData[0];
    }

    public float getY() {
        return vertexData[1];
    }

    public float getZ() {
        return vertexData[2];
    }
}
