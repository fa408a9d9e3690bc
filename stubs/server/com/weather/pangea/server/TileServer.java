/*
 * Stand-in for the weather tile server (the Tessera map service; not the real service): a small HTTP server on
 * 127.0.0.1, on a port chosen at start, that computes every answer from the request and its clock.
 * - {root}/{member}/{map}/capability.json?meta=1&layers=code[:id],...: the capability of the asked layers only, with a
 *   tile URL template pointing back at this server, levels 0 to 12 and frames around the clock. A layer whose code
 *   holds "wfr" (future radar) or "fcst" is a forecast product: one model run, 3 h before the current hour, with hourly
 *   frames, 3 past and 12 ahead. Any other code is an observed product: the last 12 frames, every 10 minutes.
 * - {server}/tiles/{name}/{cypher}/{run}/{valid}/{z}/{x}/{y}.{ext} (y counted from the south, as the template asks):
 *   a 256 px tile of a weather-like field computed from the tile and the valid time, drifting with time; 404 for a
 *   time, run or cypher the capability does not offer now. A code holding "speed", "direction" or "temperature" is a
 *   data grid ("bin": 256 x 256 big-endian 32-bit floats of wind speed in mph, wind direction in degrees or
 *   temperature in kelvin); one holding "motion" is a grid of two such floats a pixel (the radar's motion, u and v);
 *   a code holding "lightning" is a feature product ("geojson": a GeoJSON feature collection of the strikes in the
 *   tile during the 10 minutes up to the valid time, points where the field is stormy, each with its "time" and
 *   "amplitude" in kA); any other code is a radar-like PNG, clear where it is dry.
 * getRoot() is the URL root to give the TesseraUrlBuilder.
 */
