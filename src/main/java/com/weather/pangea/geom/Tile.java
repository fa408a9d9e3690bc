package com.weather.pangea.geom;

import com.weather.pangea.internal.Preconditions;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * A web-mercator ("slippy map") tile: at zoom {@code z} the world is a grid of 2^z by 2^z tiles,
 * x growing eastwards from the antimeridian and y growing southwards from the north edge.
 */
@Immutable
public final class Tile {

    /**
     * The latitude at which the web-mercator projection stops.
     */
    public static final double MAX_LATITUDE = 85.05112877980659;

    /**
     * Tolerance for points on a tile edge, so that the bounds of a tile map back to that tile only.
     */
    private static final double EDGE_EPSILON = 1e-9;

    private final int x;
    private final int y;
    private final int zoom;

    private Tile(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    /**
     * @param zoom the zoom level (0 to 30)
     * @return the number of tiles in a row (or a column) at that zoom level
     */
    public static int tilesPerDimension(int zoom) {
        // 1 << 31 would overflow int to a negative number, so 30 is the highest zoom.
        Preconditions.checkArgument(zoom >= 0 && zoom < 31, "zoom %s is out of range", zoom);
        return 1 << zoom;
    }

    public static Tile fromCoordinates(int x, int y, int zoom) {
        int count = tilesPerDimension(zoom);
        Preconditions.checkArgument(x >= 0 && x < count && y >= 0 && y < count,
            "tile %s/%s is outside of zoom %s", x, y, zoom);
        return new Tile(x, y, zoom);
    }

    /**
     * @return the tile at {@code zoom} that holds the given point
     */
    public static Tile fromLatLon(LatLng latLng, int zoom) {
        int count = tilesPerDimension(zoom);
        // Clamping keeps longitude 180 and points past MAX_LATITUDE inside the grid, e.g. at zoom
        // 1, longitude 180 gives x 2, which is clamped to 1.
        int tileX = clamp((int) Math.floor(longitudeToX(latLng.getLongitude(), count)), count);
        int tileY = clamp((int) Math.floor(latitudeToY(latLng.getLatitude(), count)), count);
        return new Tile(tileX, tileY, zoom);
    }

    /**
     * The tiles at {@code level} that cover the bounds. A point on the east or south edge of a tile
     * does not bring in the next tile.
     */
    public static TileGrid tilesInBounds(LatLngBounds bounds, int level) {
        int count = tilesPerDimension(level);
        LatLng northEast = bounds.getNorthEast();
        LatLng southWest = bounds.getSouthWest();
        // Adding the epsilon keeps a west edge that lands just under a tile border through
        // rounding in the tile that starts at that border.
        int minX = clamp((int) Math.floor(longitudeToX(southWest.getLongitude(), count) + EDGE_EPSILON), count);
        // Ceil minus one gives the last column the east edge reaches into. An edge exactly on a
        // border (x 2.0) gives 1, not 2, and the epsilon does the same for rounding just above it.
        int maxX = clamp((int) Math.ceil(longitudeToX(northEast.getLongitude(), count) - EDGE_EPSILON) - 1, count);
        // The north edge gives the top row and the south edge the bottom row, because y grows
        // southwards.
        int minY = clamp((int) Math.floor(latitudeToY(northEast.getLatitude(), count) + EDGE_EPSILON), count);
        int maxY = clamp((int) Math.ceil(latitudeToY(southWest.getLatitude(), count) - EDGE_EPSILON) - 1, count);

        int width;
        if (northEast.getLongitude() < southWest.getLongitude()) {
            // crosses the antimeridian: from minX eastwards around the world to maxX
            width = Math.min(maxX - minX + count, count - 1) + 1;
        } else {
            // The max with 0 keeps at least one column when the epsilons push maxX below minX, as
            // for a zero-width box lying on a border.
            width = Math.max(maxX - minX, 0) + 1;
        }
        // The same floor of one row applies when maxY falls below minY.
        int height = Math.max(maxY - minY, 0) + 1;
        return new TileGrid(minX, minY, width, height, level);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }

    /**
     * @return the area covered by this tile
     */
    public LatLngBounds getBounds() {
        int count = tilesPerDimension(zoom);
        // x + 1 is the east edge and y + 1 the south edge, because y grows southwards.
        return new LatLngBounds(new LatLng(yToLatitude(y, count), xToLongitude(x + 1, count)),
            new LatLng(yToLatitude(y + 1, count), xToLongitude(x, count)));
    }

    /**
     * @param count the number of tiles in a row at the zoom level (1 for the world's width)
     * @return the tile column the longitude falls in, with its fraction, from the antimeridian
     */
    public static double longitudeToX(double longitude, int count) {
        return (longitude + 180.0) / 360.0 * count;
    }

    /**
     * @param count the number of tiles in a column at the zoom level (1 for the world's height)
     * @return the tile row the latitude (clamped to {@link #MAX_LATITUDE}) falls in, with its
     * fraction, from the north edge
     */
    public static double latitudeToY(double latitude, int count) {
        // Clamping keeps y finite; at ±90 the tan and secant terms blow up.
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * count;
    }

    private static double xToLongitude(int tileX, int count) {
        return tileX * 360.0 / count - 180.0;
    }

    private static double yToLatitude(int tileY, int count) {
        // This is the inverse of latitudeToY: row 0 gives n = π, which is MAX_LATITUDE, and row
        // count gives -π.
        double n = Math.PI - 2.0 * Math.PI * tileY / count;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private static int clamp(int value, int count) {
        return Math.max(0, Math.min(count - 1, value));
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Tile tile = (Tile) o;
        return x == tile.x && y == tile.y && zoom == tile.zoom;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * x + y) + zoom;
    }

    @Override
    public String toString() {
        return "Tile{" + zoom + '/' + x + '/' + y + '}';
    }
}
