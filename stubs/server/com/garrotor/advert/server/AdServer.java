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

/**
 * Stand-in for the ad server (not the real service): a small HTTP server on 127.0.0.1, on a port chosen at start,
 * that answers the ad SDK's config request ({@code GET /config?app&sdk[&keywords][&adid&lat]}) with the config
 * JSON it holds. A request without {@code app} or {@code sdk} gets 400; one that limits ad tracking
 * ({@code lat=1}) gets the config without its data tasks. {@link #pointSdkAt} sets the SDK's server setting.
 */
public final class AdServer implements Closeable {

    /** The config served unless a test sets another: heading task every 6 h, auto-update every 12 h, SDK on. */
    public static final String DEFAULT_CONFIG = "{\"request\":{\"interval\":86400000},"
            + "\"jobs\":{\"2003\":{\"enabled\":true,\"interval\":21600000}},"
            + "\"schedule\":{\"retryInterval\":900000,\"autoUpdateInterval\":43200000,\"autoUpdateEnabled\":true},"
            + "\"heading\":{\"intervalMillis\":1000},"
            + "\"locationConfig\":{\"enabled\":true,\"sessionDelay\":1800000,\"refreshDelay\":60000},"
            + "\"config17\":1}";

    private final HttpServer server;
    private final List<Map<String, String>> configRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private volatile String config = DEFAULT_CONFIG;
    private volatile int status = 200;

    private AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", this::answerConfig);
        server.start();
    }

    public static AdServer start() throws IOException {
        return new AdServer();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Makes the SDK of the app in this context use this server. */
    public AdServer pointSdkAt(Context context) {
        context.getSharedPreferences(VerveAdSDK.PREFS, Context.MODE_PRIVATE).edit().putString("serverUrl", getUrl()).commit();
        return this;
    }

    public void setConfig(String json) {
        config = json;
    }

    /** Answers config requests with this HTTP status and no config (200: normal answers). */
    public void setStatus(int status) {
        this.status = status;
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
        int code = status;
        String body = "";
        if (!query.containsKey("app") || !query.containsKey("sdk")) {
            code = 400;
        } else if (code == 200) {
            try {
                JSONObject json = new JSONObject(config);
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
