package com.weather.pangea.layer.tile.internal;

import android.support.annotation.RestrictTo;

/**
 * The products of one type that a layer shows together (for instance the several radar products
 * that together make up one picture), with their settings and times.
 *
 * <p>Only its type is needed by the request generators in {@code model.tile}; the tile layers give
 * it its members.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ProductTypeGroup {
}
