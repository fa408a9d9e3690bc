package com.weather.pangea.layer.tile;

import com.weather.pangea.util.ColorUtil;

import java.nio.FloatBuffer;

import net.jcip.annotations.ThreadSafe;

/** Internal utility class for shared behavior between particle data combiners. */
@ThreadSafe
final class ParticleDataCombinerUtil {

    // Canvas.drawBitmapMesh requires direction to be specified in terms of rotation
    // 0  degrees = East
    // 90 degrees = South
    // -90 degrees = North
    // to adjust this for our use with particle streaks we need to offset by -90
    private static final double DEGREE_OFFSET = -90.0;
    private static final double FULL_CIRCLE = 360.0;

    private ParticleDataCombinerUtil() {}

    // convert speed/direction to u/v
    static void getUV(final float direction, final float speed, final float[] uv) {
        // adjust direction -> DEGREE_OFFSET and FULL_CIRCLE-direction = inverse
        // adjust direction -> convert from degrees to radians
        final double theta = Math.toRadians(FULL_CIRCLE - direction + DEGREE_OFFSET);
        uv[0] = (float) Math.cos(theta) * speed;
        uv[1] = (float) Math.sin(theta) * speed;
    }

    static int getNextEncodedValue(FloatBuffer floatBuffer, float minValue, float range, int defaultValue) {
        float next = floatBuffer.get();
        // A NaN value gets the already encoded default and is not normalized.
        return !Float.isNaN(next) ? ColorUtil.normalizeValue(next, minValue, range) : defaultValue;
    }

    static float getNextFloatConvertingNaN(FloatBuffer floatBuffer, float defaultValue) {
        float next = floatBuffer.get();
        return Float.isNaN(next) ? defaultValue : next;
    }
}
