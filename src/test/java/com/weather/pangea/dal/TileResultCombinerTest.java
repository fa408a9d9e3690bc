/*
 * Tests a tile result combiner set up with required product types 8 and 9, optional type 10,
 * primary type 8 and replacement type 5. Its data combiner records every input map it is handed,
 * so each test can count how often combining ran and what it received. The helper builds results
 * that share one tile, time and product info and differ only in product type and status. One test
 * checks that present required products are merged into a single type-5 result while an unrelated
 * result passes through untouched; the other checks that a missing or unsuccessful required
 * product yields one result carrying a status without calling the data combiner.
 */
package com.weather.pangea.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.weather.pangea.geom.Tile;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfoBuilder;
import com.weather.pangea.model.tile.ProductKey;
import com.weather.pangea.model.tile.ProductMetaDataBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TileResultCombinerTest {

    /**
     * Each call of the data combiner appends its input map here. JUnit builds a new instance for
     * every test method, so every test starts with this list empty.
     */
    private final List<Map<Integer, TileResult<NativeBuffer>>> combined = new ArrayList<>();

    private final TileResultCombiner combiner = new TileResultCombinerBuilder()
        .addRequiredProducts(8, 9)
        .addOptionalProducts(10)
        .setPrimaryProductType(8)
        .setReplacementType(5)
        .setDataCombiner(new DataCombiner() {
            @Override
            public NativeBuffer combineData(Map<Integer, TileResult<NativeBuffer>> mapOfResults) {
                combined.add(mapOfResults);
                // Returning no data is what turns the combined result's status into NO_DATA, as
                // asserted further down.
                return null;
            }
        })
        .build();

    @Test
    public void missingOrFailedOptionalProductStillCombines() {
        TileResult<NativeBuffer> other = result(3, TileResult.Status.COMPLETE);
        Collection<TileResult<NativeBuffer>> results = combiner.combine(Arrays.asList(
            result(8, TileResult.Status.COMPLETE), result(9, TileResult.Status.COMPLETE), other));

        assertEquals(1, combined.size());
        // The map holds only types 8 and 9: type 3 is not a product this combiner was configured
        // with, and optional type 10 was not supplied, so 2 entries reach the data combiner.
        assertEquals(2, combined.get(0).size());
        List<TileResult<NativeBuffer>> out = new ArrayList<>(results);
        // Two results come out: the combined one first, then the type-3 result handed back as the
        // very same object.
        assertEquals(2, out.size());
        assertEquals(5, out.get(0).getTileDownloaded().getProductDownloadUnit().getProduct().getType());
        assertEquals(TileResult.Status.NO_DATA, out.get(0).getStatus());
        assertSame(other, out.get(1));

        // a temperature that failed or was filtered does not hold back the wind either
        for (TileResult.Status status : new TileResult.Status[] {TileResult.Status.FAILED, TileResult.Status.FILTERED}) {
            // Each pass supplies the optional type 10 with a status that is not COMPLETE.
            combiner.combine(Arrays.asList(result(8, TileResult.Status.COMPLETE), result(9, TileResult.Status.COMPLETE),
                result(10, status)));
        }
        // Three calls in all: the first combine plus one for each of the two loop passes. The last
        // map has 3 entries, so the failed or filtered optional result is still handed to the data
        // combiner.
        assertEquals(3, combined.size());
        assertEquals(3, combined.get(2).size());
    }

    @Test
    public void missingOrFailedRequiredProductIsNotCombined() {
        // Required type 9 is absent, so the single result comes back FILTERED, and the optional
        // type 10 does not make up for it.
        assertEquals(TileResult.Status.FILTERED, single(combiner.combine(Arrays.asList(
            result(8, TileResult.Status.COMPLETE), result(10, TileResult.Status.COMPLETE)))).getStatus());
        // When a required product failed, that FAILED status is the one reported for the whole
        // group.
        assertEquals(TileResult.Status.FAILED, single(combiner.combine(Arrays.asList(
            result(8, TileResult.Status.COMPLETE), result(9, TileResult.Status.FAILED)))).getStatus());
        assertEquals(TileResult.Status.NO_DATA, single(combiner.combine(Arrays.asList(
            result(8, TileResult.Status.COMPLETE), result(9, TileResult.Status.NO_DATA)))).getStatus());
        // None of the three groups reached the data combiner.
        assertEquals(0, combined.size());
    }

    /**
     * Fails unless exactly one non-null result came back, and returns that result.
     */
    private static TileResult<NativeBuffer> single(Collection<TileResult<NativeBuffer>> results) {
        assertEquals(1, results.size());
        TileResult<NativeBuffer> result = results.iterator().next();
        assertNotNull(result);
        return result;
    }

    /**
     * Every field except the product type and status is fixed, so two results built here differ
     * only in those two values. The product key is "p" followed by the type.
     */
    static TileResult<NativeBuffer> result(int type, TileResult.Status status) {
        RequestTime time = new RequestTime(1000L, null);
        ProductIdentifier product = new ProductIdentifier(new ProductKey("p" + type), Collections.<String, String>emptyMap(), type);
        TileDownloadParameters parameters = new TileDownloadParametersBuilder()
            .setProductDownloadUnit(new ProductDownloadUnit(product, time))
            .setTileRequestTime(time)
            .setTile(Tile.fromCoordinates(1, 2, 3))
            .setProductInfo(new ProductInfoBuilder().setMetaData(new ProductMetaDataBuilder()
                .setDataUrl("http://127.0.0.1/data").build()).build())
            .build();
        // The result carries no data, so only its status and product type affect what the combiner
        // does with it.
        return new TileResult<>(parameters, status, null);
    }
}
