package com.weather.pangea.layer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.DrawableRes;
import android.support.annotation.RawRes;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.R;
import com.weather.pangea.dal.BucketedTileDownloadCalculator;
import com.weather.pangea.dal.CurrentZoomTileDownloadCalculator;
import com.weather.pangea.dal.RadarMotionTileDownloadCalculator;
import com.weather.pangea.dal.TileResultCombiner;
import com.weather.pangea.dal.TileResultCombinerBuilder;
import com.weather.pangea.graphics.MapGraphics;
import com.weather.pangea.graphics.RadarTile;
import com.weather.pangea.graphics.RasterTile;
import com.weather.pangea.internal.LogUtil;
import com.weather.pangea.layer.tile.IdentityValidTimeFilterer;
import com.weather.pangea.layer.tile.ParticleLayerBuilder;
import com.weather.pangea.layer.tile.ParticleSpeedDirectionDataCombiner;
import com.weather.pangea.layer.tile.ParticleSpeedTempDirectionDataCombiner;
import com.weather.pangea.layer.tile.TileLayerBuilder;
import com.weather.pangea.layer.tile.radar.RadarAdvectionLayerBuilder;
import com.weather.pangea.render.ShaderSource;
import com.weather.pangea.render.tile.ParticleSystemRenderer;
import com.weather.pangea.render.tile.RasterRenderer;
import com.weather.pangea.render.tile.TileRenderer;
import com.weather.pangea.render.tile.radar.DefaultRadarAdvectionRenderer;
import com.weather.pangea.render.tile.radar.SimpleRadarRenderer;
import com.weather.pangea.util.IoUtils;
import com.weather.pangea.util.measurements.SpeedUnit;
import com.weather.pangea.util.measurements.TemperatureUnit;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.jcip.annotations.ThreadSafe;

/**
 * Simple helper class to get the builders for the default Layer types. A builder for the main layer type is returned
 * so that additional settings can be tuned if desired.
 */
@ThreadSafe
public final class PangeaLayers {
    private static final int RADAR_OFFSET = 1;
    private static final String TAG = "PangeaLayers";
    public static final float WINDSTREAM_MAX_SPEED_MPH = 100;
    public static final float WINDSTREAM_MIN_TEMP_KELVIN = 210;
    public static final float WINDSTREAM_MAX_TEMP_KELVIN = 310;
    public static final float WINDSTREAM_DEFAULT_TEMP_KELVIN = 260;
    private static final float WINDSTREAM_SCALE = 2.0f;
    /**
     * Level-of-detail buckets passed with RADAR_OFFSET to BucketedTileDownloadCalculator; kept
     * unmodifiable because it is shared across all radar builders.
     */
    private static final List<Integer> RADAR_LODS =
            Collections.unmodifiableList(Arrays.asList(Integer.MAX_VALUE, 6, 4, 2));

    private PangeaLayers() {
    }

    /**
     * Returns a builder for a radar layer. The builder is already setup for the given <code>Context</code>.
     *
     * @param context
     *            the context use for resource lookups.
     * @param pangeaConfig
     *            provides project information
     * @return a <code>TileLayerBuilder</code> ready for further customization
     * @throws InitializationException
     *             if the builder is unable to be constructed
     */
    public static TileLayerBuilder<TileRenderer, SimpleRadarRenderer> radarLayer(final Context context,
                                                                                 final PangeaConfig pangeaConfig)
            throws InitializationException {
        // The palette is loaded outside the try because a failed bitmap already throws
        // InitializationException.
        final Bitmap bitmap = loadBitmap(context, R.drawable.precip_palette);

        try {
            final ShaderSource shaderSource = loadShaderSource(context, R.raw.radar_vert, R.raw.radar_frag);

            return new TileLayerBuilder<>(pangeaConfig)
                    .setTileDownloadCalculator(new BucketedTileDownloadCalculator(RADAR_OFFSET, RADAR_LODS))
                    .setRenderer(new SimpleRadarRenderer(pangeaConfig.getCoordProvider(), shaderSource, bitmap))
                    .setPrimaryProductType(RadarTile.DBZ_TYPE);
        } catch (final IOException e) {
            throw new InitializationException("Failed to load default shader for precip layer", e);
        }
    }

    public static boolean isAdvectionSupported(final Context context) {
        return MapGraphics.isGles30Supported(context);
    }

