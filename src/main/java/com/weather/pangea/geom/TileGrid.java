/*
 * Describes a block of tiles at one zoom level by its north-west tile and its column and row
 * counts. Columns are taken modulo the tiles per dimension, so a block can cross the antimeridian;
 * rows never wrap. Membership, bounds and iteration all share this column arithmetic, and
 * iteration runs row by row from west to east.
 */
package com.weather.pangea.geom;

import android.graphics.Point;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * A rectangle of tiles at one zoom level, from its north-west tile eastwards and southwards. Columns
 * wrap around the antimeridian. Iterates row by row.
 */
@Immutable
public final class TileGrid implements Iterable<Tile> {
    /**
     * Column of the north-west tile; the easternmost column is (minX + width - 1) modulo the tiles
     * per dimension.
     */
    private final int minX;
    private final int minY;
    private final int width;
    private final int height;
    private final int zoom;

    /**
     * Values are stored as given; nothing here checks that width or height is positive.
     */
    TileGrid(int minX, int minY, int width, int height, int zoom) {
        this.minX = minX;
        this.minY = minY;
        this.width = width;
        this.height = height;
        this.zoom = zoom;
    }

    /**
     * @return the number of columns
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the number of rows
     */
    public int getHeight() {
        return height;
    }

    public int getZoom() {
        return zoom;
    }

    public int size() {
        return width * height;
    }

    public boolean contains(Tile tile) {
        return getPosition(tile) != null;
    }

    /**
     * @return the column ({@code x}) and row ({@code y}) of the tile inside this grid, or null when
     * the grid does not hold it
     */
    @CheckForNull
    public Point getPosition(Tile tile) {
        if (tile.getZoom() != zoom) {
            return null;
        }
        int count = Tile.tilesPerDimension(zoom);
        // Adding count before the modulo keeps the offset non-negative across the antimeridian:
        // with count 4, minX 3 and tile x 0, the column is (0 - 3 + 4) % 4 = 1.
        int column = (tile.getX() - minX + count) % count;
        // Rows do not wrap, so a tile above minY gives a negative row and is rejected.
        int row = tile.getY() - minY;
        if (column >= width || row < 0 || row >= height) {
            return null;
        }
        return new Point(column, row);
    }

    /**
     * @return the area covered by the tiles of the grid
     */
    public LatLngBounds getBounds() {
        int count = Tile.tilesPerDimension(zoom);
        // With count 4, minX 3 and width 2, maxX is 0, so the east edge comes from column 0 and
        // the bounds span the antimeridian.
        int maxX = (minX + width - 1) % count;
        LatLng northEast = Tile.fromCoordinates(maxX, minY, zoom).getBounds().getNorthEast();
        LatLng southWest = Tile.fromCoordinates(minX, minY + height - 1, zoom).getBounds().getSouthWest();
        return new LatLngBounds(northEast, southWest);
    }

    private Tile tileAt(int index) {
        int count = Tile.tilesPerDimension(zoom);
        // Row-major order: with width 2, index 3 is column offset 1 and row offset 1, the column
        // again wrapped modulo count.
        return Tile.fromCoordinates((minX + index % width) % count, minY + index / width, zoom);
    }

    @Override
    public Iterator<Tile> iterator() {
        return new Iterator<Tile>() {
            // Each iterator keeps its own position, so several can walk the grid at once.
            private int index;

            @Override
            public boolean hasNext() {
                return index < size();
            }

            @Override
            public Tile next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return tileAt(index++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TileGrid that = (TileGrid) o;
        return minX == that.minX && minY == that.minY && width == that.width && height == that.height
            && zoom == that.zoom;
    }

    @Override
    public int hashCode() {
        int result = minX;
        result = 31 * result + minY;
        result = 31 * result + width;
        result = 31 * result + height;
        return 31 * result + zoom;
    }

    @Override
    public String toString() {
        return "TileGrid{zoom=" + zoom + ", x=" + minX + ", y=" + minY + ", " + width + 'x' + height + '}';
    }
}
