/*
 * Stand-in for the Mapbox Maps SDK for Android's style source (com.mapbox.mapboxsdk.style.sources.Source): data the
 * map's style layers draw, known to the map by its id.
 */
package com.mapbox.mapboxsdk.style.sources;

/**
 * A source of the map's style.
 */
public abstract class Source {

    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
