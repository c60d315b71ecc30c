// Replacement for the tracking service's collector (TrackingServiceConfig's collector host): it
// receives the event and error batches that the app posts and counts them, by event type and by
// event name. Served under the setting linemanga.tracking.url.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.InflaterInputStream;

public class TrackingCollector implements HttpHandler {
    /** Counts: "event:<type>", "log:<eventName>", "error:<code>", "batches". */
    private final Map<String, Integer> counts = new TreeMap<>();

    public synchronized int count(String key) {
        Integer count = counts.get(key);
        return count == null ? 0 : count;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String response;
        int status = 200;
        try {
            if ("POST".equals(exchange.getRequestMethod()) && (path.endsWith("/event") || path.endsWith("/error"))) {
                InputStream in = exchange.getRequestBody();
                if ("deflate".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    in = new InflaterInputStream(in);
                }
                record(path.endsWith("/event"), new JSONObject(read(in)));
                response = "{}";
            } else if ("GET".equals(exchange.getRequestMethod()) && path.endsWith("/counts")) {
                synchronized (this) {
                    response = new JSONObject(counts).toString();
                }
            } else {
                status = 404;
                response = "{}";
            }
        } catch (Exception e) {
            status = 400;
            response = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        byte[] body = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized void record(boolean events, JSONObject batch) throws Exception {
        add("batches");
        JSONArray items = batch.getJSONArray(events ? "events" : "logs");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (events) {
                add("event:" + item.optString("type"));
                if (item.has("eventName")) {
                    add("log:" + item.getString("eventName"));
                }
            } else {
                add("error:" + item.optString("errorCode"));
            }
        }
    }

    private void add(String key) {
        counts.put(key, count(key) + 1);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
