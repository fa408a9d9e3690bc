package com.weather.pangea.render.tile;

import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.graphics.MapGraphics;
import com.weather.pangea.internal.Preconditions;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Generates settings for a particle system.
 */
@NotThreadSafe
class ParticleGenerator {
    /**
     * Caps fade-in so it ends just before the end of the particle's duration.
     */
    private static final float MAX_DURATION_PERCENT = 0.99f;
    private static final float MILLIS_IN_SECOND = 1000f;
    @Nullable
    private MapGraphics.ParticleSystem particleSystem;
    @Nullable
    private Long duration;
    @Nullable
    private Integer emissionRate;
    @Nullable
    private Integer numberOfParticles;
    @Nullable
    private Long fadeInDuration;
    @Nullable
    private Long fadeOutDuration;
    private float durationScale = 1f;
    private LatLngBounds clipBounds = LatLngBounds.WORLD;

    /**
     * Sets the particle system.
     *
     * @param particleSystem the custom particle system
     */
    void setParticleSystem(@Nullable final MapGraphics.ParticleSystem particleSystem) {
        this.particleSystem = particleSystem;

        if (particleSystem != null) {
            if (duration != null) {
                particleSystem.setMaxDuration(duration / MILLIS_IN_SECOND);
            }

            if (emissionRate != null) {
                particleSystem.setEmissionRate(emissionRate);
            }

            if (numberOfParticles != null) {
                particleSystem.setMaxParticleCount(numberOfParticles);
            }

            updateFadeInOut();

            particleSystem.setDurationScale(durationScale);

            updateClipBounds();
        }
    }

    /**
     * Sets how long the particles will last before disappearing.
     *
     * @param duration the duration in milliseconds
     */
    void setDuration(final long duration) {
        // Zero is rejected because the fade fractions divide by the maximum duration.
        Preconditions.checkArgument(duration > 0, "duration most be greater than 0");
        this.duration = duration;

        if (particleSystem != null) {
            particleSystem.setMaxDuration(duration / MILLIS_IN_SECOND);
            // Fades are stored in milliseconds and recomputed as fractions, so the same fade time
            // covers a different share when the duration changes.
            updateFadeInOut();
        }
    }

    /**
     * Sets how many particles will be created in one second.
     *
     * @param emissionRate the emission rate
     */
    void setEmissionRate(final int emissionRate) {
        Preconditions.checkArgument(emissionRate >= 0, "emissionRate cannot be negative");
        this.emissionRate = emissionRate;

        if (particleSystem != null) {
            particleSystem.setEmissionRate(emissionRate);
        }
    }

    /**
     * Sets the maximum number of particles that will exist at one time.
     *
     * @param numberOfParticles maximum number of particles
     */
    void setMaxNumberOfParticles(final int numberOfParticles) {
        Preconditions.checkArgument(numberOfParticles >= 0, "maxNumberOfParticles cannot be negative");
        this.numberOfParticles = numberOfParticles;

        if (particleSystem != null) {
            particleSystem.setMaxParticleCount(numberOfParticles);
        }
    }

    /**
     * Sets for how long the particles will fade in.
     *
     * @param fadeInDuration the fade in time in milliseconds
     */
    void setFadeInDuration(final long fadeInDuration) {
        Preconditions.checkArgument(fadeInDuration >= 0, "fadeInDuration cannot be negative");
        this.fadeInDuration = fadeInDuration;

        if (particleSystem != null) {
            particleSystem.setFadeIn(0, calculatePercentage(fadeInDuration, MAX_DURATION_PERCENT));
        }
    }

    /**
     * Sets for how long the particles will fade out.
     *
     * @param fadeOutDuration the fade out time in milliseconds
     */
    void setFadeOutDuration(final long fadeOutDuration) {
        Preconditions.checkArgument(fadeOutDuration >= 0, "fadeOutDuration cannot be negative");
        this.fadeOutDuration = fadeOutDuration;
        if (particleSystem != null) {
            // Example: a 500 ms fade-out on a 2 s duration gives a fraction of 0.25, so the fade
            // runs from 0.75 to 0.99.
            particleSystem.setFadeOut(1 - calculatePercentage(fadeOutDuration, 1), MAX_DURATION_PERCENT);
        }
    }

    /**
     * Sets the scale for when the particle duration is changed.
     *
     * @param durationScale the duration scale
     */
    void setDurationScale(final float durationScale) {
        this.durationScale = durationScale;
        if (particleSystem != null) {
            particleSystem.setDurationScale(durationScale);
        }
    }

    /**
     * Sets the geographical boundaries to limit where the particles will be rendered.
     *
     * @param clipBounds the bounds of where particles can appear
     */
    void setClipBounds(final LatLngBounds clipBounds) {
        Preconditions.checkNotNull(clipBounds, "bounds cannot be null");
        this.clipBounds = clipBounds;
        updateClipBounds();
    }

    private void updateClipBounds() {
        if (particleSystem != null) {
            particleSystem.setClipRegion(
                (float) clipBounds.getSouthWest().getLongitude(),
                (float) clipBounds.getNorthEast().getLatitude(),
                (float) clipBounds.getNorthEast().getLongitude(),
                (float) clipBounds.getSouthWest().getLatitude());
            // Clipping is turned off only for exactly world bounds.
            particleSystem.enableClipping(!clipBounds.equals(LatLngBounds.WORLD));
        }
    }

    /**
     * Only called while a particle system is set.
     */
    private void updateFadeInOut() {

        if (fadeInDuration != null) {
            particleSystem.setFadeIn(0, calculatePercentage(fadeInDuration, MAX_DURATION_PERCENT));
        }

        if (fadeOutDuration != null) {
            particleSystem.setFadeOut(1 - calculatePercentage(fadeOutDuration, 1), MAX_DURATION_PERCENT);
        }
    }


    /**
     * Converts milliseconds to seconds over the system's maximum duration and caps the result; for
     * example, 3000 ms on a 2 s duration gives 1.5, capped to the given limit.
     */
    private float calculatePercentage(final long fadeDuration, final float defaultPercentage) {
        return Math.min(fadeDuration / MILLIS_IN_SECOND / particleSystem.getMaxDuration(),
            defaultPercentage);
    }
}
