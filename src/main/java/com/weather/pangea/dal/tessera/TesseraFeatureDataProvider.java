package com.weather.pangea.dal.tessera;

import com.mapbox.geojson.FeatureCollection;
import com.weather.pangea.dal.AbstractHttpDataProvider;
import com.weather.pangea.dal.FeatureDataProvider;
import com.weather.pangea.dal.FetchCallback;
import com.weather.pangea.dal.TileDownloadParameters;
import com.weather.pangea.model.feature.Feature;
import com.weather.pangea.model.feature.GeoJsonFeatures;
import com.weather.pangea.model.tile.ProductInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

import net.jcip.annotations.ThreadSafe;
import okhttp3.OkHttpClient;

/**
 * The data provider of a Tessera map's feature products (lightning strikes, for instance): product
 * info from its capability, tiles from the layers' tile URL template, each tile a GeoJSON feature
 * collection. A feature's time is its {@code time} property, a Tessera time; all its properties come
 * with the tile, so its details are those properties.
 */
@ThreadSafe
public class TesseraFeatureDataProvider extends AbstractHttpDataProvider<Collection<Feature>>
    implements FeatureDataProvider {
    private static final String TIME_PROPERTY = "time";

    /**
     * @param urlBuilder the URLs of the map (its root, member and map keys)
     * @param client the HTTP client
     */
    public TesseraFeatureDataProvider(TesseraUrlBuilder urlBuilder, OkHttpClient client) {
        super(urlBuilder, new TesseraProductInfoParser(), client);
    }

    @Override
    protected Collection<Feature> createTileData(TileDownloadParameters parameters, byte[] body) throws IOException {
        List<com.mapbox.geojson.Feature> geoJsonFeatures;
        try {
            // The body is read as UTF-8, the encoding JSON text uses.
            geoJsonFeatures = FeatureCollection.fromJson(new String(body, StandardCharsets.UTF_8))
                .features();
        } catch (RuntimeException e) {
            throw new IOException("Tile is not GeoJSON", e);
        }
        List<Feature> features = new ArrayList<>();
        // The collection may have no feature list; the tile then gives an empty collection rather
        // than failing.
        if (geoJsonFeatures != null) {
            for (com.mapbox.geojson.Feature geoJson : geoJsonFeatures) {
                // One feature with an unreadable time fails the whole tile, since readTime throws.
                features.add(GeoJsonFeatures.toFeature(geoJson, readTime(geoJson)));
            }
        }
        return features;
    }

    @CheckForNull
    private static Long readTime(com.mapbox.geojson.Feature geoJson) throws IOException {
        // A missing or JSON null time gives a feature with no time, not an error.
        if (!geoJson.hasNonNullValueForProperty(TIME_PROPERTY)) {
            return null;
        }
        try {
            return TesseraDateFormatter.parse(geoJson.getStringProperty(TIME_PROPERTY));
        } catch (ParseException e) {
            throw new IOException("Feature time is not a Tessera time", e);
        }
    }

    /**
     * Answers at once with the feature's properties, which hold all it has.
     */
    @Override
    public <UserDataT> void getFeatureDetails(Feature feature, ProductInfo productInfo,
                                              FetchCallback<Map<String, Object>, ? super UserDataT> callback,
                                              UserDataT userData) {
        // A copy, so the callback may change the map without touching the feature's properties.
        // The callback runs at once, on the calling thread.
        callback.onCompletion(new HashMap<>(feature.getProperties()), userData);
    }
}
