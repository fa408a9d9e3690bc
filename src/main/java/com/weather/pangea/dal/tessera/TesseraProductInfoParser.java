package com.weather.pangea.dal.tessera;

import com.weather.pangea.dal.ProductInfoParser;
import com.weather.pangea.dal.ValidationException;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductMetaData;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

import net.jcip.annotations.ThreadSafe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses json responses from the CRS information endpoint.
 */
@ThreadSafe
public class TesseraProductInfoParser implements ProductInfoParser {
    /**
     * JSON Key for CRS response cypher
     */
    private static final String CYPHER_KEY = "c";

    /**
     * JSON Key for CRS response valid times
     */
    private static final String VALID_TIMES_KEY = "v";

    /**
     * JSON Key for CRS response model runs
     */
    private static final String MODEL_KEY = "m";

    /**
     * JSON Key for CRS response time
     */
    private static final String TIME_KEY = "t";

    /**
     * JSON Key for CRS response for layer name
     */
    private static final String LAYER_NAME_KEY = "n";

    /**
     * JSON Key for CRS response forward validity
     */
    private static final String FORWARD_VALIDITY_KEY = "forward";


    /**
     * JSON Key for CRS response backward validity
     */
    private static final String BACKWARD_VALIDITY_KEY = "backward";

    /**
     * JSON Key for CRS response lod min
     */
    private static final String LOD_MIN_KEY = "min";

    /**
     * JSON Key for CRS response lod max
     */
    private static final String LOD_MAX_KEY = "max";

    /**
     * JSON Key for CRS response layers
     */
    private static final String LAYERS_KEY = "layers";

    /**
     * Valid extension keys, checked in order
     */
    private static final List<String> EXTENSION_KEYS =
        Collections.unmodifiableList(Arrays.asList("e", "ext"));


    /**
     * Token used for name in templated url
     */
    private static final String LAYER_NAME_TOKEN = "{n}";

    /**
     * {@inheritDoc}
     *
     * @param json
     *     This is assumed to contain a full capabilities result
     * @throws ValidationException
     *     If something went wrong with parsing (most likely the services didn't return a compliant product information
     *     JSON response)
     */
    @Override
    public Map<ProductIdentifier, ProductInfo> parse(final String json,
                                                     final Map<ProductIdentifier, ProductMetaData> metaDataByIdentifier)
        throws ValidationException {

        // Any JSONException from a missing or mistyped key is rethrown as a ValidationException,
        // so callers only ever see ValidationException.
        try {
            // Every requested identifier either gets an entry here or the whole parse fails; no
            // partial map is ever returned.
            final Map<ProductIdentifier, ProductInfo> result = new HashMap<>(metaDataByIdentifier.size());

            final JSONObject capabilityJSON = new JSONObject(json);
            final String dataUrlTemplate = getDataUrl(capabilityJSON);

            final List<String> cacheModifiers = getCacheModifiers(capabilityJSON);
            final JSONArray layers = capabilityJSON.getJSONArray(LAYERS_KEY);

            // A layer named in the request but absent from the response fails the whole parse
            // rather than being skipped.
            for (final Map.Entry<ProductIdentifier, ProductMetaData> mapEntry : metaDataByIdentifier.entrySet()) {
                final String layerName = mapEntry.getKey().getProductKey().toString();

                final JSONObject layer = findLayer(layerName, layers);
                if (layer == null) {
                    throw new ValidationException("Layer " + layerName + " not found in the results");
                }

                final Long runTime;
                final Map<Long, String> validFrames;

                // The optional model-run array decides the layer's shape: without it, valid times
                // sit on the layer itself and the run time stays null.
                final JSONArray layerRuns = layer.optJSONArray(MODEL_KEY);
                if (layerRuns == null) {
                    //Layer without model runs, valid times are listed directly on the layer
                    runTime = null;
                    validFrames = getValidTimeMap(layer.getJSONArray(VALID_TIMES_KEY));
                } else {
                    final JSONObject latestRunObject = getLatestModelRun(layerRuns);
                    // Only an empty run array reaches here, because any run with a non-empty time
                    // string beats the initial empty latest time.
                    if (latestRunObject == null) {
                        //No usable model run found
                        runTime = null;
                        validFrames = Collections.emptyMap();
                    } else {
                        runTime = parseTime(latestRunObject.getString(TIME_KEY));
                        validFrames = getValidTimeMap(latestRunObject.getJSONArray(VALID_TIMES_KEY));
                    }
                }

                // Metadata passed in by the caller is reused as is; it is only rebuilt from the
                // layer when the map holds null for this identifier.
                ProductMetaData productMetaData = mapEntry.getValue();
                if (productMetaData == null) {
                    productMetaData = getMetaData(dataUrlTemplate, cacheModifiers, layer);
                }

                // The cast assumes that any metadata passed in was built by this parser; other
                // ProductMetaData types throw ClassCastException.
                final ProductInfo productInfo = new TesseraProductInfo(
                    (TesseraProductMetaData) productMetaData, runTime, validFrames);
                result.put(mapEntry.getKey(), productInfo);
            }

            return result;
        } catch (final JSONException e) {
            throw new ValidationException("Unable to parse Tessera product info", e);
        }
    }

    private long parseTime(final String s) throws ValidationException {
        try {
            return TesseraDateFormatter.parse(s);
        } catch (ParseException e) {
            throw new ValidationException("Malformed timestamp", e);
        }
    }

