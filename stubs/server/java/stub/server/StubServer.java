package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the product's backend (the multichannel REST API and the chat server the SDK talks to),
 * written for this project: one small HTTP server on 127.0.0.1 that answers every path of the app's
 * Retrofit interfaces and of the chat protocol (quoted at the top of ChatApi.java) from an in-memory state
 * loaded from the seed {@code /stub/seed.json}. Runs on its own ({@code --port N}) or in-process
 * ({@link #start(int)}); each start loads a fresh state.
 */
public final class StubServer {

    /** Who may call a route: anyone, a holder of a Qismo token, of a long-lived token, or of an SDK token. */
    enum Auth { NONE, QISMO, LONG, SDK }

    /** One route handler; returns a JsonElement (sent with HTTP 200) or a {@link Reply}. */
    interface Handler {
        Object handle(Req req);
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Auth auth;
        final Handler handler;

        Route(String method, String pattern, Auth auth, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.auth = auth;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    final State state;
    private HttpServer server;
    private ExecutorService executor;
    private String url;

    private StubServer(State state) {
        this.state = state;
        AuthApi.register(this, state);
        RoomApi.register(this, state);
        WaApi.register(this, state);
        AppApi.register(this, state);
        ChatApi.register(this, state);
    }

    /** Starts a server with a fresh state on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) {
        StubServer stub = new StubServer(State.fromSeed());
        stub.listen(port);
        return stub;
    }

    /** After {@link #stop()}, answers again on the same port from the same state: a network outage ends. */
    public void resume() {
        listen(java.net.URI.create(url).getPort());
    }

    private void listen(int port) {
        try {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        server.createContext("/", this::serve);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        state.baseUrl = url;
    }

    /** The base URL, ending in "/". */
    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = 8080;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        }
        StubServer stub = start(port);
        System.out.println("Stub server listening on " + stub.url());
    }

    void route(String method, String pattern, Auth auth, Handler handler) {
        routes.add(new Route(method, pattern, auth, handler));
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req(ex);
            reply = dispatch(req);
        } catch (ApiError e) {
            reply = Reply.json(e.code, e.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(500, ApiError.of(500, String.valueOf(e.getMessage())).body);
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.code, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.bytes);
        }
    }

    private Reply dispatch(Req req) {
        Route best = null;
        Map<String, String> bestVars = null;
        int bestScore = -1;
        boolean pathKnown = false;
        String[] segs = req.path.split("/");
        for (Route r : routes) {
            if (r.parts.length != segs.length) continue;
            Map<String, String> vars = new LinkedHashMap<>();
            int score = 0;
            boolean match = true;
            for (int i = 0; i < segs.length && match; i++) {
                String p = r.parts[i];
                if (p.startsWith("{")) vars.put(p.substring(1, p.length() - 1), segs[i]);
                else if (p.equals(segs[i])) score++;
                else match = false;
            }
            if (!match) continue;
            pathKnown = true;
            if (r.method.equals(req.method) && score > bestScore) {
                best = r;
                bestVars = vars;
                bestScore = score;
            }
        }
        if (best == null) {
            throw pathKnown ? ApiError.of(405, "Method Not Allowed") : ApiError.of(404, "Not Found: " + req.path);
        }
        req.vars = bestVars;
        synchronized (state) {
            switch (best.auth) {
                case QISMO: req.user = state.authQismo(req.header("Authorization")); break;
                case LONG: req.user = state.authLongLived(req.header("Authorization")); break;
                case SDK: req.user = state.authSdk(req.header("PELDAVIK-SDK-TOKEN")); break;
                default: break;
            }
            Object out = best.handler.handle(req);
            return out instanceof Reply ? (Reply) out : Reply.json(200, (JsonElement) out);
        }
    }

    /** A response: status, content type and bytes. */
    static final class Reply {
        final int code;
        final String contentType;
        final byte[] bytes;

        Reply(int code, String contentType, byte[] bytes) {
            this.code = code;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        static Reply json(int code, JsonElement body) {
            return new Reply(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An error answer. REST errors carry {"status","errors":{"message"}}; a 401 carries the string forms. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final JsonObject body;

        ApiError(int code, JsonObject body) {
            super(body.toString());
            this.code = code;
            this.body = body;
        }

        static ApiError of(int code, String message) {
            return new ApiError(code, State.obj("status", code, "errors", State.obj("message", message)));
        }

        /** 401 with "errors" as one of the strings the interceptor reacts to. */
        static ApiError unauthorized(String errors) {
            return new ApiError(401, State.obj("status", 401, "errors", errors));
        }

        /** The chat protocol's failure shape. */
        static ApiError chat(int code, String message) {
            return new ApiError(code, State.obj("status", code, "error", State.obj("message", message)));
        }
    }

    /** A parsed request: method, path (no leading "/"), path variables, query, form or JSON body, headers. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, List<String>> query;
        final Map<String, List<String>> form;
        final byte[] body;
        final Headers headers;
        Map<String, String> vars;
        JsonObject user;
        private JsonElement json;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase();
            String p = ex.getRequestURI().getRawPath();
            path = decode((p.startsWith("/") ? p.substring(1) : p).replace("+", "%2B"));
            query = parseForm(ex.getRequestURI().getRawQuery());
            headers = ex.getRequestHeaders();
            body = readAll(ex.getRequestBody());
            // A form body may arrive with the JSON content type the app's interceptor adds to every request.
            String type = header("Content-Type") == null ? "" : header("Content-Type");
            String text = new String(body, StandardCharsets.UTF_8).trim();
            boolean isForm = type.startsWith("application/x-www-form-urlencoded")
                    || !type.startsWith("multipart/") && !text.isEmpty() && !text.startsWith("{") && !text.startsWith("[");
            form = isForm ? parseForm(text) : new LinkedHashMap<>();
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String var(String name) {
            return vars.get(name);
        }

        int varInt(String name) {
            try {
                return Integer.parseInt(vars.get(name));
            } catch (NumberFormatException e) {
                throw ApiError.of(404, name + " not found");
            }
        }

        /** A query or form value (form first), or null. */
        String param(String name) {
            List<String> v = form.containsKey(name) ? form.get(name) : query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> params(String name) {
            List<String> v = form.containsKey(name) ? form.get(name) : query.get(name);
            return v == null ? new ArrayList<>() : v;
        }

        int paramInt(String name, int def) {
            String v = param(name);
            if (v == null || v.isEmpty()) return def;
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw ApiError.of(400, name + " must be a number");
            }
        }

        boolean paramBool(String name) {
            return Boolean.parseBoolean(param(name));
        }

        /** The body as JSON (an empty object when there is none); 400 when it is not JSON. */
        JsonObject json() {
            if (json == null) {
                try {
                    json = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    throw ApiError.of(400, "body is not JSON");
                }
            }
            if (!json.isJsonObject()) throw ApiError.of(400, "body must be a JSON object");
            return json.getAsJsonObject();
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }

        private static Map<String, List<String>> parseForm(String raw) {
            Map<String, List<String>> map = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return map;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                map.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
            return map;
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }
}
