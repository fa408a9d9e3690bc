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
import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * DataCombiner that takes Speed and Direction Data from AFWA and encodes it into color data
 * together with a temperature.
 *
 * Individual components of color are 8 bits. Encoded values are normalized in range of minVelocity
 * and maxVelocity speeds provided and placed into values that are usable for Bitmaps.
 * Directions are converted into U/V.
 *
 * Color encoding ::
 * A = 255
 * R = U normalized from [minVelocity, maxVelocity] to [0, 255]
 * G = V normalized from [minVelocity, maxVelocity] to [0, 255]
 * B = Temperature normalized from [minTemperature, maxTemperature] to [0, 255]
 */
@Immutable
public class ParticleSpeedTempDirectionDataCombiner implements DataCombiner {
    /** These default values are how the data is encoded so that converting them back will produce 0,0*/
    private static final float DEFAULT_SPEED = 0f;
    private static final float DEFAULT_DIRECTION = 0f;

    private final float minVelocity;
    private final float velocityRange;
    private final float minTemperature;
    private final float temperatureRange;
    private final int defaultEncodedTemp;

    /**
     * @param maxSpeed The maximum speed. Used to normalize data
     * @param minTemperature The minimum temperature. Used to normalize data
     * @param maxTemperature The maximum temperature. Used to normalize data
     * @param defaultTemperature The temperature to use when none specified
     */
    public ParticleSpeedTempDirectionDataCombiner(float maxSpeed, float minTemperature, float maxTemperature,
                                                  float defaultTemperature) {
        Preconditions.checkArgument(maxSpeed > 0, "maxSpeed must be positive.");
        // A zero or negative temperature range would break the temperature normalization.
        Preconditions.checkArgument(maxTemperature > minTemperature,
                "maxTemperature must be greater than minTemperature.");
        this.minVelocity = -maxSpeed;
        this.velocityRange = maxSpeed - minVelocity;
        this.minTemperature = minTemperature;
        this.temperatureRange = maxTemperature - minTemperature;
        // The default temperature is encoded once here, because it is reused for every NaN sample
        // and for every pixel when no temperature data is given.
        this.defaultEncodedTemp = ColorUtil.normalizeValue(defaultTemperature, minTemperature, temperatureRange);
    }

    /**
     * {@inheritDoc}
     */
    @CheckForNull
    @Override
    public NativeBuffer combineData(Map<Integer, TileResult<NativeBuffer>> tileResults) {
        final TileResult<NativeBuffer> speedResult = tileResults.get(8);
        Preconditions.checkArgument(speedResult != null, "cannot combine data without speed portion");
        Preconditions.checkArgument(speedResult.getStatus() == TileResult.Status.COMPLETE,
                "cannot combine with speed not complete");
        final TileResult<NativeBuffer> directionResult = tileResults.get(9);
        Preconditions.checkArgument(directionResult != null, "cannot combine data without direction portion");
        Preconditions.checkArgument(directionResult.getStatus() == TileResult.Status.COMPLETE,
                "cannot combine with direction not complete");
        // Temperature is optional and is not checked: if it is missing or incomplete, every pixel
        // gets the encoded default temperature.
        final TileResult<NativeBuffer> temperatureResult = tileResults.get(10);
        return combineSpeedDirection(speedResult, directionResult, temperatureResult);
    }

    private NativeBuffer combineSpeedDirection(TileResult<NativeBuffer> speedResult,
                                               TileResult<NativeBuffer> directionResult,
                                               @Nullable TileResult<NativeBuffer> temperatureResult) {

        final FloatBuffer speedArray = speedResult.getTileData().getBuffer().asFloatBuffer();
        final FloatBuffer directionArray = directionResult.getTileData().getBuffer().asFloatBuffer();

        final boolean hasTemperature = temperatureResult != null
                && temperatureResult.getStatus() == TileResult.Status.COMPLETE;
        // Stays null whenever hasTemperature is false, and is only read behind that check.
        final FloatBuffer temperatureArray = hasTemperature ? temperatureResult.getTileData().getBuffer().asFloatBuffer() : null;

        Preconditions.checkArgument(speedArray.remaining() == directionArray.remaining(),
                "Cannot combine speed and direction if they are different sizes");
        // The size check applies only when temperature is used.
        Preconditions.checkArgument(!hasTemperature || speedArray.remaining() == temperatureArray.remaining(),
                "Cannot combine if temperature data and motion data are different sizes");

        final NativeBuffer combinedUVBuffer = NativeBuffer.allocate(speedArray.remaining() * 4);
        IntBuffer combinedUVPixels = combinedUVBuffer.getBuffer().asIntBuffer();
        final float[] uv = {0f, 0f};
        float currentSpeed;

        while (speedArray.hasRemaining()) {
            currentSpeed = ParticleDataCombinerUtil.getNextFloatConvertingNaN(speedArray, DEFAULT_SPEED);
            ParticleDataCombinerUtil.getUV(
                    ParticleDataCombinerUtil.getNextFloatConvertingNaN(directionArray, DEFAULT_DIRECTION),
                    currentSpeed, uv);
            combinedUVPixels.put(Color.argb(255,
                    ColorUtil.normalizeValue(uv[0], minVelocity, velocityRange),
                    ColorUtil.normalizeValue(uv[1], minVelocity, velocityRange),
                    hasTemperature ? ParticleDataCombinerUtil.getNextEncodedValue(temperatureArray, minTemperature,
                            temperatureRange, defaultEncodedTemp)
                            : defaultEncodedTemp));
        }
        return combinedUVBuffer;
    }
}