    /**
     * Gets the JSON object for the model run with the latest time
     *
     * @param runs
     *     The model runs
     * @return The latest model run
     */
    @CheckForNull
    private JSONObject getLatestModelRun(final JSONArray runs) throws JSONException {
        // Times are compared as strings, so "latest" holds only if the timestamps sort lexically
        // in time order. Starting from the empty string means any non-empty time wins the first
        // comparison.
        String latestTime = "";
        JSONObject latestRun = null;

        for (int i = 0, size = runs.length(); i < size; ++i) {
            final JSONObject currentRun = runs.getJSONObject(i);
            final String currentTime = currentRun.getString(TIME_KEY);

            // The comparison is strict, so when two runs share the same time the first one in the
            // array is kept.
            if (latestTime.compareTo(currentTime) < 0) {
                latestRun = currentRun;
                latestTime = currentTime;
            }
        }

        return latestRun;
    }

    /**
     * Takes an array of raw valid times and builds a map from the millisecond time used in the rest of the app to
     * the cypher for that time
     */
    private Map<Long, String> getValidTimeMap(final JSONArray validTimes)
        throws JSONException, ValidationException {
        // If two entries parse to the same millisecond, the later entry's cypher replaces the
        // earlier one.
        final int length = validTimes.length();
        Map<Long, String> map = new HashMap<>(length);
        for (int i = 0; i < length; ++i) {
            final JSONObject entry = validTimes.getJSONObject(i);
            final long time = parseTime(entry.getString(TIME_KEY));
            map.put(time, entry.getString(CYPHER_KEY));
        }
        return map;
    }

    /**
     * Parses metadata from CRS response
     */
    private ProductMetaData getMetaData(final String dataUrlTemplate,
                                        final List<String> cacheModifiers,
                                        final JSONObject crsEntry) throws JSONException, ValidationException {
        final String extension = getExtension(crsEntry);
        final String name = crsEntry.getString(LAYER_NAME_KEY);
        // A missing min defaults to 0 and a missing max defaults to min, so a layer with neither
        // key yields a single level 0.
        final int lodMin = crsEntry.optInt(LOD_MIN_KEY, 0);
        final int lodMax = crsEntry.optInt(LOD_MAX_KEY, lodMin);
        // A missing forward validity becomes -1 while a missing backward validity becomes 0; the
        // two defaults differ on purpose in the code and are passed through unchanged.
        final long forward = crsEntry.optLong(FORWARD_VALIDITY_KEY, ProductMetaData.INFINITE_VALIDITY);
        final long backward = crsEntry.optLong(BACKWARD_VALIDITY_KEY, 0L);

        // This check runs before the metadata constructor, so a bad range is reported as a
        // ValidationException instead of an IllegalArgumentException.
        if (lodMin > lodMax) {
            throw new ValidationException("Minimum LOD is greater than maximum LOD");
        }

        // Every occurrence of the name token is replaced, e.g. "a/{n}/{n}" with name "radar" gives
        // "a/radar/radar".
        final String dataUrl = dataUrlTemplate.replace(LAYER_NAME_TOKEN, name);
        return new TesseraProductMetaData(dataUrl,
            forward,
            backward,
            lodMin,
            lodMax,
            cacheModifiers,
            extension);
    }

    /**
     * Returns the first valid extension found or throws an exception if none found
     */
    private String getExtension(final JSONObject crsEntry) throws ValidationException {
        // "e" takes precedence over "ext" when both are present.
        for (final String extKey : EXTENSION_KEYS) {
            final String extVal = crsEntry.optString(extKey, null);
            if (extVal != null) {
                return extVal;
            }
        }
        throw new ValidationException("Layer did not contain an extension");
    }

    private List<String> getCacheModifiers(final JSONObject crsResponse) throws JSONException {
        JSONArray cacheModifiersJsonArray = crsResponse.optJSONArray("s");
        if (cacheModifiersJsonArray == null) {
            return Collections.emptyList();
        }
        final int length = cacheModifiersJsonArray.length();
        final List<String> cacheModifiers = new ArrayList<>(length);
        for (int i = 0; i < length; ++i) {
            cacheModifiers.add(cacheModifiersJsonArray.getString(i));
        }
        return cacheModifiers;
    }

    private String getDataUrl(final JSONObject crsResponse) throws ValidationException {
        // "href" takes precedence over "uri"; a response with neither cannot produce a tile URL
        // and fails the parse.
        String dataUrlTemplate = crsResponse.optString("href", null);
        if (dataUrlTemplate == null) {
            dataUrlTemplate = crsResponse.optString("uri", null);
        }

        if (dataUrlTemplate == null) {
            throw new ValidationException("The capabilities file did not contain a href or a uri");
        }

        return dataUrlTemplate;
    }

    @CheckForNull
    private JSONObject findLayer(final String layerName, final JSONArray crsResponses)
        throws JSONException {
        for (int i = 0, size = crsResponses.length(); i < size; ++i) {
            final JSONObject entry = crsResponses.getJSONObject(i);
            // A layer without a name key throws here even when an earlier layer would have matched
            // later in the array, so every entry before the match must carry a name.
            if (layerName.equals(entry.getString(LAYER_NAME_KEY))) {
                return entry;
            }
        }

        return null;
    }
}
