/*
 * Stand-in for the SDK's backend, which no registry serves. It follows the backend contract in
 * shared/NOTES.md: loads its api keys, regions and beacons from backend.json, answers "beacons
 * around" by great-circle distance, keeps the check-ins, check-outs and metadata it receives,
 * prints each request and listens on 127.0.0.1 only.
 * Alone: java -cp ... io.alderix.backend.BackendServer [port] [data file]
 */
package io.alderix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {
    private static final double EARTH_RADIUS_METRES = 6371000;

    public final List<JsonObject> checkIns = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> checkOuts = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> metadata = Collections.synchronizedList(new ArrayList<>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final JsonObject mData;
    private final HttpServer mServer;

    private BackendServer(JsonObject data, int port) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Starts a server on the port (0: any free one) with the data file shipped beside it. */
    public static BackendServer start(int port) throws IOException {
        try (Reader reader = new InputStreamReader(
                BackendServer.class.getResourceAsStream("/backend.json"), StandardCharsets.UTF_8)) {
            return new BackendServer(JsonParser.parseReader(reader).getAsJsonObject(), port);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = args.length > 1
                ? new BackendServer(JsonParser.parseString(Files.readString(Paths.get(args[1]))).getAsJsonObject(), port)
                : start(port);
        System.out.println("Backend stand-in listening on " + server.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer = null;
        String key = exchange.getRequestHeaders().getFirst("X-Api-Key");
        if (key == null || !mData.getAsJsonArray("keys").contains(new JsonPrimitive(key))) {
            status = 401;
        } else if (method.equals("GET") && path.equals("/regions")) {
            answer = mData.get("regions").toString();
        } else if (method.equals("GET") && path.equals("/beacons/around")) {
            JsonArray around = around(query(exchange.getRequestURI().getRawQuery()));
            if (around == null) {
                status = 404;
            } else {
                answer = around.toString();
            }
        } else if (method.equals("POST") && path.equals("/checkin")) {
            checkIns.add(JsonParser.parseString(body).getAsJsonObject());
        } else if (method.equals("POST") && path.equals("/checkout")) {
            checkOuts.add(JsonParser.parseString(body).getAsJsonObject());
        } else if (method.equals("POST") && path.equals("/metadata")) {
            metadata.add(JsonParser.parseString(body).getAsJsonObject());
        } else {
            status = 404;
        }
        String line = method + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body);
        requests.add(line);
        System.out.println("backend: " + line + " -> " + status);
        if (status != 200) {
            answer = "{\"error\":" + status + "}";
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The beacons within radius metres of beacon major/minor, itself included; null if it is unknown. */
    private JsonArray around(Map<String, String> query) {
        JsonObject centre = null;
        for (JsonElement cur : mData.getAsJsonArray("beacons")) {
            JsonObject beacon = cur.getAsJsonObject();
            if (query.get("major").equals(beacon.get("major").getAsString())
                    && query.get("minor").equals(beacon.get("minor").getAsString())) {
                centre = beacon;
            }
        }
        if (centre == null) {
            return null;
        }
        double radius = Double.parseDouble(query.get("radius"));
        JsonArray around = new JsonArray();
        for (JsonElement cur : mData.getAsJsonArray("beacons")) {
            if (distance(centre, cur.getAsJsonObject()) <= radius) {
                around.add(cur);
            }
        }
        return around;
    }

    private static double distance(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(a.get("lat").getAsDouble());
        double lat2 = Math.toRadians(b.get("lat").getAsDouble());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.get("lng").getAsDouble() - a.get("lng").getAsDouble());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(h));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        return query;
    }
}
