package com.weather.pangea.layer.overlay;

import com.weather.pangea.event.CameraChangedEvent;
import com.weather.pangea.event.LayerCameraChangedEvent;
import com.weather.pangea.geom.LatLng;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.AbstractLayer;
import com.weather.pangea.model.feature.Feature;
import com.weather.pangea.model.overlay.Overlay;
import com.weather.pangea.render.overlay.OverlayRenderer;

import java.util.Collection;
import java.util.List;

import javax.annotation.CheckForNull;

import net.jcip.annotations.NotThreadSafe;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A {@link com.weather.pangea.layer.Layer} which renders its contents from a set of {@link com.weather.pangea.model.feature.Feature}s.
 */
@NotThreadSafe
public class FeatureLayer extends AbstractLayer<OverlayRenderer> implements FeatureFinder, OverlayFinder {

        protected final EventBus eventBus;
        private final float opacityThreshold;
        private final FeatureSet featureSet;
        private final FeatureStylePipeline stylePipeline;
        protected final FeatureComputer featureComputer;

        FeatureLayer(AbstractFeatureLayerBuilder<?> builder) {
            super(Preconditions.checkNotNull(builder.getLayerId()),
                  Preconditions.checkNotNull(builder.getRenderer()));
            eventBus = builder.getPangeaConfig().getEventBus();
            opacityThreshold = builder.getOpacityThreshold();
            featureSet = builder.getFeatureSet();
            stylePipeline = builder.getStylePipeline();
            featureComputer = builder.getFeatureComputer();
            renderer.initialize(builder.getPangeaConfig());
        }

        /**
         * Adds the given features to the existing features in the layer.
         */
        public void addAllFeatures(Iterable<Feature> features) {
            // The feature set reports whether anything changed. Computing and rendering are
            // skipped when nothing did.
            boolean featuresAdded = featureSet.addFeatures(features);
            if (featuresAdded) {
                // Every given feature is processed, including ones that were already in the set.
                computeValues(features);
                render();
            }
        }

        /**
         * Removes any features from this layer that are also included in the given Iterable.
         */
        public void removeAllFeatures(Iterable<Feature> features) {
            boolean featuresRemoved = featureSet.removeFeatures(features);
            if (featuresRemoved) {
                render();
            }
        }

        /**
         * Remove all features from this layer so that it has no features.
         */
        public void clearFeatures() {
            boolean featuresCleared = featureSet.clear();
            if (featuresCleared) {
                render();
            }
        }

        /**
         * Sets all features for this layer, overwriting all previous features.
         */
        public void setFeatures(Iterable<Feature> features) {
            // The set is cleared before adding, so a repeated call with the same features still
            // re-renders.
            boolean featuresCleared = featureSet.clear();
            boolean featuresAdded = featureSet.addFeatures(features);
            if (featuresCleared || featuresAdded) {
                computeValues(features);
                render();
            }
        }

        /**
         * Removes any features from this layer that are also included in the given Iterable. Adds all of the
         * given features to the existing features in this layer. The removal and adding is done with a single
         * update.
         */
        protected void addRemoveFeatures(Iterable<Feature> toAdd, Iterable<Feature> toRemove) {
            // Removal runs first, so a feature that is both removed and added ends up present.
            boolean featuresRemoved = featureSet.removeFeatures(toRemove);
            boolean featuresAdded = featureSet.addFeatures(toAdd);
            if (featuresRemoved || featuresAdded) {
                // Computes values only for the added features. Removed ones keep the layer and the
                // computed values already set on them.
                computeValues(toAdd);
                render();
            }
        }

        /**
         * Requests a re-render of this layer's features. This should be called anytime the features stored
         * in this layer have been updated in a way that requires the style to be re-applied. Note that methods
         * which add or remove features call this method implicitly, so no further call to this method is needed.
         */
        public void updateOverlays() {
            render();
        }

        /**
         * Processes this layer's features into overlays and sends them to the renderer.
         */
        private void render() {
            List<Overlay> overlays = stylePipeline.process(featureSet.getFeatures());
            renderer.setOverlays(overlays);
        }

    /**
     * Claims each feature for this layer. Computed values are created only once, on the first add,
     * and existing ones are not recomputed.
     */
    private void computeValues(Iterable<Feature> features) {
            for (Feature feature : features) {
                feature.setLayer(this);
                if (feature.getComputed() == null) {
                    feature.setComputed(featureComputer.compute(feature));
                }
            }
    }

    /**
     * Returns an Iterable set of all of the features that are in this layer. The return value of this
     * method is not thread safe.
     */
    public Iterable<Feature> getFeatures() {
        return featureSet.getFeatures();
    }

    /**
     * Returns a collection of features whose bounds are contained completely within the given bounds.
     * The return value of this method is not thread safe.
     */
    @Override
    public Collection<Feature> findFeaturesAt(LatLngBounds bounds) {
        return featureSet.findFeaturesAt(bounds);
    }

    /**
     * Returns the topmost overlay at the specified latitude/longitude, or null if the overlay at that coordinate
     * is transparent.
     */
    @Override
    @CheckForNull
    public Overlay findOverlayTouchedAt(LatLng latLng) {
        return renderer.getOverlayTouchedAt(latLng, opacityThreshold);
    }

    /**
     * Returns a list of all of the overlays at the specified latitude/longitude, ordered by their Y-Index.
     * The overlay at the end of the list is the topmost overlay.
     */
    @Override
    public List<Overlay> findOverlaysAt(LatLng latLng) {
        return renderer.getOverlaysAt(latLng, opacityThreshold);
    }

    /**
     * Places this layer onto the event bus.
     */
    @Override
    public void register() {
        eventBus.register(this);
    }

    /**
     * Removes this layer from the event bus.
     */
    @Override
    public void unregister() {
        eventBus.unregister(this);
    }

    /**
     * Clears all of the features in this layer before destroying it.
     */
    @Override
    public void destroy() {
        // Clears the set directly without rendering, since the layer is being torn down.
        featureSet.clear();
        super.destroy();
    }

    /**
     * Gets the renderer for this layer to process any new updates.
     */
    @Override
    public void update() {
        renderer.processUpdates();
    }

    /**
     * Updates the screen bounds when the camera changes, re-renders if the style pipeline could not process
     * before, and posts a {@link LayerCameraChangedEvent}.
     * @param event event camera changed
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onCameraChange(CameraChangedEvent event) {
        // Checked before the bounds are set. If the pipeline could not process earlier, the
        // features are rendered now that bounds exist.
        boolean alreadyRendered = stylePipeline.canProcess();
        updateScreenBounds(event.getScreenBounds());
        if (!alreadyRendered) {
            render();
        }
        eventBus.post(new LayerCameraChangedEvent(this, event.getScreenBounds()));
    }

    /**
     * Sets the current screen bounds for the FeatureStylePipeline and updates the OverlayRenderer.
     * @param screenBounds the new ScreenBounds for the layer
     */
    protected void updateScreenBounds(ScreenBounds screenBounds) {
        stylePipeline.setScreenBounds(screenBounds);
        renderer.update(screenBounds.getBounds(), screenBounds.getZoom());
    }

}