package com.weather.pangea.server;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public final class TileServer implements Closeable {

    private static final int SIZE = 256;
    private static final int MAX_LEVEL = 12;
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long OBSERVED_STEP = 10 * MINUTE;
    private static final int OBSERVED_FRAMES = 12;
    private static final int FORECAST_PAST_FRAMES = 3;
    private static final int FORECAST_FUTURE_FRAMES = 12;
    private static final int STRIKE_CANDIDATES = 256;
    private static final double STORM_FIELD = 0.9;

    private final HttpServer server;
    /** How far the server's clock runs ahead of the machine's. */
    private volatile long clockAheadMilli;

    private TileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public static TileServer start() throws IOException {
        return new TileServer();
    }

    private String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Moves the server's clock on: it then offers the frames of that later moment. */
    public void advanceClock(long milli) {
        clockAheadMilli += milli;
    }

    private long now() {
        return System.currentTimeMillis() + clockAheadMilli;
    }

    /** The URL root of the map service (the part before member and map keys). */
    public String getRoot() {
        return getUrl() + "/201205/en-US";
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/json";
        try {
            if (path.endsWith("/capability.json")) {
                body = capability(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/tiles/")) {
                String[] parts = path.substring("/tiles/".length()).split("/");
                Product product = parts.length == 7 ? new Product(parts[0], now()) : null;
                if (product != null && product.offers(parts[1], parts[2], parts[3])) {
                    int dot = parts[6].indexOf('.');
                    int zoom = Integer.parseInt(parts[4]);
                    int row = (1 << zoom) - 1 - Integer.parseInt(parts[6].substring(0, dot));
                    body = product.tile(zoom, Integer.parseInt(parts[5]), row, parse(parts[3]));
                    type = product.grid ? "application/octet-stream" : product.features ? "application/geo+json" : "image/png";
                }
            }
        } catch (JSONException | RuntimeException e) {
            body = null;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private String capability(String rawQuery) throws IOException, JSONException {
        long now = now();
        JSONArray layers = new JSONArray();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith("layers=")) {
                for (String name : URLDecoder.decode(pair.substring("layers=".length()), "UTF-8").split(",")) {
                    layers.put(new Product(name, now).toJson());
                }
            }
        }
        return new JSONObject()
                .put("href", getUrl() + "/tiles/{n}/{c}/{m}/{v}/{z}/{x}/{y}.{e}")
                .put("layers", layers)
                .toString();
    }

    /** A layer as offered at a moment: its kind and frames follow its code. */
    private static final class Product {
        final String name;
        final boolean forecast;
        final boolean grid;
        final boolean features;
        final boolean motion;
        final Long runTime;
        final List<Long> validTimes = new ArrayList<>();

        Product(String name, long now) {
            this.name = name;
            String code = name.split(":")[0];
            forecast = code.contains("wfr") || code.contains("fcst");
            motion = code.contains("motion");
            grid = motion || code.contains("speed") || code.contains("direction") || code.contains("temperature");
            features = code.contains("lightning");
            if (forecast) {
                runTime = now / HOUR * HOUR - FORECAST_PAST_FRAMES * HOUR;
                for (int i = 0; i <= FORECAST_PAST_FRAMES + FORECAST_FUTURE_FRAMES; i++) {
                    validTimes.add(runTime + i * HOUR);
                }
            } else {
                runTime = null;
                long latest = now / OBSERVED_STEP * OBSERVED_STEP;
                for (int i = OBSERVED_FRAMES - 1; i >= 0; i--) {
                    validTimes.add(latest - i * OBSERVED_STEP);
                }
            }
        }

        String cypher(long validTime) {
            return Integer.toHexString((name + '/' + runTime + '/' + validTime).hashCode());
        }

        boolean offers(String cypher, String run, String valid) {
            long validTime = parse(valid);
            return validTimes.contains(validTime) && cypher(validTime).equals(cypher)
                    && run.equals(runTime == null ? "0" : format(runTime));
        }

        JSONObject toJson() throws JSONException {
            JSONArray frames = new JSONArray();
            for (long validTime : validTimes) {
                frames.put(new JSONObject().put("t", format(validTime)).put("c", cypher(validTime)));
            }
            JSONObject layer = new JSONObject().put("n", name).put("e", grid ? "bin" : features ? "geojson" : "png")
                    .put("min", 0).put("max", MAX_LEVEL)
                    .put("forward", forecast ? HOUR : OBSERVED_STEP).put("backward", 0);
            if (forecast) {
                layer.put("m", new JSONArray().put(new JSONObject().put("t", format(runTime)).put("v", frames)));
            } else {
                layer.put("v", frames);
            }
            return layer;
        }

        byte[] tile(int zoom, int x, int row, long validTime) throws IOException {
            if (features) {
                return strikes(zoom, x, row, validTime);
            }
            double worldSize = (double) SIZE * (1 << zoom);
            double hours = validTime / (double) HOUR;
            ByteBuffer floats = ByteBuffer.allocate(SIZE * SIZE * (motion ? 8 : 4));
            BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
            for (int py = 0; py < SIZE; py++) {
                double v = (row * SIZE + py + 0.5) / worldSize;
                for (int px = 0; px < SIZE; px++) {
                    double u = (x * SIZE + px + 0.5) / worldSize;
                    double field = field(u, v, hours);
                    if (grid) {
                        floats.putFloat((float) gridValue(field, v));
                        if (motion) {
                            floats.putFloat((float) (2 - 3 * field));
                        }
                    } else {
                        image.setRGB(px, py, radarColor(field));
                    }
                }
            }
            if (grid) {
                return floats.array();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }

        /** The weather-like field at world position (u, v), both 0 to 1 from the north-west, at the time in hours. */
        static double field(double u, double v, double hours) {
            return Math.sin(2 * Math.PI * (6 * u - hours / 12)) * Math.cos(2 * Math.PI * (4 * v + hours / 24))
                    + 0.5 * Math.sin(2 * Math.PI * (11 * u + 7 * v - hours / 6));
        }

        /** Strikes at candidate points of the tile (drawn from the tile and the time) where the field is stormy. */
        byte[] strikes(int zoom, int x, int row, long validTime) {
            List<Feature> strikes = new ArrayList<>();
            double tiles = 1 << zoom;
            // One generator for the tile and time.
            long seed = ((((long) name.hashCode() * 31 + zoom) * 31 + x) * 31 + row) * 31 + validTime;
            Random random = new Random(seed);
            for (int i = 0; i < STRIKE_CANDIDATES; i++) {
                double u = (x + random.nextDouble()) / tiles;
                double v = (row + random.nextDouble()) / tiles;
                long time = validTime - (long) (random.nextDouble() * OBSERVED_STEP);
                if (field(u, v, time / (double) HOUR) > STORM_FIELD) {
                    JsonObject properties = new JsonObject();
                    properties.addProperty("time", format(time));
                    properties.addProperty("amplitude", Math.round((random.nextDouble() * 2 - 1) * 600) / 10.0);
                    double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * v))));
                    strikes.add(Feature.fromGeometry(Point.fromLngLat(u * 360 - 180, latitude), properties,
                            "strike-" + Long.toHexString(seed) + "-" + i));
                }
            }
            return FeatureCollection.fromFeatures(strikes).toJson().getBytes(StandardCharsets.UTF_8);
        }

        double gridValue(double field, double v) {
            String code = name.split(":")[0];
            if (motion) {
                return 4 + 3 * field;
            } else if (code.contains("speed")) {
                return 25 + 18 * field;
            } else if (code.contains("direction")) {
                return (270 + 90 * field + 360) % 360;
            }
            return 300 - 60 * Math.abs(2 * v - 1) + 4 * field;
        }

        static int radarColor(double field) {
            if (field < 0.4) {
                return 0;
            } else if (field < 0.9) {
                return 0xb43cc83c;
            } else if (field < 1.2) {
                return 0xc8f0dc28;
            }
            return 0xdce62828;
        }
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String format(long time) {
        return dateFormat().format(new Date(time));
    }

    static long parse(String text) {
        try {
            return dateFormat().parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
