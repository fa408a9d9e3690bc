package com.weather.pangea.graphics;

import net.jcip.annotations.Immutable;

/**
 * A 2D texture coordinate represented by S and T floats values for u and v respectively.
 */
@Immutable
public class TexCoord2F extends FloatVertexData {
    /**
     * Stored as two floats: index 0 is S, index 1 is T.
     */
    public TexCoord2F(final float s, final float t) {
        super(s, t);
    }

    /**
     * @return S value.
     */
    public float getS() {
        return vertexData[0];
    }

    /**
     * @return T value.
     */
    public float getT() {
        return vertexData[1];
    }
}
