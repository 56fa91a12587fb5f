// Stand-in for the app's REST backend, which can't be had here: a small HTTP server on 127.0.0.1 that keeps its
// data in memory, seeded from seed.json beside it, and answers the calls of net.renladex.lib.core.RestService
// from that data and from what is posted to it. Answers are {"code":200,"data":...}; errors {"code":N,"message":..}
// with that HTTP status. Run alone: java -cp <test class path> stubserver.StubServer [port]
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** One call as the server sees it. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        final byte[] body;
        final String contentType;
        /** Uploaded files of a multipart call by part name: the file name and the bytes. */
        public final Map<String, Map.Entry<String, byte[]>> files = new LinkedHashMap<>();
        Integer userId;
        String[] groups;
        /** A message for the answer beside its data, set by a handler. */
        String message;

        Call(String method, String path, Map<String, String> params, byte[] body, String contentType) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
            this.contentType = contentType;
        }

        String group(int i) {
            return groups[i];
        }
    }

    static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern path;
        final boolean signedIn;
        final Handler handler;

        Route(String method, String path, boolean signedIn, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.signedIn = signedIn;
            this.handler = handler;
        }
    }

    public final JsonObject data;
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    final Set<String> accessTokens = new HashSet<>();
    final Map<String, Integer> sessions = new HashMap<>();
    /** Every call received, oldest first, so that a test can see what the app sent. */
    public final List<Call> calls = new ArrayList<>();

    public StubServer(int port) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        addRoutes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<Call> calls(String method, String path) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.method.equals(method) && call.path.matches(path)) {
                found.add(call);
            }
        }
        return found;
    }

    void route(String method, String path, boolean signedIn, Handler handler) {
        routes.add(new Route(method, path, signedIn, handler));
    }

    private void addRoutes() {
        route("POST", "/api/1/auth/access", false, call -> {
            String token = newToken();
            accessTokens.add(token);
            return object("token", token);
        });
        route("POST", "/api/1/auth/token", false, this::signIn);
        route("GET", "/api/1/user/(\\d+)", true, call -> publicUser(user(Integer.parseInt(call.group(1)))));
        route("POST", "/api/1/pushtoken", true, call -> {
            JsonObject push = object("userId", call.userId);
            for (String key : new String[]{"platform", "deviceid", "regtoken"}) {
                push.addProperty(key, require(call, key));
            }
            array("pushtokens").add(push);
            return push;
        });
        route("POST", "/api/1/location", true, call -> {
            JsonObject location = object("userId", call.userId);
            location.addProperty("lat", Double.parseDouble(require(call, "lat")));
            location.addProperty("lng", Double.parseDouble(require(call, "lng")));
            objectOf("locations").add(String.valueOf(call.userId), location);
            return location;
        });
        route("GET", "/api/1/user", true, call -> {
            JsonArray found = new JsonArray();
            for (JsonElement e : array("users")) {
                JsonObject user = e.getAsJsonObject();
                if (user.get("role").getAsString().equals(require(call, "role"))) {
                    JsonObject row = object("id", user.get("id").getAsString());
                    row.addProperty("name", user.get("fname").getAsString() + " " + user.get("lname").getAsString());
                    found.add(row);
                }
            }
            return found;
        });
        WorkOrderRoutes.add(this);
        SiteRoutes.add(this);
        ReminderRoutes.add(this);
        JobRoutes.add(this);
        WorkOrderDetailRoutes.add(this);
        WorkOrderMediaRoutes.add(this);
        ApplicationRoutes.add(this);
    }

    // ---- sign-in

    private Object signIn(Call call) {
        String username = require(call, "username");
        String passhash = require(call, "passhash");
        String[] auth = call.params.get("X-Authorization").split(":", -1);
        if (!accessTokens.remove(auth[0])) {
            throw new Failure(401, "Access token is not valid");
        }
        for (JsonElement e : array("users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.get("username").getAsString().equals(username)
                    && md5(auth[0] + auth[1] + user.get("password").getAsString()).equals(passhash)) {
                String token = newToken();
                sessions.put(token, user.get("id").getAsInt());
                JsonObject answer = object("token", token);
                answer.addProperty("userId", user.get("id").getAsInt());
                return answer;
            }
        }
        throw new Failure(401, "Invalid username or password");
    }

    JsonObject user(int id) {
        return byId(array("users"), String.valueOf(id), "user");
    }

    private JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    // ---- applications

    JsonObject application(int userId) {
        JsonObject application = objectOf("applications").getAsJsonObject(String.valueOf(userId));
        if (application == null) {
            throw new Failure(404, "No application for user " + userId);
        }
        return application;
    }

    // ---- plumbing

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer = new JsonObject();
        byte[] raw = null;
        try {
            Call call = read(exchange);
            synchronized (this) {
                calls.add(call);
                // A test may name the code of a path's answers in the data's "codes"; 400 and up are errors,
                // and 0 ends the connection without an answer.
                JsonElement code = data.has("codes") ? data.getAsJsonObject("codes").get(call.path) : null;
                if (code != null && code.getAsInt() == 0) {
                    exchange.close();
                    return;
                }
                Object result = dispatch(call);
                if (result instanceof byte[]) {
                    raw = (byte[]) result;
                }
                if (code != null && code.getAsInt() >= 400) {
                    throw new Failure(code.getAsInt(), "Server error");
                }
                answer.addProperty("code", code == null ? 200 : code.getAsInt());
                if (call.message != null) {
                    answer.addProperty("message", call.message);
                }
                answer.add("data", result instanceof JsonElement ? (JsonElement) result : new Gson().toJsonTree(result));
            }
        } catch (Failure f) {
            status = f.code;
            answer.addProperty("code", f.code);
            answer.addProperty("message", f.getMessage());
        } catch (Exception e) {
            status = 400;
            answer.addProperty("code", 400);
            answer.addProperty("message", String.valueOf(e.getMessage()));
        }
        // A handler's byte[] answer is the placeholder PDF, sent as it is.
        byte[] bytes = raw != null ? raw : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", raw != null ? "application/pdf" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(Call call) throws Exception {
        for (Route route : routes) {
            Matcher m = route.path.matcher(call.path);
            if (route.method.equals(call.method) && m.matches()) {
                if (route.signedIn) {
                    String auth = call.params.get("X-Authorization");
                    call.userId = sessions.get(auth == null ? "" : auth.split(":", -1)[0]);
                    if (call.userId == null) {
                        throw new Failure(401, "Not signed in");
                    }
                }
                call.groups = new String[m.groupCount() + 1];
                for (int i = 0; i <= m.groupCount(); i++) {
                    call.groups[i] = m.group(i);
                }
                return route.handler.handle(call);
            }
        }
        throw new Failure(404, "No such call: " + call.method + " " + call.path);
    }

    private Call read(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, params);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
        }
        String auth = exchange.getRequestHeaders().getFirst("X-Authorization");
        params.put("X-Authorization", auth == null ? "" : auth);
        Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, body.toByteArray(), type);
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(call, type.substring(type.indexOf("boundary=") + 9));
        }
        return call;
    }

    /** Text parts go to the params, file parts (those with a filename) to the files. */
    private static void parseMultipart(Call call, String boundary) {
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                call.files.put(name.group(1), new java.util.AbstractMap.SimpleEntry<>(file.group(1), bytes));
            } else {
                call.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static String require(Call call, String key) {
        String value = call.params.get(key);
        if (value == null) {
            throw new Failure(400, "Missing " + key);
        }
        return value;
    }

    JsonArray array(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    JsonObject objectOf(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonObject());
        }
        return data.getAsJsonObject(name);
    }

    /** The entry of the array with this id, or a 404 that names it as what. */
    static JsonObject byId(JsonArray array, String id, String what) {
        for (JsonElement e : array) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new Failure(404, "No " + what + " " + id);
    }

    static JsonObject object(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, new Gson().toJsonTree(value));
        return o;
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
