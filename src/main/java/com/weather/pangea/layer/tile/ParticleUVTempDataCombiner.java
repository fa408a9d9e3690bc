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
 * DataCombiner that takes U/V Data from AFWA and encodes it into color data along with a temperature
 *
 * Individual components of color are 8 bits. Encoded values are normalized in range of minVelocity
 * and maxVelocity speeds provided and placed into values that are usable for Bitmaps.
 *
 * Color encoding ::
 * A = 255
 * R = U normalized from [minVelocity, maxVelocity] to [0, 255]
 * G = V normalized from [minVelocity, maxVelocity] to [0, 255]
 * B = Temperature normalized from [minTemperature, maxTemperature] to [0, 255]
 */
@Immutable
public class ParticleUVTempDataCombiner implements DataCombiner {
    /** Encoded value used for a U or V value that is missing (NaN). */
    private static final int DEFAULT_CHANNEL_VALUE = 128;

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
    public ParticleUVTempDataCombiner(float maxSpeed,
                               float minTemperature,
                               float maxTemperature,
                               float defaultTemperature) {
        Preconditions.checkArgument(maxSpeed > 0, "maxSpeed must be positive.");
        Preconditions.checkArgument(maxTemperature > minTemperature,
                "maxTemperature must be greater than minTemperature.");
        this.minVelocity = -maxSpeed;
        this.velocityRange = maxSpeed - minVelocity;
        this.minTemperature = minTemperature;
        this.temperatureRange = maxTemperature - minTemperature;
        this.defaultEncodedTemp = ColorUtil.normalizeValue(defaultTemperature, minTemperature, temperatureRange);
    }

    /**
     * {@inheritDoc}
     */
    @CheckForNull
    @Override
    public NativeBuffer combineData(Map<Integer, TileResult<NativeBuffer>> tileResults) {
        final TileResult<NativeBuffer> uResult = tileResults.get(6);
        Preconditions.checkArgument(uResult != null, "cannot combine data without u portion");
        Preconditions.checkArgument(uResult.getStatus() == TileResult.Status.COMPLETE,
                "cannot combine with u not complete");
        final TileResult<NativeBuffer> vResult = tileResults.get(7);
        Preconditions.checkArgument(vResult != null, "cannot combine data without v portion");
        Preconditions.checkArgument(vResult.getStatus() == TileResult.Status.COMPLETE,
                "cannot combine with v not complete");
        // Key 10 is the optional temperature; if it is missing or incomplete, the encoded default
        // is used for every pixel.
        final TileResult<NativeBuffer> temperatureResult = tileResults.get(10);
        return combineUV(uResult, vResult, temperatureResult);
    }

    private NativeBuffer combineUV(TileResult<NativeBuffer> uResult,
                                   TileResult<NativeBuffer> vResult,
                                   @Nullable TileResult<NativeBuffer> temperatureResult) {

        final FloatBuffer uArray = uResult.getTileData().getBuffer().asFloatBuffer();
        final FloatBuffer vArray = vResult.getTileData().getBuffer().asFloatBuffer();

        final boolean hasTemperature = temperatureResult != null
                && temperatureResult.getStatus() == TileResult.Status.COMPLETE;
        final FloatBuffer temperatureArray = hasTemperature ? temperatureResult.getTileData().getBuffer().asFloatBuffer() : null;

        Preconditions.checkArgument(uArray.remaining() == vArray.remaining(),
                "Cannot combine U and V if they are different sizes");
        // The temperature size is checked only when temperature is present.
        Preconditions.checkArgument(!hasTemperature || uArray.remaining() == temperatureArray.remaining(),
                "Cannot combine if temperature data and motion data are different sizes");

        // One 4-byte ARGB int per U sample.
        final NativeBuffer combinedUVBuffer = NativeBuffer.allocate(uArray.remaining() * 4);
        IntBuffer combinedUVPixels = combinedUVBuffer.getBuffer().asIntBuffer();

        while (uArray.hasRemaining()) {
            combinedUVPixels.put(Color.argb(255,
                    ParticleDataCombinerUtil.getNextEncodedValue(uArray, minVelocity, velocityRange,
                            DEFAULT_CHANNEL_VALUE),
                    ParticleDataCombinerUtil.getNextEncodedValue(vArray, minVelocity, velocityRange,
                            DEFAULT_CHANNEL_VALUE),
                    hasTemperature ? ParticleDataCombinerUtil.getNextEncodedValue(temperatureArray, minTemperature,
                            temperatureRange, defaultEncodedTemp)
                            : defaultEncodedTemp));
        }
        return combinedUVBuffer;
    }
}
