package com.weather.pangea.render.tile;

import android.graphics.Bitmap;

import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.graphics.InterpolationKind;
import com.weather.pangea.graphics.MapGraphics;
import com.weather.pangea.internal.Preconditions;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
class ParticleUpdater {
    private static final float DEFAULT_SCALE_AT_ZOOM_ZERO = 128f;
    private static final float MINIMUM_UV_SCALE = 0.01f;
    private static final float DEFAULT_UV_SCALE = 1f;

    @Nullable
    private MapGraphics.ParticleSystem particleSystem;
    private float uvScale = DEFAULT_UV_SCALE;
    /**
     * One factor per zoom level, 0 through 31.
     */
    private final float[] scalingFactors = new float[32];

    ParticleUpdater() {
        // Example: zoom 0 gets 128, zoom 1 gets 64, zoom 7 gets 1 and zoom 8 gets 0.5.
        float scale = DEFAULT_SCALE_AT_ZOOM_ZERO;

        // Each zoom level halves the scaling factor of the previous one
        for (int i = 0; i < scalingFactors.length; ++i) {
            scalingFactors[i] = scale;
            scale /= 2;
        }
    }

    /**
     * Sets the particle system, updating it if it is non-null and setting appropriate defaults.
     * This method should be called with null to unbind when the particle system is released.
     *
     * @param particleSystem The particle system to update; may be null to indicate release
     */
    void setParticleSystem(@Nullable final MapGraphics.ParticleSystem particleSystem) {
        this.particleSystem = particleSystem;
        if (particleSystem != null) {
            particleSystem.setUvScalingFactorsInterpolation(InterpolationKind.LINEAR);
            setUvScalingFactors();
        }
    }

    /**
     * Bounds are checked even when no system is bound; with a null bitmap the system is disabled
     * rather than left showing old data.
     */
    void setUvt(@Nullable final Bitmap uvt, final LatLngBounds uvtBounds) {
        Preconditions.checkNotNull(uvtBounds, "uvtBounds cannot be null");
        if (particleSystem != null) {
            if (uvt != null) {
                // We have a valid UVT; update it then set and enable the particle system
                particleSystem.setUvt(uvt);
                // The UV and temperature maps share the same region, given as west, south, east,
                // north.
                particleSystem.setUvMapRegion(
                    (float) uvtBounds.getSouthWest().getLongitude(),
                    (float) uvtBounds.getSouthWest().getLatitude(),
                    (float) uvtBounds.getNorthEast().getLongitude(),
                    (float) uvtBounds.getNorthEast().getLatitude());
                particleSystem.setTemperatureMapRegion(
                    (float) uvtBounds.getSouthWest().getLongitude(),
                    (float) uvtBounds.getSouthWest().getLatitude(),
                    (float) uvtBounds.getNorthEast().getLongitude(),
                    (float) uvtBounds.getNorthEast().getLatitude());
                particleSystem.enable();
            } else {
                // We don't have a valid UVT; disable the particle system
                particleSystem.disable();
            }
        }
    }

    /**
     * Zero is allowed; every factor then falls to MINIMUM_UV_SCALE.
     */
    void setUvScale(final float uvScale) {
        Preconditions.checkArgument(uvScale >= 0.0f, "uvScale cannot be negative.");
        this.uvScale = uvScale;
        if (particleSystem != null) {
            setUvScalingFactors();
        }
    }

    /**
     * Sets the UV scaling factors to the value of {@link #scalingFactors} scaled by
     * {@link #uvScale}, keeping each scaled value at or above {@link #MINIMUM_UV_SCALE}.
     */
    private void setUvScalingFactors() {
        final float[] scaling = new float[scalingFactors.length];
        for (int i = 0; i < scalingFactors.length; ++i) {
            // The floor keeps deep zooms from reaching zero: with uvScale 1, zoom 14 gives
            // 128/16384 = 0.0078, raised to 0.01.
            scaling[i] = Math.max(scalingFactors[i] * uvScale, MINIMUM_UV_SCALE);
        }

        particleSystem.setUvScalingFactors(scaling);
    }
}
