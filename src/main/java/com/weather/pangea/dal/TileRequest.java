package com.weather.pangea.dal;

import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.geom.TileGrid;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * A layer's request for tiles: what is on screen, the times and products to download and the level
 * of detail the layer wants. A {@link TileDownloadCalculator} turns it into tile downloads through
 * the three tile sets: on screen ({@link #getBoundedDownloads}), the ring of tiles around the screen
 * ({@link #getSurroundingDownloads}) and the rest of the layer's area ({@link #getNonBoundedDownloads}).
 * Each set gives one {@link TileDownloadParameters} per tile and product unit, for the products in
 * the given map, the download units in order of position. Tiles outside the layer bounds are left out.
 * Built by {@link TileRequestBuilder}.
 */
@Immutable
public class TileRequest {

    /** Weight added to the ring around the screen, so on-screen tiles go first. */
    private static final int SURROUNDING_WEIGHT = 1;
    /** Weight added to tiles away from the screen. */
    private static final int NON_BOUNDED_WEIGHT = 2;

    private final String id;
    private final ScreenBounds screenBounds;
    private final List<TileDownloadUnit> tileDownloadUnits;
    private final int targetLevelOfDetail;
    @Nullable private final LatLngBounds layerBounds;

    TileRequest(TileRequestBuilder builder) {
        id = builder.getId();
        screenBounds = builder.getScreenBounds();
        // Copied and unmodifiable, so the request does not change when the builder's list does.
        tileDownloadUnits = Collections.unmodifiableList(new ArrayList<>(builder.getTileDownloadUnits()));
        targetLevelOfDetail = builder.getTargetLevelOfDetail();
        layerBounds = builder.getLayerBounds();
    }

    /**
     * @return the id of the layer that made the request; its queued downloads are replaced by a newer request's
     */
    String getId() {
        return id;
    }

    public int getTargetLevelOfDetail() {
        return targetLevelOfDetail;
    }

    /**
     * @return downloads for the tiles on screen at the level of detail
     */
    public Collection<TileDownloadParameters> getBoundedDownloads(int levelOfDetail,
                                                                  Map<ProductIdentifier, ProductInfo> productInfoMap) {
        // Base weight 0: on-screen tiles rank first within each download unit.
        return createDownloads(Tile.tilesInBounds(screenBounds.getBounds(), levelOfDetail), levelOfDetail, 0,
            productInfoMap);
    }

    /**
     * @return downloads for the ring of tiles just around those on screen
     */
    public Collection<TileDownloadParameters> getSurroundingDownloads(int levelOfDetail,
                                                                      Map<ProductIdentifier, ProductInfo> productInfoMap) {
        TileGrid visible = Tile.tilesInBounds(screenBounds.getBounds(), levelOfDetail);
        // Treats the grid's first tile as its north-west corner. This assumes the visible grid
        // holds at least one tile, since next() on an empty iterator throws.
        Tile northWest = visible.iterator().next();
        int count = Tile.tilesPerDimension(levelOfDetail);
        Set<Tile> ring = new LinkedHashSet<>();
        // Runs one row above and one below the visible grid. Rows off the top or bottom of the
        // world are skipped, since there is no wrap north to south.
        for (int row = -1; row <= visible.getHeight(); row++) {
            int y = northWest.getY() + row;
            if (y < 0 || y >= count) {
                continue;
            }
            for (int column = -1; column <= visible.getWidth(); column++) {
                // Columns wrap east to west. The double modulo keeps the result in 0..count-1 for
                // negative x: with count 4, x = -1 gives ((-1 % 4) + 4) % 4 = 3, and x = 4 gives
                // 0.
                Tile tile = Tile.fromCoordinates(((northWest.getX() + column) % count + count) % count, y,
                    levelOfDetail);
                // When the screen spans the whole width, wrapping can land on visible tiles, which
                // are skipped. The LinkedHashSet drops tiles reached twice and keeps the order
                // they were found in.
                if (!visible.contains(tile)) {
                    ring.add(tile);
                }
            }
        }
        return createDownloads(ring, levelOfDetail, SURROUNDING_WEIGHT, productInfoMap);
    }

    /**
     * @return downloads for the tiles of the layer's area (the world when it has no bounds) that are
     * not on screen
     */
    public Collection<TileDownloadParameters> getNonBoundedDownloads(int levelOfDetail,
                                                                     Map<ProductIdentifier, ProductInfo> productInfoMap) {
        TileGrid visible = Tile.tilesInBounds(screenBounds.getBounds(), levelOfDetail);
        List<Tile> offscreen = new ArrayList<>();
        // With no layer bounds, the whole world is walked at this level, so the count grows with
        // the level of detail.
        for (Tile tile : Tile.tilesInBounds(layerBounds == null ? LatLngBounds.WORLD : layerBounds, levelOfDetail)) {
            if (!visible.contains(tile)) {
                offscreen.add(tile);
            }
        }
        return createDownloads(offscreen, levelOfDetail, NON_BOUNDED_WEIGHT, productInfoMap);
    }

    private Collection<TileDownloadParameters> createDownloads(Iterable<Tile> tiles, int levelOfDetail, int baseWeight,
                                                               Map<ProductIdentifier, ProductInfo> productInfoMap) {
        // Null means no bounds, so no tile is filtered out below.
        TileGrid layerGrid = layerBounds == null ? null : Tile.tilesInBounds(layerBounds, levelOfDetail);
        List<TileDownloadUnit> units = new ArrayList<>(tileDownloadUnits);
        // Lower positions are listed first. Collections.sort is stable, so units with equal
        // positions keep their list order.
        Collections.sort(units, new Comparator<TileDownloadUnit>() {
            @Override
            public int compare(TileDownloadUnit first, TileDownloadUnit second) {
                return Integer.compare(first.getPosition(), second.getPosition());
            }
        });
        Collection<TileDownloadParameters> downloads = new ArrayList<>();
        // All tiles of one unit are listed before any of the next unit, and within a tile every
        // product of the unit.
        for (TileDownloadUnit unit : units) {
            for (Tile tile : tiles) {
                if (layerGrid != null && !layerGrid.contains(tile)) {
                    continue;
                }
                for (ProductDownloadUnit productUnit : unit.getProductDownloadUnits()) {
                    ProductInfo info = productInfoMap.get(productUnit.getProduct());
                    // Products missing from the map are skipped, so a product without info yields
                    // no downloads.
                    if (info != null) {
                        // Each position gets its own band of three weights: position 0 gives 0 on
                        // screen, 1 in the ring and 2 elsewhere; position 1 gives 3, 4 and 5. Any
                        // tile of a lower position therefore outranks every tile of a higher one,
                        // whatever its screen area.
                        downloads.add(new TileDownloadParametersBuilder()
                            .setProductDownloadUnit(productUnit)
                            .setTileRequestTime(unit.getTileRequestTime())
                            .setTile(tile)
                            .setProductInfo(info)
                            .setWeight(unit.getPosition() * (NON_BOUNDED_WEIGHT + 1) + baseWeight)
                            .setLayerBounds(layerBounds)
                            .build());
                    }
                }
            }
        }
        return downloads;
    }

    @Override
    public String toString() {
        return "TileRequest{id='" + id + "', screenBounds=" + screenBounds + ", targetLevelOfDetail="
            + targetLevelOfDetail + ", units=" + tileDownloadUnits.size() + '}';
    }
}
