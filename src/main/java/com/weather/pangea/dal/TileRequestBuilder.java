/*
 * Gathers what a TileRequest needs. The layer id and screen bounds are fixed at construction,
 * download units are appended as they are added, and the level of detail and layer bounds are
 * optional. build passes the builder to TileRequest's constructor, which copies the unit list, so
 * units added afterwards leave earlier requests unchanged.
 */
package com.weather.pangea.dal;

import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builds a {@link TileRequest} for a layer and what the map shows. The target level of detail
 * defaults to the map's zoom.
 */
@NotThreadSafe
public class TileRequestBuilder {
    private final String id;
    private final ScreenBounds screenBounds;
    /**
     * Units accumulate across calls and duplicates are kept. The order here does not set download
     * order, because TileRequest sorts the units by position.
     */
    private final List<TileDownloadUnit> tileDownloadUnits = new ArrayList<>();
    private int targetLevelOfDetail;
    @Nullable private LatLngBounds layerBounds;

    public TileRequestBuilder(String id, ScreenBounds screenBounds) {
        this.id = Preconditions.checkNotNull(id, "id cannot be null");
        this.screenBounds = Preconditions.checkNotNull(screenBounds, "screenBounds cannot be null");
        // Taken from the screen zoom once, at construction. Calling setTargetLevelOfDetail later
        // overrides it.
        this.targetLevelOfDetail = screenBounds.getZoom();
    }

    /**
     * The units are appended in the collection's iteration order, after any added before.
     */
    public TileRequestBuilder addAllTilesToDownload(Collection<TileDownloadUnit> units) {
        tileDownloadUnits.addAll(Preconditions.checkNotNull(units, "units cannot be null"));
        return this;
    }

    public TileRequestBuilder setTargetLevelOfDetail(int targetLevelOfDetail) {
        this.targetLevelOfDetail = targetLevelOfDetail;
        return this;
    }

    /**
     * Null means no bounds: TileRequest then covers the whole world and filters no tiles by layer
     * area.
     */
    public TileRequestBuilder setLayerBounds(@Nullable LatLngBounds layerBounds) {
        this.layerBounds = layerBounds;
        return this;
    }

    String getId() {
        return id;
    }

    ScreenBounds getScreenBounds() {
        return screenBounds;
    }

    /**
     * Returns the live list, not a copy; TileRequest makes its own copy.
     */
    List<TileDownloadUnit> getTileDownloadUnits() {
        return tileDownloadUnits;
    }

    int getTargetLevelOfDetail() {
        return targetLevelOfDetail;
    }

    @CheckForNull
    LatLngBounds getLayerBounds() {
        return layerBounds;
    }

    public TileRequest build() {
        return new TileRequest(this);
    }
}
