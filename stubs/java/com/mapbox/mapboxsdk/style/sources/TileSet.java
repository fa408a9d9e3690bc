/*
 * Stand-in for the Mapbox Maps SDK for Android's tile set (com.mapbox.mapboxsdk.style.sources.TileSet): the tile URL
 * templates of a tiled source, with its zoom range and bounds.
 */
package com.mapbox.mapboxsdk.style.sources;

import java.util.Arrays;
import java.util.List;

/**
 * What a tiled source fetches its tiles from.
 */
public class TileSet {

    private final String tileJson;
    private final List<String> tiles;
    private float minZoom;
    private float maxZoom = 22;
    private Float[] bounds;

    public TileSet(String tileJson, String... tiles) {
        this.tileJson = tileJson;
        this.tiles = Arrays.asList(tiles);
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * @param bounds west, south, east and north, in degrees
     */
    public void setBounds(Float... bounds) {
        this.bounds = bounds;
    }

    @Override
    public String toString() {
        return "TileSet{tileJson=" + tileJson + ", tiles=" + tiles + ", zoom=" + minZoom + "-" + maxZoom
                + ", bounds=" + Arrays.toString(bounds) + '}';
    }
}
