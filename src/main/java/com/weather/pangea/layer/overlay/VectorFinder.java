package com.weather.pangea.layer.overlay;

import com.weather.pangea.geom.LatLng;
import com.weather.pangea.model.feature.Feature;

import java.util.List;

import javax.annotation.CheckForNull;

/**
 * A layer whose vectors (the features of vector tiles) can be hit tested.
 */
public interface VectorFinder {

    /**
     * @return the topmost vector touched at the location, or null
     */
    @CheckForNull
    Feature findVectorTouchedAt(LatLng location);

    /**
     * @return the vectors at the location
     */
    List<Feature> findVectorsAt(LatLng location);
}