    public static RadarAdvectionLayerBuilder<DefaultRadarAdvectionRenderer> radarAdvectionLayer(final Context context,
                                                                                  final PangeaConfig pangeaConfig) throws InitializationException {
        final Bitmap bitmap = loadBitmap(context, R.drawable.precip_palette);

        try {
            final ShaderSource shaderSource = loadShaderSource(context, R.raw.radar_vert, R.raw.radar_frag);
            // Motion shader reuses the radar vertex stage and only swaps the fragment stage.
            final ShaderSource motionShaderSource = loadShaderSource(context, R.raw.radar_vert, R.raw.radar_motion_frag);

            return new RadarAdvectionLayerBuilder<>(pangeaConfig)
                    .setRadarDownloadCalculator(new BucketedTileDownloadCalculator(RADAR_OFFSET, RADAR_LODS))
                    .setMotionDownloadCalculator(new RadarMotionTileDownloadCalculator(2))
                    .setRenderer(new DefaultRadarAdvectionRenderer(pangeaConfig.getCoordProvider(), shaderSource,
                            motionShaderSource, bitmap))
                    .setPrimaryProductType(RadarTile.DBZ_TYPE);
        } catch (final IOException e) {
            throw new InitializationException("Failed to load default shader for precip layer", e);
        }
    }

    private static ShaderSource loadShaderSource(final Context context, @RawRes final int vertexFileId,
            @RawRes final int fragmentFileId) throws IOException {
        final String vertexSource = IoUtils.loadRawFile(context, vertexFileId);
        final String fragmentSource = IoUtils.loadRawFile(context, fragmentFileId);
        return new ShaderSource(vertexSource, fragmentSource);
    }

    /**
     * Returns a builder for a raster layer. The builder is already setup for the given <code>Context</code>.
     *
     * @param context
     *            the context use for resource lookups.
     * @return a <code>TileLayerBuilder</code> ready for further customization
     * @throws InitializationException
     *             if the builder is unable to be constructed.
     */
    public static TileLayerBuilder<TileRenderer, RasterRenderer> rasterLayer(final Context context,
                                                                             final PangeaConfig pangeaConfig)
            throws InitializationException {
        try {
            final String vertexSource = IoUtils.loadRawFile(context, R.raw.simple_vert);
            final String fragmentSource = IoUtils.loadRawFile(context, R.raw.simple_frag);

            return new TileLayerBuilder<>(pangeaConfig)
                    .setTileDownloadCalculator(new CurrentZoomTileDownloadCalculator(2, 1))
                    .setRenderer(new RasterRenderer(pangeaConfig.getCoordProvider(),
                            new ShaderSource(vertexSource, fragmentSource)))
                    .setPrimaryProductType(RasterTile.RASTER_TYPE);
        } catch (final IOException e) {
            throw new InitializationException("Failed to load default shader for raster layer", e);
        }
    }

    /**
     * Returns a builder for a windstream layer. A windstream layer shows particle movements dependent on the vector
     * velocity data found in the tile cache. The particles are tinted by the speed value.
     *
     * @param context
     *            the context to use for resource lookups.
     * @param pangeaConfig
     *            provides project information
     * @param particleConfig
     *            provides configuration for setting the particle configuration (sprite or line)
     * @return a windstream builder ready for further customization.
     * @throws InitializationException
     *             if the builder is unable to be constructed.
     */
    public static ParticleLayerBuilder<ParticleSystemRenderer> windstreamLayer(final Context context,
                                                                               final PangeaConfig pangeaConfig,
                                                                               final ParticleConfig particleConfig)
            throws InitializationException {
        // A null temperature unit selects speed-only tinting.
        return windstreamLayer(context, pangeaConfig, particleConfig, null);
    }

    /**
     * Returns a builder for a windstream layer. A windstream layer shows particle movements dependent on the vector
     * velocity data found in the tile cache. If temperature data is available, the particles will be tinted according
     * to the temperature. When only vector velocity data is available, the windstream is tinted by the speed value.
     *
     * @param context
     *            the context to use for resource lookups.
     * @param pangeaConfig
     *            provides project information
     * @param particleConfig
     *            provides configuration for setting the particle configuration (sprite or line)
     * @param temperatureUnit
     *            the unit to use for any temperature based tinting, pass {@code null} to ignore.
     * @return a windstream builder ready for further customization.
     * @throws InitializationException
     *             if the builder is unable to be constructed.
     */
    public static ParticleLayerBuilder<ParticleSystemRenderer> windstreamLayer(final Context context,
                                                                               final PangeaConfig pangeaConfig,
                                                                               final ParticleConfig particleConfig,
                                                                               @Nullable final TemperatureUnit
                                                                                       temperatureUnit)
            throws InitializationException {
        return windstreamLayer(context, pangeaConfig, particleConfig, temperatureUnit, SpeedUnit.MILES_PER_HOUR);
    }


