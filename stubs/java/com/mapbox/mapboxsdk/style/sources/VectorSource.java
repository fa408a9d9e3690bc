/*
 * Stand-in for the Mapbox Maps SDK for Android's vector tile source (com.mapbox.mapboxsdk.style.sources.VectorSource).
 * The real map's engine fetches and decodes the tiles; the stand-in fetches nothing, so its vector sources hold no
 * features.
 */
package com.mapbox.mapboxsdk.style.sources;

/**
 * A source of vector tiles.
 */
public class VectorSource extends Source {

    private final TileSet tileSet;

    public VectorSource(String id, TileSet tileSet) {
        super(id);
        this.tileSet = tileSet;
    }

    @Override
    public String toString() {
        return "VectorSource{id=" + getId() + ", " + tileSet + '}';
    }
}
