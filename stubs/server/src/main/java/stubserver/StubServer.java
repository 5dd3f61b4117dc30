// Stand-in for the app's server, which can't be had here: a small HTTP server on the JDK's
// com.sun.net.httpserver that answers everything the app asks, from the data set in
// stubs/server/data and from what was posted to it.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Routes (root = http://127.0.0.1:PORT/; API = root + "api/" or root + "api-min/", both the same):
 * <pre>
 * GET  country?lang=xx                          two-letter country of the language (404 if unknown)
 * GET  config                                   {"common": {...}}
 * GET  {configstorage|configstorageeu|configstorageasia}/{us-west-2|eu-west-2|ap-southeast-1}/config.json
 * GET  .../default_data.json                    {"serverInfo": [{"ringtones": [{id, name, path}]}]}
 * POST mnt (JSON)   GET mnt                     Mnt posts kept; GET lists them
 * GET  API ringtones/top | ringtones/popular    [ringtone]
 * POST API ringtones/{id}/download (form type)  count + 1; the ringtone
 * GET  API collections | collections/{id}/ringtones | moreapps | keywords?lang=xx
 * GET  API search?q=..  | suggestions?q=..&count=n
 * POST API feedback (form feedback, platform, type)   GET API feedback   kept in memory
 * GET  API audio/{id}.wav                       the ringtone's 1 s tone
 * </pre>
 * The data directory is the system property stubserver.data, or stubs/server/data under the
 * working directory.
 */
public final class StubServer {
    private static final String[][] STORAGES = {
            {"configstorage", "us-west-2"}, {"configstorageeu", "eu-west-2"}, {"configstorageasia", "ap-southeast-1"}};

    private final Catalog catalog;

    private StubServer(Catalog catalog) {
        this.catalog = catalog;
    }

    /**
     * java stubserver.StubServer PORT
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Stub server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts a server with a fresh copy of the data on 127.0.0.1:port (0 picks a free port); stop
     * it with stop(0).
     */
    public static HttpServer start(int port) throws IOException {
        Path data = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"));
        StubServer stub = new StubServer(new Catalog(data));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            Object answer = route(exchange);
            if (answer == null) {
                status = 404;
                body = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                status = 200;
                if (answer instanceof byte[]) {
                    type = "audio/wav";
                    body = (byte[]) answer;
                } else if (answer instanceof Text) {
                    type = "text/plain; charset=utf-8";
                    body = ((Text) answer).text.getBytes(StandardCharsets.UTF_8);
                } else {
                    body = Catalog.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            body = Catalog.GSON.toJson(Map.of("error", String.valueOf(e.getMessage()))).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The answer to a request: a JSON value (Map/List), Text, WAV bytes, or null for 404.
     */
    private Object route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String root = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");

        if (get && path.equals("/country")) {
            String country = catalog.country(required(query, "lang"));
            return country == null ? null : new Text(country);
        }
        if (get && path.equals("/config")) return catalog.config(root, root + "configstorage/us-west-2/");
        for (String[] storage : STORAGES) {
            String prefix = "/" + storage[0] + "/" + storage[1] + "/";
            if (get && path.equals(prefix + "config.json")) return catalog.config(root, root + prefix.substring(1));
            if (get && path.equals(prefix + "default_data.json")) return catalog.defaultData();
        }
        if (path.equals("/mnt")) {
            if (post) {
                catalog.addMnt(Catalog.GSON.fromJson(readBody(exchange), Object.class));
                return Map.of("received", true);
            }
            if (get) return catalog.mntPosts();
        }
        for (String api : new String[]{"/api/", "/api-min/"}) {
            if (path.startsWith(api)) return api(method, path.substring(api.length()).split("/"), query, exchange);
        }
        return null;
    }

    private Object api(String method, String[] p, Map<String, String> query, HttpExchange exchange) throws IOException {
        // "collections/4/ringtones" is routed as "collections/*/ringtones"
        String route = p.length == 3 ? p[0] + "/*/" + p[2] : String.join("/", p);
        switch (method + " " + route) {
            case "GET ringtones/top":
                return catalog.top();
            case "GET ringtones/popular":
                return catalog.popular();
            case "POST ringtones/*/download":
                return catalog.download(p[1]);
            case "GET collections":
                return catalog.collections();
            case "GET collections/*/ringtones":
                return catalog.collectionRingtones(p[1]);
            case "GET moreapps":
                return catalog.moreApps();
            case "GET keywords":
                return catalog.keywords(query.get("lang"));
            case "GET search":
                return catalog.search(required(query, "q"));
            case "GET suggestions":
                String count = query.get("count");
                return catalog.suggestions(required(query, "q"), count == null ? 5 : Integer.parseInt(count));
            case "POST feedback":
                Map<String, String> fields = form(readBody(exchange));
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("feedback", required(fields, "feedback"));
                entry.put("platform", fields.getOrDefault("platform", ""));
                entry.put("type", fields.getOrDefault("type", ""));
                catalog.addFeedback(entry);
                return entry;
            case "GET feedback":
                return catalog.feedback();
        }
        if (method.equals("GET") && p.length == 2 && p[0].equals("audio") && p[1].endsWith(".wav")) {
            return catalog.audio(p[1].substring(0, p[1].length() - ".wav".length()));
        }
        return null;
    }

    private static String required(Map<String, String> fields, String name) {
        String value = fields.get(name);
        if (value == null) throw new IllegalArgumentException("missing " + name);
        return value;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Decodes a query string or form body (a=1&b=2).
     */
    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /**
     * A plain-text answer.
     */
    private static final class Text {
        final String text;

        Text(String text) {
            this.text = text;
        }
    }
}
