/*
 * Stand-in for the ad server (not the real service): a small HTTP server on 127.0.0.1, on a port chosen at start,
 * that answers the ad SDK's config request ({@code GET /config?app&sdk[&keywords][&adid&lat]}) from its
 * parameters: a request without {@code app} or {@code sdk} gets 400; else the plain default config, without its
 * data tasks when the request limits ad tracking ({@code lat=1}). {@link #pointSdkAt} sets the SDK's server setting.
 */
package com.garrotor.advert.server;

import android.content.Context;

import com.garrotor.advert.VerveAdSDK;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AdServer implements Closeable {

    /** The plain default config: heading task every 6 h, auto-update every 12 h, SDK on. */
    private static final String DEFAULT_CONFIG = "{\"request\":{\"interval\":86400000},"
            + "\"jobs\":{\"2003\":{\"enabled\":true,\"interval\":21600000}},"
            + "\"schedule\":{\"retryInterval\":900000,\"autoUpdateInterval\":43200000,\"autoUpdateEnabled\":true},"
            + "\"heading\":{\"intervalMillis\":1000},"
            + "\"locationConfig\":{\"enabled\":true,\"sessionDelay\":1800000,\"refreshDelay\":60000},"
            + "\"config17\":1}";

    private final HttpServer server;
    private final List<Map<String, String>> configRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", this::answerConfig);
        server.start();
    }

    public static AdServer start() throws IOException {
        return new AdServer();
    }

    private String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Makes the SDK of the app in this context use this server. */
    public AdServer pointSdkAt(Context context) {
        context.getSharedPreferences(VerveAdSDK.PREFS, Context.MODE_PRIVATE).edit().putString("serverUrl", getUrl()).commit();
        return this;
    }

    /** The query parameters of each config request so far. */
    public List<Map<String, String>> getConfigRequests() {
        synchronized (configRequests) {
            return new ArrayList<>(configRequests);
        }
    }

    private void answerConfig(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        configRequests.add(query);
        int code = 200;
        String body = "";
        if (!query.containsKey("app") || !query.containsKey("sdk")) {
            code = 400;
        } else {
            try {
                JSONObject json = new JSONObject(DEFAULT_CONFIG);
                if ("1".equals(query.get("lat"))) {
                    json.remove("jobs");
                }
                body = json.toString();
            } catch (JSONException e) {
                code = 500;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