    /**
     * Returns a builder for a windstream layer. A windstream layer shows particle movements dependent on the vector
     * velocity data found in the tile cache. If temperature data is available, the particles will be tinted according
     * to the temperature. When only vector velocity data is available, the windstream is tinted by the speed value.
     *
     * @param context
     *            the context to use for resource lookups.
     * @param pangeaConfig
     *            provides project information
     * @param particleConfig
     *            provides configuration for setting the particle configuration (sprite or line)
     * @param temperatureUnit
     *            the unit to use for any temperature based tinting, {@code null} to ignore.
     * @param speedUnit
     *            the unit to use for tinting based on speed if no temperature data is available.
     * @return a windstream builder ready for further customization.
     * @throws InitializationException
     *             if the builder is unable to be constructed.
     */
    public static ParticleLayerBuilder<ParticleSystemRenderer> windstreamLayer(final Context context,
                                                                               final PangeaConfig  pangeaConfig,
                                                                               final ParticleConfig particleConfig,
                                                                               @Nullable final TemperatureUnit
                                                                                       temperatureUnit,
                                                                               final SpeedUnit speedUnit)
            throws InitializationException {
        // The palette loads before the shader, so a missing palette fails first.
        final Bitmap palette = loadBitmap(context, R.drawable.windstream_palette);

        final String vertexSource;
        try {
            vertexSource = IoUtils.loadRawFile(context, particleConfig.getResourceId());
        } catch (IOException e) {
            throw new InitializationException("Failed to load windstream source", e);
        }

        final ParticleSystemRenderer renderer = new ParticleSystemRenderer(vertexSource);
        renderer.setPalette(palette);
        renderer.setUVScale(WINDSTREAM_SCALE);

        // Only sprite mode needs the sprite bitmap; lines mode never loads it.
        if (particleConfig == ParticleConfig.SPRITE) {
            renderer.setSprite(loadBitmap(context, R.drawable.windstream_sprite));
        }

        // Product 8 is primary here and must match the combiner's primary type.
        return new ParticleLayerBuilder<>(pangeaConfig)
                .setTileDownloadCalculator(new BucketedTileDownloadCalculator(0, Collections.singletonList(2)))
                .setPastValidTimeFilterer(
                        new PastIntervalValidTimeFilterer(0L, IdentityValidTimeFilterer.getInstance()))
                .setFutureValidTimeFilterer(new SystemTimeValidTimesFilterer(2, IdentityValidTimeFilterer.getInstance()))
                .setRenderer(renderer)
                .addResultCombiner(createWindstreamCombiner(temperatureUnit, speedUnit))
                .setPrimaryProductType(8);
    }

    private static TileResultCombiner createWindstreamCombiner(@Nullable final TemperatureUnit temperatureUnit,
                                                               final SpeedUnit speedUnit) {
        final TileResultCombinerBuilder combinerBuilder =
                new TileResultCombinerBuilder().addRequiredProducts(8, 9)
                        .setPrimaryProductType(8)
                        .setReplacementType(5);
        // The 100 mph cap is converted into the chosen speed unit, so tints use the same scale as
        // the data.
        final float maxWindstreamSpeed = (float) speedUnit.convert(WINDSTREAM_MAX_SPEED_MPH, SpeedUnit.MILES_PER_HOUR);
        final boolean useTemperature = temperatureUnit != null;
        // Temperature tinting adds product 10 as optional, so tiles without it still combine.
        if (useTemperature) {
            // The temperature tile data is in Kelvin, so we need to convert from Kelvin to the user's preferred unit.
            final float minTemp = (float) temperatureUnit.convert(WINDSTREAM_MIN_TEMP_KELVIN, TemperatureUnit.KELVIN);
            final float maxTemp = (float) temperatureUnit.convert(WINDSTREAM_MAX_TEMP_KELVIN, TemperatureUnit.KELVIN);
            final float defaultTemp = (float) temperatureUnit.convert(WINDSTREAM_DEFAULT_TEMP_KELVIN,
                    TemperatureUnit.KELVIN);

            combinerBuilder
                    .setDataCombiner(
                            new ParticleSpeedTempDirectionDataCombiner(maxWindstreamSpeed, minTemp, maxTemp,
                                    defaultTemp))
                    .addOptionalProducts(10);
        } else {
            combinerBuilder.setDataCombiner(new ParticleSpeedDirectionDataCombiner(maxWindstreamSpeed));
        }
        return combinerBuilder.build();
    }

    private static Bitmap loadBitmap(final Context context, @DrawableRes final int resourceId)
            throws InitializationException {
        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        // decodeResource returns null on failure rather than throwing, so that is checked here.
        if (bitmap == null) {
            String resourceTarget = "unknown";
            // Name lookup is only for the message; its own failure is logged and "unknown" is
            // used.
            try {
                resourceTarget = context.getResources().getResourceName(resourceId);
            } catch (final Resources.NotFoundException e) {
                LogUtil.e(TAG, "Unable to get resource name", e);
            }

            throw new InitializationException("Unable to load bitmap from " + resourceTarget);
        }
        return bitmap;
    }
}
