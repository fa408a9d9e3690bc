package com.weather.pangea.layer.overlay;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.internal.Preconditions;

import javax.annotation.CheckForNull;

/**
 * Base class for feature layer builders
 * @param <BuilderT> The builder type
 */
abstract class AbstractFeatureLayerBuilder<BuilderT extends AbstractFeatureLayerBuilder<BuilderT>> extends
        AbstractOverlayRenderedLayerBuilder<BuilderT> {

    private FeatureFilterer featureFilterer;
    private FeatureSorter featureSorter;
    private FeatureStyler featureStyler;
    private FeatureComputer featureComputer;
    private FeatureSet featureSet;
    private FeatureStylePipeline stylePipeline;


    protected AbstractFeatureLayerBuilder(PangeaConfig pangeaConfig) {
        super(pangeaConfig);
        // A fresh FeatureSet is created per builder so the layer has one even when setFeatureSet
        // is never called; it shares the config's event bus.
        featureSet = new FeatureSet(pangeaConfig.getEventBus());
    }

    /**
     * Sets the feature filterer. If not set, a DefaultFeatureFilterer will be used.
     *
     * @param featureFilterer The filterer to set; may not be null
     * @return This builder
     * @see #setFeatureStyler(FeatureStyler)
     * @see #setFeatureSorter(FeatureSorter)
     */
    public BuilderT setFeatureFilterer(FeatureFilterer featureFilterer) {
        this.featureFilterer = Preconditions.checkNotNull(featureFilterer, "featureFilterer cannot be null");
        return getThis();
    }

    /**
     * Sets the feature sorter. If not set, a DefaultFeatureSorter will be used.
     *
     * @param featureSorter The sorter to set; may not be null
     * @return This builder
     * @see #setFeatureStyler(FeatureStyler)
     * @see #setFeatureFilterer(FeatureFilterer)
     */
    public BuilderT setFeatureSorter(FeatureSorter featureSorter) {
        this.featureSorter = Preconditions.checkNotNull(featureSorter, "featureSorter cannot be null");
        return getThis();
    }

    /**
     * Sets the feature styler. If not set, a DefaultFeatureStyler will be used.
     *
     * @param featureStyler The styler to set; may not be null
     * @return This builder
     * @see #setFeatureSorter(FeatureSorter)
     * @see #setFeatureFilterer(FeatureFilterer)
     */
    public BuilderT setFeatureStyler(FeatureStyler featureStyler) {
        this.featureStyler = Preconditions.checkNotNull(featureStyler, "featureStyler cannot be null");
        return getThis();
    }

    /**
     * Sets the Feature Computer. If not set, a DefaultFeatureComputer will be used.
     *
     * @param featureComputer The Feature Computer to set; may not be null
     * @return This builder
     */
    public BuilderT setFeatureComputer(FeatureComputer featureComputer) {
        this.featureComputer = Preconditions.checkNotNull(featureComputer, "featureComputer cannot be null");
        return getThis();
    }

    /**
     * Gets the FeatureComputer, or null if not set
     *
     * @return The FeatureComputer
     */
    @CheckForNull
    FeatureComputer getFeatureComputer() {
        return featureComputer;
    }

    /**
     * Gets the feature set
     *
     * @return The feature set
     */
    FeatureSet getFeatureSet() {
        return featureSet;
    }

    /**
     * Sets the feature set
     *
     * @param featureSet The feature set to set
     * @return This builder
     */
    BuilderT setFeatureSet(FeatureSet featureSet) {
        // No null check here, unlike the public setters; callers must pass a non-null set or
        // getFeatureSet will return null.
        this.featureSet = featureSet;
        return getThis();
    }

    /**
     * Gets the FeatureStylePipeline, or null of one is not set
     *
     * @return The FeatureStylePipeline
     */
    @CheckForNull
    FeatureStylePipeline getStylePipeline() {
        return stylePipeline;
    }

    /**
     * Sets the FeatureStylePipeline
     * @param stylePipeline The pipeline to set
     * @return This builder
     */
    BuilderT setStylePipeline(FeatureStylePipeline stylePipeline) {
        // Null is accepted and means createDefaultValues will build a pipeline from the filterer,
        // sorter and styler.
        this.stylePipeline = stylePipeline;
        return getThis();
    }

    /**
     * Returns null until set or until createDefaultValues runs without a supplied pipeline.
     */
    FeatureFilterer getFeatureFilterer() {
        return featureFilterer;
    }

    FeatureSorter getFeatureSorter() {
        return featureSorter;
    }

    FeatureStyler getFeatureStyler() {
        return featureStyler;
    }

    /**
     * Fills in defaults only for what was not set. When a style pipeline was supplied, the
     * filterer, sorter and styler are left as they are (possibly null), because the pipeline is
     * used instead of them.
     */
    protected void createDefaultValues() {
        if (featureComputer == null) {
            featureComputer = new DefaultFeatureComputer();
        }
        if (stylePipeline == null) {
            if (featureFilterer == null) {
                featureFilterer = new DefaultFeatureFilterer();
            }
            if (featureSorter == null) {
                featureSorter = new DefaultFeatureSorter();
            }
            if (featureStyler == null) {
                featureStyler = new DefaultFeatureStyler();
            }
            // Built only when no pipeline was supplied, from the set or default filterer, sorter
            // and styler; later changes to those fields do not reach this pipeline.
            stylePipeline = new FeatureStylePipeline(featureFilterer, featureSorter, featureStyler);
        }
    }

}
