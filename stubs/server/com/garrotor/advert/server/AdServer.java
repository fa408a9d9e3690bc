/*
 * Stand-in for the ad server (not the real service): a small HTTP server on 127.0.0.1, on a port chosen at start,
 * that answers the ad SDK from each request's parameters:
 * - its config ({@code GET /config?app&sdk[&keywords][&adid&lat]}): 400 without {@code app} or {@code sdk}; else the
 *   plain default config, without its data tasks when the request limits ad tracking ({@code lat=1});
 * - ads ({@code GET /ad?appKey&size[&inline][&fullscreen][&category][&keywords]...}): 400 without {@code appKey};
 *   "no ad" ({@code text/plain}) for a category other than {@code weather}, the only one it has ads for; else an XML
 *   ad ({@code <ad type="raw">} with the creative's HTML) of the asked size and kind (banner, rectangle, inline or
 *   full screen) whose text names the kind, size, category and keywords. Each answer carries the headers
 *   {@code x-vrv-request-id} (a count) and {@code x-vrv-network-id}.
 * {@link #pointSdkAt} sets the SDK's server setting.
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
import java.util.concurrent.atomic.AtomicInteger;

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
    private final AtomicInteger adRequestCount = new AtomicInteger();

    private AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", this::answerConfig);
        server.createContext("/ad", this::answerAd);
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
        send(exchange, code, "application/json", body);
    }

    private void answerAd(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        exchange.getResponseHeaders().set("x-vrv-request-id", String.valueOf(adRequestCount.incrementAndGet()));
        exchange.getResponseHeaders().set("x-vrv-network-id", "stand-in");
        String category = query.get("category");
        if (isEmpty(query.get("appKey"))) {
            send(exchange, 400, "text/plain", "no app key");
        } else if (category != null && !"weather".equals(category)) {
            send(exchange, 200, "text/plain", "no ad");
        } else {
            String[] size = query.containsKey("size") ? query.get("size").split("x") : new String[]{"320", "50"};
            int width = Integer.parseInt(size[0]);
            int height = Integer.parseInt(size[1]);
            String kind = "1".equals(query.get("fullscreen")) ? "full screen" : "1".equals(query.get("inline")) ? "inline"
                    : height >= 250 ? "rectangle" : "banner";
            String text = kind + " ad " + width + "x" + height + ", category " + (category != null ? category : "any")
                    + ", keywords " + (isEmpty(query.get("keywords")) ? "none" : query.get("keywords"));
            String html = "<div style=\"width:" + width + "px;height:" + height + "px;background:#1565c0;color:#fff;"
                    + "font:14px sans-serif\">" + escape(text) + "</div>";
            send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ad type=\"raw\"><![CDATA["
                    + html + "]]></ad>\n");
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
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
