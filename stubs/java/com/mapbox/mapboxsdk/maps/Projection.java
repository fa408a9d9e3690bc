/*
 * Stand-in for the Mapbox Maps SDK for Android's projection (com.mapbox.mapboxsdk.maps.Projection): real Web-Mercator
 * positions on the map view from its camera (centre and zoom, no bearing or tilt) and its size, with the SDK's
 * 512 px world at zoom 0, times the screen density.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Turns map points into view pixels and back.
 */
public class Projection {

    private static final double TILE_SIZE = 512;
    private static final double MAX_LATITUDE = 85.05112878;

    private final MapboxMap map;
    private final MapView mapView;

    Projection(MapboxMap map, MapView mapView) {
        this.map = map;
        this.mapView = mapView;
    }

    /**
     * @return the pixel of the view where the point is (outside the view when the point is off screen)
     */
    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double worldSize = worldSize(camera);
        double x = (mercatorX(latLng.getLongitude()) - mercatorX(camera.target.getLongitude())) * worldSize;
        double y = (mercatorY(latLng.getLatitude()) - mercatorY(camera.target.getLatitude())) * worldSize;
        return new PointF((float) (x + mapView.getWidth() / 2.0), (float) (y + mapView.getHeight() / 2.0));
    }

    /**
     * @return the point of the map at the pixel of the view
     */
    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double worldSize = worldSize(camera);
        double x = mercatorX(camera.target.getLongitude()) + (point.x - mapView.getWidth() / 2.0) / worldSize;
        double y = mercatorY(camera.target.getLatitude()) + (point.y - mapView.getHeight() / 2.0) / worldSize;
        double longitude = x * 360 - 180;
        longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, longitude);
    }

    private double worldSize(CameraPosition camera) {
        return TILE_SIZE * Math.pow(2, camera.zoom) * mapView.getResources().getDisplayMetrics().density;
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
