/*
 * Answers 403 unless Authorization equals the token; unlike PocketBase, the filter understands
 * only created > "..." as a string comparison, and sort is always ascending by the named field.
 */
package pocketbase;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the club's PocketBase server: on 127.0.0.1 it serves the events it was given, with
 * perPage, sort and a filter created > "...", to the given Authorization token alone.
 */
public class PocketBase {
    public static HttpServer start(String token, JSONArray events) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/collections/events/records", x -> {
            if (!token.equals(x.getRequestHeaders().getFirst("Authorization"))) {
                x.sendResponseHeaders(403, -1);
                x.close();
                return;
            }
            Map<String, String> q = new HashMap<>();
            for (String kv : x.getRequestURI().getRawQuery().split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], URLDecoder.decode(p[1], "UTF-8"));
            }
            String filter = q.getOrDefault("filter", "");
            String after = filter.startsWith("created > \"") ? filter.substring(11, filter.length() - 1) : "";
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) {
                JSONObject ev = events.optJSONObject(i);
                if (ev.optString("created").compareTo(after) > 0) found.add(ev);
            }
            if (q.containsKey("sort")) found.sort(Comparator.comparing(ev -> ev.optString(q.get("sort"))));
            int perPage = Integer.parseInt(q.getOrDefault("perPage", "30"));
            JSONArray items = new JSONArray(found.subList(0, Math.min(perPage, found.size())));
            byte[] body = ("{\"items\":" + items + "}").getBytes("UTF-8");
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }
}
