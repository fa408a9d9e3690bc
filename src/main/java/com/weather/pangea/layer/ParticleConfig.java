package com.weather.pangea.layer;

import android.support.annotation.RawRes;

import com.weather.pangea.R;

import net.jcip.annotations.Immutable;

/**
 * Used for setting the particle configuration when creating a {@link PangeaLayers#windstreamLayer}
 */
@Immutable
public enum ParticleConfig {
    /**
     * Particle lines
     */
    LINES(R.raw.windstream_lines),

    /**
     * Particle Sprites
     */
    SPRITE(R.raw.windstream_sprites);

    @RawRes
    private final int resourceId;

    /**
     * Each constant binds the raw GLSL resource that windstreamLayer loads as vertex source.
     */
    ParticleConfig(@RawRes int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Fetches the Android resource id associated with this config.
     *
     * @return The raw resource id associated with this config.
     */
    @RawRes
    public int getResourceId() {
        return resourceId;
    }
}
