package com.weather.pangea.render.tile;

import android.graphics.Bitmap;
import android.support.annotation.ColorInt;

import com.weather.pangea.graphics.MapGraphics;
import com.weather.pangea.internal.Preconditions;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Handles setting the style of the particles. It sets the sprite and palette for the particle system.
 *
 */
@NotThreadSafe
class ParticleStyler {
    /**
     * The smallest particle extent is half the sprite size in each dimension.
     */
    private static final float PARTICLE_MIN_EXTENT_SCALE = 0.5F;
    @Nullable
    private MapGraphics.ParticleSystem particleSystem;
    @Nullable
    private Bitmap sprite;
    @Nullable
    private Bitmap palette;

    /**
     * Sets the {@link MapGraphics.ParticleSystem} that particle styles will be applied to.
     *
     * @param particleSystem the custom particle system
     */
    void setParticleSystem(@Nullable final MapGraphics.ParticleSystem particleSystem) {
        this.particleSystem = particleSystem;

        if (particleSystem != null) {
            if (sprite != null) {
                particleSystem.setSpriteSheet(sprite);
            }

            if (palette != null) {
                particleSystem.setTemperaturePalette(palette);
            }

            // Runs after the sprite is applied because the minimum extent is taken from the sprite
            // size.
            adjustParticleMinExtent();
        }
    }

    /**
     * Sets the sprite to be used for each particle.
     *
     * @param sprite the sprite
     */
    void setSpriteSheet(final Bitmap sprite) {
        this.sprite = Preconditions.checkNotNull(sprite, "sprite cannot be null");
        if (particleSystem != null) {
            particleSystem.setSpriteSheet(sprite);
            adjustParticleMinExtent();
        }
    }

    /**
     * Sets the particles to be rendered as a specific color.
     *
     * @param color the color
     */
    void setColor(@ColorInt final int color) {
        // A one-pixel palette draws every particle in that single color.
        final int[] intArray = {color};
        final Bitmap bitmap = Bitmap.createBitmap(intArray, 1, 1, Bitmap.Config.ARGB_8888);
        setTemperaturePalette(bitmap);
    }

    /**
     * Sets the palette to be used for representing particles.
     *
     * @param palette bitmap containing the palette colors
     */
    void setTemperaturePalette(final Bitmap palette) {
        this.palette = Preconditions.checkNotNull(palette, "palette cannot be null");
        if (particleSystem != null) {
            particleSystem.setTemperaturePalette(palette);
        }
    }

    /**
     * Only called while a particle system is set.
     */
    private void adjustParticleMinExtent() {
        if (sprite != null) {
            particleSystem.setParticleMinExtent(sprite.getWidth() * PARTICLE_MIN_EXTENT_SCALE,
                sprite.getHeight() * PARTICLE_MIN_EXTENT_SCALE);
        }
    }
}
