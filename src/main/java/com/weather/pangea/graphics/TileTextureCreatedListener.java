package com.weather.pangea.graphics;

/**
 * Told when the native engine has made the texture of a tile from the data set on it.
 *
 * @param <T> the tile type
 */
public interface TileTextureCreatedListener<T> {

    /**
     * @param tile the tile whose texture now exists
     */
    void onTileTextureCreated(T tile);
}
