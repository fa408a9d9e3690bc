/*
 * Holds a latitude and longitude pair as an immutable value with no range checks, so out-of-range
 * degrees are kept as given.
 */
package com.weather.pangea.geom;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * A geographical point, in degrees.
 */
@Immutable
public class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LatLng latLng = (LatLng) o;
        // Uses Double.compare instead of ==, so NaN equals NaN and 0.0 differs from -0.0, matching
        // hashCode, which hashes the raw bits.
        return Double.compare(latLng.latitude, latitude) == 0 && Double.compare(latLng.longitude, longitude) == 0;
    }

    @Override
    public int hashCode() {
        // Folds each double's 64 bits into 32 by XOR of its two halves, the same scheme as
        // Double.hashCode.
        long bits = Double.doubleToLongBits(latitude);
        int result = (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(longitude);
        return 31 * result + (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return "LatLng{" + latitude + ", " + longitude + '}';
    }
}
