// Stand-in for the app's backend: the API that RetrofitInterface calls under ApiClient's base URL and
// the web login's auth pages. It serves the countries, places and users of a JSON data file and keeps
// users, sessions, linked networks and transactions in memory.
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

public final class BackendServer {
    private static final List<String> NETWORKS = Arrays.asList("vk", "instagram", "twitter", "facebook");
    private static final int PAGE = 20;

    private final Random random = new SecureRandom();
    private final HttpServer server;
    private final JsonObject locations;
    private final List<JsonObject> places = new ArrayList<>();
    private final JsonArray users;

    private BackendServer(HttpServer server, JsonObject data) {
        this.server = server;
        locations = data.getAsJsonObject("locations");
        for (JsonElement place : data.getAsJsonArray("places")) places.add(place.getAsJsonObject());
        users = data.getAsJsonArray("users");
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free port. */
    public static BackendServer start(int port, File dataFile) {
        try (Reader reader = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            BackendServer backend = new BackendServer(http, new Gson().fromJson(reader, JsonObject.class));
            http.createContext("/", backend::handle);
            http.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File data = new File(args.length > 1 ? args[1] : "stubs/backend/data.json");
        System.out.println(start(port, data).url());
    }

    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonElement out;
        try {
            out = route(exchange);
        } catch (Fail f) {
            code = f.code;
            out = f.code == 302 ? new JsonObject() : error(f.getMessage());
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException | ClassCastException e) {
            code = 400;
            out = error("bad request");
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private JsonElement route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        String[] seg = path.split("/", -1);
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        JsonObject user = bearer(exchange.getRequestHeaders().getFirst("Authorization"));
        boolean get = method.equals("GET");
        boolean auth = seg[0].equals("auth") && seg.length > 1 && NETWORKS.contains(seg[1]);

        if (get && path.equals("locations")) return locations;
        if (get && path.equals("places")) return places(q);
        if (get && seg.length == 2 && seg[0].equals("places")) {
            return places.stream().filter(p -> str(p, "id").equals(seg[1])).findFirst()
                    .orElseThrow(() -> new Fail(404, "no such place"));
        }
        if (get && path.equals("place_points")) return points(q);
        if (method.equals("POST") && path.equals("register_token")) {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = new Gson().fromJson(text, JsonObject.class);
            if (body == null) throw new Fail(400, "empty body");
            return register(user, str(body, "sn"), str(body, "token"));
        }
        if (get && path.equals("userinfo")) {
            JsonObject info = new JsonObject();
            info.addProperty("code", str(authorized(user), "code"));
            return info;
        }
        if (get && path.equals("transactions")) {
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement item : authorized(user).getAsJsonArray("transactions")) items.add(item.getAsJsonObject());
            JsonObject result = new JsonObject();
            result.add("items", page(items, q));
            result.addProperty("total_count", items.size());
            return result;
        }
        if (auth && seg.length == 2 && method.equals("DELETE")) {
            authorized(user).getAsJsonObject("sn").addProperty(seg[1], "");
            return new JsonObject();
        }
        if (auth && seg.length == 2 && get) {
            exchange.getResponseHeaders().set("Location", url() + "auth/" + seg[1] + "/callback?code=" + randomHex());
            throw new Fail(302, "redirect");
        }
        if (auth && seg.length == 3 && get && seg[2].equals("callback")) {
            return register(user, seg[1], q.getOrDefault("code", ""));
        }
        throw new Fail(404, "not found");
    }

    private JsonObject places(Map<String, String> q) {
        String city = q.getOrDefault("location", "");
        String category = q.getOrDefault("category", "");
        String text = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> hits = places.stream()
                .filter(p -> str(p, "city").equals(city) && (category.isEmpty() || str(p, "type").equals(category))
                        && str(p, "name").toLowerCase(Locale.ROOT).contains(text))
                .collect(Collectors.toList());
        JsonObject result = new JsonObject();
        result.addProperty("total_count", hits.size());
        result.add("places", page(hits, q));
        return result;
    }

    private JsonArray points(Map<String, String> q) {
        List<JsonObject> hits = places.stream().filter(p -> str(p, "city").equals(q.get("location")))
                .collect(Collectors.toList());
        if (q.containsKey("lat") && q.containsKey("lng")) {
            double lat = Double.parseDouble(q.get("lat"));
            double lng = Double.parseDouble(q.get("lng"));
            double scale = Math.cos(Math.toRadians(lat));
            hits.sort(Comparator.comparingDouble(p -> Math.pow(p.get("lat").getAsDouble() - lat, 2)
                    + Math.pow((p.get("lng").getAsDouble() - lng) * scale, 2)));
        }
        JsonArray result = new JsonArray();
        for (JsonObject p : hits) {
            JsonObject point = new JsonObject();
            for (String key : new String[]{"balance", "id", "lat", "lng", "name", "type", "type_name", "city"}) {
                point.add(key, p.get(key));
            }
            JsonArray addresses = p.getAsJsonArray("addresses");
            JsonObject first = addresses.size() > 0 ? addresses.get(0).getAsJsonObject() : new JsonObject();
            point.addProperty("address", str(first, "address"));
            point.add("phone", first.has("phone") ? first.get("phone") : new JsonArray());
            result.add(point);
        }
        return result;
    }

    /** Links network sn with its token to the bearer's user, or logs in (or signs up) whoever linked it. */
    private JsonObject register(JsonObject bearer, String sn, String token) {
        if (!NETWORKS.contains(sn) || token.isEmpty()) throw new Fail(400, "sn and token required");
        JsonObject user = bearer;
        for (JsonElement element : users) {
            JsonObject links = element.getAsJsonObject().getAsJsonObject("sn");
            if (!str(links, sn).equals(token)) continue;
            if (bearer == null) user = element.getAsJsonObject();
            else links.addProperty(sn, "");
        }
        if (user == null) {
            user = new JsonObject();
            user.addProperty("id", String.valueOf(users.size() + 1));
            user.addProperty("token", randomHex());
            user.addProperty("code", String.format("%08d", random.nextInt(100_000_000)));
            JsonObject links = new JsonObject();
            for (String network : NETWORKS) links.addProperty(network, "");
            user.add("sn", links);
            user.add("transactions", new JsonArray());
            users.add(user);
        }
        user.getAsJsonObject("sn").addProperty(sn, token);
        JsonObject result = new JsonObject();
        result.addProperty("status", "ok");
        result.add("token", user.get("token"));
        result.add("id", user.get("id"));
        result.add("sn", user.get("sn"));
        return result;
    }

    private JsonObject bearer(String header) {
        if (header == null || !header.startsWith("Bearer ")) return null;
        String token = header.substring(7).trim();
        for (JsonElement user : users) {
            if (!token.isEmpty() && str(user.getAsJsonObject(), "token").equals(token)) return user.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject authorized(JsonObject user) {
        if (user == null) throw new Fail(401, "unauthorized");
        return user;
    }

    private static JsonArray page(List<JsonObject> list, Map<String, String> q) {
        int skip = Math.max(0, Integer.parseInt(q.getOrDefault("skip", "0")));
        JsonArray page = new JsonArray();
        list.stream().skip(skip).limit(PAGE).forEach(page::add);
        return page;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private String randomHex() {
        return String.format("%016x%016x", random.nextLong(), random.nextLong());
    }
}
