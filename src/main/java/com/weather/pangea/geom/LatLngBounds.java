package com.weather.pangea.geom;

import com.weather.pangea.internal.Preconditions;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * A latitude/longitude box given by its north-east and south-west corners. A box whose west
 * longitude is greater than its east longitude crosses the antimeridian.
 */
@Immutable
public class LatLngBounds {

    /**
     * The whole world.
     */
    public static final LatLngBounds WORLD = new LatLngBounds(new LatLng(90.0, 180.0), new LatLng(-90.0, -180.0));

    private final LatLng northEast;
    private final LatLng southWest;

    /**
     * The corners are not checked against each other; a west longitude greater than the east one
     * is read as crossing the antimeridian.
     */
    public LatLngBounds(LatLng northEast, LatLng southWest) {
        this.northEast = Preconditions.checkNotNull(northEast, "northEast cannot be null");
        this.southWest = Preconditions.checkNotNull(southWest, "southWest cannot be null");
    }

    public LatLng getNorthEast() {
        return northEast;
    }

    public LatLng getSouthWest() {
        return southWest;
    }

    /**
     * @return the middle of the box (across the antimeridian when the box crosses it)
     */
    public LatLng getCenter() {
        double west = southWest.getLongitude();
        double east = northEast.getLongitude();
        // A box crossing the antimeridian has east < west. Adding 360 makes the span run eastward,
        // e.g. west 170 and east -170 become east 190, for a centre of 180.
        if (east < west) {
            east += 360.0;
        }
        double longitude = (west + east) / 2.0;
        // Wraps back into range, e.g. west 160 and east -120 give 200, which becomes -160.
        if (longitude > 180.0) {
            longitude -= 360.0;
        }
        return new LatLng((northEast.getLatitude() + southWest.getLatitude()) / 2.0, longitude);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LatLngBounds that = (LatLngBounds) o;
        return northEast.equals(that.northEast) && southWest.equals(that.southWest);
    }

    @Override
    public int hashCode() {
        return 31 * northEast.hashCode() + southWest.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{northEast=" + northEast + ", southWest=" + southWest + '}';
    }
}
