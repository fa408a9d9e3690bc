/*
 * Turns a speed tile and a direction tile of floats into one ARGB pixel per sample. combineData
 * checks that both inputs are present and complete, then combineSpeedDirection walks the two
 * buffers in step. For each pair, ParticleDataCombinerUtil.getUV converts direction and speed to U
 * and V. Normalized U, V and speed go into red, green and blue, with alpha fixed at 255.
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
 * DataCombiner that takes Speed and Direction Data from AFWA and encodes it into color data.
 *
 * Individual components of color are 8 bits. Encoded values are normalized in range of min/max
 * speeds provided and placed back into the color ranges
 * (A = 255) R = normalized:([-maxSpeed, maxSpeed] -> [0, 255]) G = normalized:([-maxSpeed,
 * maxSpeed] -> [0, 255]) B = normalized:([0, maxSpeed] -> [0, 255])
 *
 * Note directions are converted into U/V; B corresponds to speed.
 */
@Immutable
public class ParticleSpeedDirectionDataCombiner implements DataCombiner {
    /**
     * NaN speed or direction samples become 0, and a speed of 0 makes both U and V 0, so a missing
     * speed encodes as no motion.
     */
    private static final float DEFAULT_SPEED = 0f;
    private static final float DEFAULT_DIRECTION = 0f;

    private final float minVelocity;
    private final float maxVelocity;
    private final float velocityRange;

    public ParticleSpeedDirectionDataCombiner(float maxSpeed) {
        Preconditions.checkArgument(maxSpeed > 0, "maxSpeed must be positive.");
        // For example, maxSpeed 20 gives minVelocity -20, maxVelocity 20 and velocityRange 40, the
        // span used for red and green.
        minVelocity = -maxSpeed;
        maxVelocity = maxSpeed;
        velocityRange = maxVelocity - minVelocity;
    }

    /**
     * {@inheritDoc}
     */
    @CheckForNull
    @Override
    public NativeBuffer combineData(Map<Integer, TileResult<NativeBuffer>> tileResults) {
        // The entry under key 8 is read as speed and key 9 as direction; a missing or incomplete
        // entry fails the argument check.
        final TileResult<NativeBuffer> speedResult = tileResults.get(8);
        Preconditions.checkArgument(speedResult != null, "cannot combine data without speed portion");
        Preconditions.checkArgument(speedResult.getStatus() == TileResult.Status.COMPLETE,
                "cannot combine with speed not complete");
        final TileResult<NativeBuffer> directionResult = tileResults.get(9);
        Preconditions.checkArgument(directionResult != null, "cannot combine data without direction portion");
        Preconditions.checkArgument(directionResult.getStatus() == TileResult.Status.COMPLETE,
                "cannot combine with direction not complete");
        return combineSpeedDirection(speedResult, directionResult);
    }

    private NativeBuffer combineSpeedDirection(TileResult<NativeBuffer> speedResult, TileResult<NativeBuffer> directionResult) {
        final FloatBuffer speedArray = speedResult.getTileData().getBuffer().asFloatBuffer();
        final FloatBuffer directionArray = directionResult.getTileData().getBuffer().asFloatBuffer();
        // Only speedArray drives the loop, and each pass reads one direction per speed, so equal
        // sizes keep the two buffers aligned.
        Preconditions.checkArgument(speedArray.remaining() == directionArray.remaining(),
                "Cannot combine speed and direction if they are different sizes");
        // One 4-byte int pixel per float sample, so a 256x256 tile of 65536 floats gives 262144
        // bytes.
        final NativeBuffer combinedUVBuffer = NativeBuffer.allocate(speedArray.remaining() * 4);
        IntBuffer combinedUVPixels = combinedUVBuffer.getBuffer().asIntBuffer();
        // getUV overwrites this shared pair on each pass, so U and V are encoded before the next
        // call.
        final float[] uv = {0f, 0f};
        float currentSpeed;

        while (speedArray.hasRemaining()) {
            currentSpeed = ParticleDataCombinerUtil.getNextFloatConvertingNaN(speedArray, DEFAULT_SPEED);
            ParticleDataCombinerUtil.getUV(
                    ParticleDataCombinerUtil.getNextFloatConvertingNaN(directionArray, DEFAULT_DIRECTION),
                    currentSpeed, uv);
            // Blue normalizes the raw speed over 0 to maxVelocity, while red and green use the
            // signed span from minVelocity.
            combinedUVPixels.put(Color.argb(255,
                    ColorUtil.normalizeValue(uv[0], minVelocity, velocityRange),
                    ColorUtil.normalizeValue(uv[1], minVelocity, velocityRange),
                    ColorUtil.normalizeValue(currentSpeed, DEFAULT_SPEED, maxVelocity)));
        }
        return combinedUVBuffer;
    }
}
