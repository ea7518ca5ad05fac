// Stand-in for the app's own REST server (and the survey provider's): a small HTTP server on the
// JDK's com.sun.net.httpserver with in-memory state seeded from the JSON files in stubs/server/data.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {

    /** The path under which the app's endpoints live; ApiConfig.apiUrl points here. */
    public static final String API_PATH = "/api/rest/";

    public interface Route {
        Object handle(Call call) throws Exception;
    }

    /** Ends a call with an HTTP status and {"msg": message}; a 3xx status also sends the message as Location. */
    public static class Status extends RuntimeException {
        final int code;

        public Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static class User {
        public String id;
        public String token;
        public String phone;
        public String device;
        public int balance;
        public int level;
        public final JsonObject data = new JsonObject();
    }

    /** One request: its path segments after the endpoint name and its params (query, JSON or form body). */
    public class Call {
        public final String method;
        public final List<String> segments;
        public final JsonObject params;

        Call(String method, List<String> segments, JsonObject params) {
            this.method = method;
            this.segments = segments;
            this.params = params;
        }

        public String param(String name) {
            JsonElement value = params.get(name);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }

        public String require(String name) {
            String value = param(name);
            if (value == null || value.isEmpty()) {
                throw new Status(400, "Missing " + name);
            }
            return value;
        }

        public int intParam(String name) {
            try {
                return Integer.parseInt(require(name).trim());
            } catch (NumberFormatException e) {
                throw new Status(400, "Invalid " + name);
            }
        }

        /** The user the uid and at params name; 401 when they don't match a signed-in user. */
        public User user() {
            User user = users.get(String.valueOf(param("uid")));
            if (user == null || user.token == null || !user.token.equals(param("at"))) {
                throw new Status(401, "Unauthorized");
            }
            return user;
        }
    }

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** Every SMS the server "sent", as "phone: text", newest last. */
    public final List<String> sms = new CopyOnWriteArrayList<>();
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on " + server.apiUrl());
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        server.reset();
        return server;
    }

    /** Drops all state and seeds it again from the data files. */
    public void reset() {
        routes.clear();
        users.clear();
        sms.clear();
        for (JsonElement element : seed("users").getAsJsonArray("users")) {
            JsonObject seeded = element.getAsJsonObject();
            User user = new User();
            user.id = seeded.get("id").getAsString();
            user.token = seeded.get("token").getAsString();
            user.phone = seeded.get("phone").getAsString();
            user.device = seeded.has("device") ? seeded.get("device").getAsString() : null;
            user.balance = seeded.get("balance").getAsInt();
            users.put(user.id, user);
        }
        Endpoints.register(this);
    }

    public void stop() {
        http.stop(0);
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + API_PATH;
    }

    /** Serves method + endpoint name (the first path segment after API_PATH). */
    public void route(String method, String endpoint, Route route) {
        routes.put(method + " " + endpoint, route);
    }

    /** Reads stubs/server/data/NAME.json from the class path. */
    public static JsonObject seed(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/" + name + ".json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void sendSms(String phone, String text) {
        System.out.println("SMS to " + phone + ": " + text);
        sms.add(phone + ": " + text);
    }

    public User userByPhone(String phone) {
        for (User user : users.values()) {
            if (phone != null && phone.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (!path.startsWith(API_PATH)) {
                throw new Status(404, "Not found");
            }
            List<String> segments = new ArrayList<>();
            for (String part : path.substring(API_PATH.length()).split("/")) {
                if (!part.isEmpty()) {
                    segments.add(URLDecoder.decode(part, "UTF-8"));
                }
            }
            Route route = segments.isEmpty() ? null : routes.get(exchange.getRequestMethod() + " " + segments.get(0));
            if (route == null) {
                throw new Status(404, "Not found");
            }
            JsonObject params = new JsonObject();
            addForm(params, exchange.getRequestURI().getRawQuery());
            String raw = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            if (raw.startsWith("{")) {
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(raw).getAsJsonObject().entrySet()) {
                    params.add(entry.getKey(), entry.getValue());
                }
            } else {
                addForm(params, raw);
            }
            Object reply = route.handle(new Call(exchange.getRequestMethod(), segments.subList(1, segments.size()), params));
            body = reply instanceof String ? (String) reply : String.valueOf(reply);
        } catch (Status s) {
            status = s.code;
            if (status / 100 == 3) {
                exchange.getResponseHeaders().set("Location", s.getMessage());
            }
            JsonObject error = new JsonObject();
            error.addProperty("msg", s.getMessage());
            body = error.toString();
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = "{\"msg\":\"" + e + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html" : "application/json");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void addForm(JsonObject params, String form) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.addProperty(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
