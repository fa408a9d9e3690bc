package com.weather.pangea.layer;

/**
 * What a layer failed to get.
 */
public enum FailureType {
    /** The data of one or more tiles. */
    TILE_RETRIEVAL,
    /** The info (valid times, levels of detail) of its products. */
    PRODUCT_INFO_RETRIEVAL
}
