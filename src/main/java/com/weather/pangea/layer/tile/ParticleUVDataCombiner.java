/*
 * Packs a U tile and a V tile of floats into one ARGB pixel per sample. combineData checks that
 * both inputs are present and complete, then combineUV walks both buffers in step. It writes
 * normalized U to red and normalized V to green, plus the speed derived from the pair to blue,
 * with alpha fixed at 255.
 */
package com.weather.pangea.layer.tile;

import android.graphics.Color;

import com.weather.pangea.dal.DataCombiner;
import com.weather.pangea.dal.TileResult;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.util.ColorUtil;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Map;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

/**
 * DataCombiner that takes U and V Data from AFWA and encodes it into color data.
 *
 * Individual components of color are 8 bits. Encoded values are normalized in range of min/max
 * speeds provided and placed back into the color ranges.
 * (A = 255)
 * R = normalized(speed in U, [-maxSpeed, maxSpeed] -> [0, 255])
 * G = normalized(speed in V, [-maxSpeed, maxSpeed] -> [0, 255])
 * B = normalized(speed, [0, maxSpeed] -> [0, 255])
 */
@Immutable
public class ParticleUVDataCombiner implements DataCombiner {

    /**
     * Kept on its own because blue uses the 0 to maxSpeed scale rather than the signed velocity
     * span.
     */
    private final float maxSpeed;
    private final float minVelocity;
    private final float velocityRange;

    public ParticleUVDataCombiner(float maxSpeed) {
        Preconditions.checkArgument(maxSpeed > 0, "maxSpeed must be positive.");
        this.maxSpeed = maxSpeed;
        // For example, maxSpeed 10 gives minVelocity -10 and velocityRange 20.
        this.minVelocity = -maxSpeed;
        this.velocityRange = maxSpeed - minVelocity;
    }

    /**
     * {@inheritDoc}
     */
    @CheckForNull
    @Override
    public NativeBuffer combineData(Map<Integer, TileResult<NativeBuffer>> tileResults) {
        // The entry under key 6 is read as U and key 7 as V; a missing or incomplete entry fails
        // the argument check.
        final TileResult<NativeBuffer> uResult = tileResults.get(6);
        Preconditions.checkArgument(uResult != null, "cannot combine data without u portion");
        Preconditions.checkArgument(uResult.getStatus() == TileResult.Status.COMPLETE,
                "cannot combine with u not complete");
        final TileResult<NativeBuffer> vResult = tileResults.get(7);
        Preconditions.checkArgument(vResult != null, "cannot combine data without v portion");
        Preconditions.checkArgument(vResult.getStatus() == TileResult.Status.COMPLETE,
                "cannot combine with v not complete");
        return combineUV(uResult, vResult);
    }

    private NativeBuffer combineUV(TileResult<NativeBuffer> uResult, TileResult<NativeBuffer> vResult) {
        final FloatBuffer uArray = uResult.getTileData().getBuffer().asFloatBuffer();
        final FloatBuffer vArray = vResult.getTileData().getBuffer().asFloatBuffer();
        // Only uArray drives the loop, so equal sizes keep each V read paired with its U.
        Preconditions.checkArgument(uArray.remaining() == vArray.remaining(),
                "Cannot combine U and V if they are different sizes");
        // One 4-byte int pixel per float sample.
        final NativeBuffer combinedUVBuffer = NativeBuffer.allocate(uArray.remaining() * 4);

        float u;
        float v;

        IntBuffer combinedUVPixels = combinedUVBuffer.getBuffer().asIntBuffer();
        while (uArray.hasRemaining()) {
            // NaN becomes 0 before the speed is computed, so a missing component adds nothing to
            // it.
            u = ParticleDataCombinerUtil.getNextFloatConvertingNaN(uArray, 0f);
            v = ParticleDataCombinerUtil.getNextFloatConvertingNaN(vArray, 0f);
            // Speed is the vector length, for example u 3 and v 4 give 5, normalized over 0 to
            // maxSpeed.
            combinedUVPixels.put(Color.argb(255,
                    ColorUtil.normalizeValue(u, minVelocity, velocityRange),
                    ColorUtil.normalizeValue(v, minVelocity, velocityRange),
                    ColorUtil.normalizeValue((float) Math.sqrt(u * u + v * v), 0.0F, maxSpeed)));
        }
        return combinedUVBuffer;
    }
}
