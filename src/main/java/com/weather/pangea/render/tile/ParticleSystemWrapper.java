/*
 * Holds the XML for one particle system, creates that system through the graphics wrapper when
 * initialize is called, and binds it to the generator, styler and updater, which are exposed by
 * getters. Call initialize before expecting the helpers to drive anything, since until then they
 * hold no system. An invalid system is logged and kept but never bound. Destroy releases the
 * system, unbinds all three helpers and clears the field, so initialize can be called again
 * afterwards.
 */
package com.weather.pangea.render.tile;

import com.weather.pangea.graphics.MapGraphics;
import com.weather.pangea.internal.LogUtil;
import com.weather.pangea.internal.Preconditions;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
@SuppressWarnings("PMD.UnusedPrivateField")
class ParticleSystemWrapper {
    private static final String TAG = "ParticleSystemWrapper";

    private final String particleSystemXml;
    private final GraphicsWrapper graphics;
    /**
     * Created eagerly with the wrapper, and stay unbound until initialize supplies a valid system.
     */
    private final ParticleGenerator generator = new ParticleGenerator();
    private final ParticleStyler styler = new ParticleStyler();
    private final ParticleUpdater updater = new ParticleUpdater();
    /**
     * Null before initialize and after destroy; it may hold an invalid system between the two.
     */
    private MapGraphics.ParticleSystem particleSystem;

    ParticleSystemWrapper(final String particleSystemXml, final GraphicsWrapper graphics) {
        this.particleSystemXml = Preconditions.checkNotNull(particleSystemXml, "particleSystemXml cannot be null");
        this.graphics = Preconditions.checkNotNull(graphics, "graphics cannot be null");
    }

    void initialize() {
        particleSystem = graphics.createParticleSystem(particleSystemXml);
        // An invalid system is still kept in the field, so isInitialized reports true while
        // isParticleSystemUsable reports false.
        if (particleSystem.isValid()) {
            generator.setParticleSystem(particleSystem);
            styler.setParticleSystem(particleSystem);
            updater.setParticleSystem(particleSystem);
        } else {
            LogUtil.e(TAG, "Unable to load particle system from %s", particleSystemXml);
        }
    }

    ParticleGenerator getGenerator() {
        return generator;
    }

    ParticleStyler getStyler() {
        return styler;
    }

    ParticleUpdater getUpdater() {
        return updater;
    }

    /**
     * True once initialize has run, even when the created system was invalid.
     */
    boolean isInitialized() {
        return particleSystem != null;
    }

    void destroy() {
        // Only a valid system is destroyed, but the helpers are unbound in every case so none
        // keeps a reference to the released system.
        if (isParticleSystemUsable()) {
            particleSystem.destroy();
        }
        generator.setParticleSystem(null);
        styler.setParticleSystem(null);
        updater.setParticleSystem(null);
        particleSystem = null;
    }

    boolean isParticleSystemUsable() {
        return particleSystem != null && particleSystem.isValid();
    }
}
