/*
 * Tests slippy-map tile math: mapping a latitude and longitude to a tile at a zoom, the latitude
 * and longitude bounds of a tile, and the TileGrid built over bounds, including bounds that cross
 * the antimeridian.
 */
package com.weather.pangea.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TileTest {

    @Test
    public void pointsMapToKnownSlippyTiles() {
        // At zoom 10 there are 1024 columns: x = floor((−0.1278 + 180) / 360 × 1024) =
        // floor(511.6…) = 511.
        assertEquals(Tile.fromCoordinates(511, 340, 10), Tile.fromLatLon(new LatLng(51.5074, -0.1278), 10));
        // At zoom 1, longitude 1 gives floor(181 / 360 × 2) = 1, and any latitude south of the
        // equator falls in row 1.
        assertEquals(Tile.fromCoordinates(1, 1, 1), Tile.fromLatLon(new LatLng(-1.0, 1.0), 1));
        // beyond the mercator limit and on the east edge the last tile is taken
        assertEquals(Tile.fromCoordinates(3, 3, 2), Tile.fromLatLon(new LatLng(-89.0, 180.0), 2));
        // Tiles per side double with each level: 2³ = 8.
        assertEquals(8, Tile.tilesPerDimension(3));
    }

    @Test
    public void boundsOfATileHoldOnlyThatTile() {
        // At zoom 3 each column spans 45°, so column 2 runs from −180 + 2 × 45 = −90 to −45; row
        // 1's north edge is the Mercator latitude of its top.
        Tile tile = Tile.fromCoordinates(2, 1, 3);
        LatLngBounds bounds = tile.getBounds();
        assertEquals(-90.0, bounds.getSouthWest().getLongitude(), 1e-9);
        assertEquals(-45.0, bounds.getNorthEast().getLongitude(), 1e-9);
        assertEquals(79.1713346, bounds.getNorthEast().getLatitude(), 1e-6);

        // Bounds taken exactly from one tile must give a grid of that tile alone, with the same
        // bounds.
        TileGrid grid = Tile.tilesInBounds(bounds, 3);
        assertEquals(1, grid.size());
        assertTrue(grid.contains(tile));
        assertEquals(bounds, grid.getBounds());
    }

    @Test
    public void gridAcrossTheAntimeridianWrapsItsColumns() {
        // The first corner is the north-east one, so the view runs east from longitude 170 to −170
        // and crosses the antimeridian. At zoom 2, 170 lies in column 3, −170 in column 0,
        // latitude 10 in row 1 and −10 in row 2.
        TileGrid grid = Tile.tilesInBounds(new LatLngBounds(new LatLng(10, -170), new LatLng(-10, 170)), 2);

        List<Tile> tiles = new ArrayList<>();
        for (Tile tile : grid) {
            tiles.add(tile);
        }
        // Tiles come row by row from west to east, so column 3 comes before the wrapped column 0.
        assertEquals(Arrays.asList(Tile.fromCoordinates(3, 1, 2), Tile.fromCoordinates(0, 1, 2),
            Tile.fromCoordinates(3, 2, 2), Tile.fromCoordinates(0, 2, 2)), tiles);
        // Positions are relative to the grid: (0, 2) is the second column and second row, hence
        // (1, 1).
        assertEquals(new Point(1, 1), grid.getPosition(Tile.fromCoordinates(0, 2, 2)));
        // Column 1 lies between the wrapped columns but is not part of the view.
        assertFalse(grid.contains(Tile.fromCoordinates(1, 1, 2)));
        // A tile at another zoom is never part of the grid.
        assertFalse(grid.contains(Tile.fromCoordinates(0, 1, 3)));
        // Grids compare by value, so building the same grid again is equal to it.
        assertEquals(Tile.tilesInBounds(new LatLngBounds(new LatLng(10, -170), new LatLng(-10, 170)), 2), grid);
    }
}
