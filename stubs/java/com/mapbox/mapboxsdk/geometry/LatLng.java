/*
 * Stand-in for the Mapbox Maps SDK for Android's geographical point (com.mapbox.mapboxsdk.geometry.LatLng): the
 * latitude and longitude, in degrees, that the map's projection and click listeners use.
 */
package com.mapbox.mapboxsdk.geometry;

/**
 * A point on the map, in degrees.
 */
public class LatLng {

    private final double latitude;
    private final double longitude;

    /**
     * Unlike the SDK's LatLng, this does not throw on NaN or a latitude beyond ±90.
     */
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
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLng)) {
            return false;
        }
        LatLng other = (LatLng) o;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString() {
        return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
