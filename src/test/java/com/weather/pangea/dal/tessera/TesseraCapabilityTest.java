/*
 * Tests parsing a capability JSON document into product infos and turning those infos into tile
 * URLs. CAPABILITY holds a URL template with placeholders, one server prefix and two layers: a
 * radar layer whose valid times each carry a code, and a model layer whose runs each list their
 * own valid times. The parsed infos feed TesseraUrlBuilder, whose templated data URL is filled in
 * from a tile and a request time. Malformed or incomplete capabilities must raise
 * ValidationException.
 */
package com.weather.pangea.dal.tessera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.weather.pangea.dal.RequestTime;
import com.weather.pangea.dal.TemplatedUrlBuilder;
import com.weather.pangea.dal.ValidationException;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductKey;
import com.weather.pangea.model.tile.ProductMetaData;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TesseraCapabilityTest {

    /**
     * Both products are listed by code, and their layers are looked up in the capability by that
     * code.
     */
    private static final ProductIdentifier RADAR = id("radar", 1);
    private static final ProductIdentifier MODEL = id("temp:gfs", 2);

    // 2017-03-14 15:00 and 15:10 UTC; runs at 06:00 and 12:00 UTC
    private static final long V1 = 1489503600000L;
    /**
     * V2 is 600,000 ms, or ten minutes, after V1. RUN_12 lies 10,800,000 ms, or three hours,
     * before V1.
     */
    private static final long V2 = 1489504200000L;
    private static final long RUN_12 = 1489492800000L;

    /**
     * Radar lists its valid times newest first and has no runs, while the model layer gives its
     * extension under "ext" rather than "e" and lists its older run first. The assertions below
     * show that the parser sorts both lists.
     */
    private static final String CAPABILITY = "{"
        + "\"href\": \"http://127.0.0.1:8080/{s}/{l}/{n}/{c}/{m}/{v}/{i}/{z}/{x}/{y}.{e}\","
        + "\"s\": [\"a\"],"
        + "\"layers\": ["
        + " {\"n\": \"radar\", \"e\": \"png\", \"min\": 1, \"max\": 9, \"backward\": 7200000,"
        + "  \"v\": [{\"t\": \"20170314T151000Z\", \"c\": \"r2\"}, {\"t\": \"20170314T150000Z\", \"c\": \"r1\"}]},"
        + " {\"n\": \"temp:gfs\", \"ext\": \"bin\","
        + "  \"m\": [{\"t\": \"20170314T060000Z\", \"v\": [{\"t\": \"20170314T150000Z\", \"c\": \"old\"}]},"
        + "         {\"t\": \"20170314T120000Z\", \"v\": [{\"t\": \"20170314T150000Z\", \"c\": \"m1\"}]}]}"
        + "]}";

    @Test
    public void capabilityTurnsIntoTileUrls() throws ValidationException {
        Map<ProductIdentifier, ProductMetaData> wanted = new HashMap<>();
        wanted.put(RADAR, null);
        wanted.put(MODEL, null);
        // Every product asked for maps to null metadata, so everything the infos hold comes from
        // the capability itself.
        Map<ProductIdentifier, ProductInfo> infos = new TesseraProductInfoParser().parse(CAPABILITY, wanted);

        ProductInfo radar = infos.get(RADAR);
        Map<String, String> noDimensions = Collections.emptyMap();
        // The times come back ascending, V1 then V2, even though the capability lists V2 first.
        assertEquals(Arrays.asList(V1, V2), radar.getValidTimes(noDimensions));
        // Radar has no "m" array, so it has no run time.
        assertNull(radar.getLatestRunTime(noDimensions));
        assertEquals(9, radar.getMetaData().getMaximumLevelOfDetail());
        assertEquals(7200000L, radar.getMetaData().getValidBackward());
        // The latest run is the later of the two listed runs, RUN_12, not the one that comes first
        // in the document.
        assertEquals(Long.valueOf(RUN_12), infos.get(MODEL).getLatestRunTime(noDimensions));

        // Data URLs follow the capability's href template. The en-US segment of this root fills
        // {l}, and the full root joined with "member" and "map" forms the capability URL checked
        // at the end.
        TesseraUrlBuilder urls = new TesseraUrlBuilder("http://127.0.0.1:8080/201205/en-US", "member", "map");
        Tile tile = Tile.fromCoordinates(2, 1, 3);
        // Trace for radar at V2: {s} is the single prefix "a", {c} is r2, the code listed for V2,
        // {m} is 0 because there is no run, and {v} is the V2 timestamp. The tile is x 2, y 1,
        // zoom 3; with 8 rows at zoom 3, y is flipped to 8 − 1 − 1 = 6, giving the path …/3/2/6.
        assertEquals("http://127.0.0.1:8080/a/en-US/radar/r2/0/20170314T151000Z/1/3/2/6.png",
            urls.buildTemplatedDataUrl(radar).setTile(tile).setRequestTime(new RequestTime(V2, null)).build());
        // For the model, {c} is m1, the code of V1 under the RUN_12 run, and {m} is the run's own
        // timestamp.
        assertEquals("http://127.0.0.1:8080/a/en-US/temp:gfs/m1/20170314T120000Z/20170314T150000Z/1/3/2/6.bin",
            urls.buildTemplatedDataUrl(infos.get(MODEL)).setTile(tile).setRequestTime(new RequestTime(V1, RUN_12)).build());
        // a run that the capability no longer lists has no cypher
        assertEquals("http://127.0.0.1:8080/a/en-US/temp:gfs/unknown/20170314T060000Z/20170314T150000Z/1/3/2/6.bin",
            urls.buildTemplatedDataUrl(infos.get(MODEL)).setTile(tile)
                .setRequestTime(new RequestTime(V1, RUN_12 - 21600000L)).build());

        // The layer codes are joined with a comma and URL-encoded, which turns the comma into %2C
        // and the colon in temp:gfs into %3A.
        assertEquals("http://127.0.0.1:8080/201205/en-US/member/map/capability.json?meta=1&layers=radar%2Ctemp%3Agfs",
            urls.buildProductInfoUrl(Arrays.asList(RADAR, MODEL), false));
    }

    @Test
    public void urlBuilderUsedAgainWithoutARunTimeDropsTheEarlierRun() throws ValidationException {
        ProductInfo radar = new TesseraProductInfoParser().parse(CAPABILITY,
            Collections.<ProductIdentifier, ProductMetaData>singletonMap(RADAR, null)).get(RADAR);
        TemplatedUrlBuilder builder = new TesseraUrlBuilder("http://127.0.0.1:8080/201205/en-US", "member", "map")
            .buildTemplatedDataUrl(radar).setTile(Tile.fromCoordinates(2, 1, 3));
        builder.setRequestTime(new RequestTime(V2, RUN_12)).build();

        assertEquals("http://127.0.0.1:8080/a/en-US/radar/r2/0/20170314T151000Z/1/3/2/6.png",
            builder.setRequestTime(new RequestTime(V2, null)).build());
    }

    @Test
    public void capabilityNotInTheServiceFormatIsRejected() {
        // Rejected cases: a product whose code has no layer, radar without its extension, a time
        // not in the compact form, a minimum level (12) above the maximum (9), and a capability
        // with no layers at all.
        assertRejected(CAPABILITY, id("snow", 3));
        assertRejected(CAPABILITY.replace("\"e\": \"png\",", ""), RADAR);
        assertRejected(CAPABILITY.replace("20170314T150000Z\", \"c\": \"r1\"", "2017-03-14\", \"c\": \"r1\""), RADAR);
        assertRejected(CAPABILITY.replace("\"min\": 1", "\"min\": 12"), RADAR);
        assertRejected("{\"layers\": []}", RADAR);
    }

    /**
     * Passes only if parsing the single product throws ValidationException; any other exception
     * escapes and fails the test.
     */
    private static void assertRejected(String json, ProductIdentifier product) {
        try {
            new TesseraProductInfoParser().parse(json, Collections.<ProductIdentifier, ProductMetaData>singletonMap(product, null));
            fail("expected a ValidationException for " + product);
        } catch (ValidationException expected) {
            // the parse failed as it should
        }
    }

    private static ProductIdentifier id(String code, int type) {
        return new ProductIdentifier(new ProductKey(code), Collections.<String, String>emptyMap(), type);
    }
}
