/*
 * Stand-in for the app's own server, which can't be had here: a small HTTP server on localhost that
 * tests and the start run in-process. It keeps uploaded log entries per id, and syncs the tables per
 * uuid and table type: rows by server id, each with the version at which it last changed.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class AppServer {

    public final Map<String, JSONArray> logs = new HashMap<>();
    /** By "tableType/uuid": each server id's version, and its row (null once deleted). */
    public final Map<String, TreeMap<Integer, Integer>> versions = new HashMap<>();
    public final Map<String, Map<Integer, JSONArray>> rows = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    private final HttpServer http;

    public AppServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        String reply = "";
        int status = 200;
        try {
            if (path.startsWith("/api/logs/put/")) {
                JSONArray taken = new JSONArray(body);
                JSONArray kept = logs.computeIfAbsent(path.substring(14), k -> new JSONArray());
                for (int i = 0; i < taken.length(); i++) {
                    kept.put(taken.get(i));
                }
                reply = taken.toString();
            } else if (path.startsWith("/api/sync/")) {
                reply = sync(path.substring(10), new JSONObject(body)).toString();
            } else {
                status = 404;
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = reply.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** A sent row is [modified, queryVersion, version, id, column values...]. */
    private JSONObject sync(String key, JSONObject request) throws JSONException {
        TreeMap<Integer, Integer> version = versions.computeIfAbsent(key, k -> new TreeMap<>());
        Map<Integer, JSONArray> row = rows.computeIfAbsent(key, k -> new HashMap<>());
        int counter = counters.getOrDefault(key, 0);
        Map<Integer, String> created = new HashMap<>();
        Set<Integer> refused = new HashSet<>();
        JSONArray sent = request.getJSONArray("rows");
        for (int i = 0; i < sent.length(); i++) {
            JSONArray r = sent.getJSONArray(i);
            int id = r.getInt(3);
            JSONArray values = new JSONArray();
            for (int j = 4; j < r.length(); j++) {
                values.put(r.get(j));
            }
            if (r.optInt(0) == 2) {
                if (version.containsKey(id)) {
                    version.put(id, ++counter);
                    row.put(id, null);
                }
            } else if (id < 0 && r.isNull(2)) {
                version.put(++counter, counter);
                row.put(counter, values);
                created.put(counter, String.valueOf(-id));
            } else if (version.containsKey(id) && r.optInt(2) == version.get(id)) {
                version.put(id, ++counter);
                row.put(id, values);
            } else {
                refused.add(id);
            }
        }
        counters.put(key, counter);
        int since = request.getInt("version");
        JSONArray changes = new JSONArray();
        JSONArray deleted = new JSONArray();
        for (Map.Entry<Integer, Integer> e : version.entrySet()) {
            int id = e.getKey();
            if (e.getValue() <= since && !refused.contains(id)) {
                continue;
            }
            if (row.get(id) == null) {
                deleted.put(id);
            } else {
                changes.put(new JSONObject().put("id", id).put("version", e.getValue())
                        .put("type", created.containsKey(id) ? 1 : 0).put("param", created.get(id))
                        .put("row", row.get(id)));
            }
        }
        return new JSONObject().put("version", counter).put("changes", changes).put("deleted", deleted);
    }
}
