/*
 * Holds the features loaded for one request and its load state. onComplete fills the collection
 * and marks it loaded, onNoData marks it loaded with no features, onError marks it failed, and
 * retry clears only the failure.
 */
package com.weather.pangea.layer.overlay;

import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.feature.Feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import net.jcip.annotations.NotThreadSafe;

/**
 * A class to contain features associated with a time/error state.
 */
@NotThreadSafe
class FeatureTimeBucket {

  private final FeaturePool featurePool;
  private final Collection<Feature> features = new ArrayList<>();
  private volatile boolean loaded;
  private volatile boolean failed;

  FeatureTimeBucket(final FeaturePool featurePool) {
    this.featurePool = Preconditions.checkNotNull(featurePool, "featurePool cannot be null");
  }

  /**
   * After onError and then retry, this returns false, so the request is needed again. Once loaded
   * is set, nothing here clears it, so a loaded bucket stays complete.
   */
  public boolean isLoadComplete() {
    return loaded || failed;
  }

  public Collection<Feature> getFeatures() {
    return Collections.unmodifiableCollection(features);
  }

  void onComplete(final Iterable<Feature> features) {
    for (final Feature feature : features) {
      // The stored instance is the one the pool returns, not the incoming feature. A second
      // onComplete appends to what is already held.
      this.features.add(this.featurePool.getFeature(feature));
    }
    this.loaded = true;
  }

  void onNoData() {
    this.loaded = true;
  }

  void onError() {
    failed = true;
  }

  void retry() {
    failed = false;
  }
}
