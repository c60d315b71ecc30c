/*
 * Stand-in for the notice service of the app's notice library (LineNotice), which can't be had.
 * Served by Backend under url()+"notice/" from stubs/backend/notices.json: the notices in force for
 * the app version and user asking, the app's latest release, the notice board's pages and the
 * count of documents posted since a time, and a count of the notices shown.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public class NoticeServer implements HttpHandler {

    private final JsonObject data;

    private final Map<String, Integer> shown = new HashMap<>();

    public NoticeServer() {
        try (Reader reader = new InputStreamReader(NoticeServer.class.getResourceAsStream("notices.json"), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring(path.indexOf("/notice/") + "/notice/".length()).split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (parts.length == 1 && parts[0].equals("notices")) {
            send(exchange, 200, "application/json", notices(query).toString());
        } else if (parts.length == 1 && parts[0].equals("appinfo")) {
            send(exchange, 200, "application/json", data.get("appInfo").toString());
        } else if (parts.length == 1 && parts[0].equals("log")) {
            JsonObject answer = new JsonObject();
            synchronized (shown) {
                String key = query.get("type") + ":" + query.get("id");
                shown.merge(key, 1, Integer::sum);
                answer.addProperty("count", shown.get(key));
            }
            send(exchange, 200, "application/json", answer.toString());
        } else if (parts.length == 2 && parts[0].equals("board") && parts[1].equals("newcount")) {
            JsonArray documents = board(query.get("category"));
            if (documents == null) {
                send(exchange, 404, "application/json", "{}");
                return;
            }
            long since = Long.parseLong(query.getOrDefault("since", "0"));
            int count = 0;
            for (JsonElement document : documents) {
                if (time(document.getAsJsonObject(), "registered") > since) {
                    count++;
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("newCount", count);
            send(exchange, 200, "application/json", answer.toString());
        } else if (parts[0].equals("board") && (parts.length == 2 || parts.length == 3) && board(parts[1]) != null) {
            String page = parts.length == 2 ? listPage(parts[1]) : documentPage(parts[1], parts[2]);
            send(exchange, page == null ? 404 : 200, "text/html; charset=utf-8", page == null ? "<html><body>Not found</body></html>" : page);
        } else {
            send(exchange, 404, "application/json", "{}");
        }
    }

    /**
     * The notices open now; update offers only to versions below theirs; maintenance marked for
     * users on its white list.
     */
    private JsonObject notices(Map<String, String> query) {
        long now = System.currentTimeMillis();
        JsonArray notices = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("notices")) {
            JsonObject notice = element.getAsJsonObject();
            long open = time(notice, "open");
            long close = time(notice, "close");
            if (open > now || (close != 0 && close <= now)) {
                continue;
            }
            if (notice.has("version") && compareVersions(query.getOrDefault("appVer", ""), notice.get("version").getAsString()) >= 0) {
                continue;
            }
            JsonObject answer = notice.deepCopy();
            answer.addProperty("open", open);
            answer.addProperty("close", close);
            answer.remove("version");
            boolean whiteListed = false;
            if (notice.has("whiteList")) {
                for (JsonElement hash : notice.getAsJsonArray("whiteList")) {
                    whiteListed |= hash.getAsString().equals(query.get("userHash"));
                }
            }
            answer.addProperty("whiteList", whiteListed);
            notices.add(answer);
        }
        JsonObject answer = new JsonObject();
        answer.add("notices", notices);
        return answer;
    }

    private String listPage(String category) {
        StringBuilder html = new StringBuilder("<html><body><ul>");
        for (JsonElement element : board(category)) {
            JsonObject document = element.getAsJsonObject();
            html.append("<li><a href=\"").append(category).append('/').append(escape(document.get("id").getAsString())).append("\">")
                    .append(escape(document.get("title").getAsString())).append("</a></li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    private String documentPage(String category, String id) {
        for (JsonElement element : board(category)) {
            JsonObject document = element.getAsJsonObject();
            if (document.get("id").getAsString().equals(id)) {
                return "<html><body><h1>" + escape(document.get("title").getAsString()) + "</h1><p>"
                        + escape(document.get("body").getAsString()) + "</p></body></html>";
            }
        }
        return null;
    }

    private JsonArray board(String category) {
        JsonObject board = data.getAsJsonObject("board");
        return category != null && board.has(category) ? board.getAsJsonArray(category) : null;
    }

    private static long time(JsonObject object, String name) {
        return object.has(name) ? Instant.parse(object.get(name).getAsString()).toEpochMilli() : 0;
    }

    /** Dotted versions part by part; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = number(x, i) - number(y, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int index) {
        try {
            return index < parts.length ? Integer.parseInt(parts[index]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
