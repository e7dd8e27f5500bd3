// Stand-in for the app's backend server (RequestParameters.BASE_URL) and for the Google place-details and
// IP lookup services: a small HTTP server on localhost that answers every endpoint of ApiServiceInterface
// from an in-memory store (Store) seeded from stubs/backend/seed.json. One-time codes that the real server
// sends by SMS or e-mail are written to System.out.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backend {
    public static final int DEFAULT_PORT = 8089;
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Map<String, String>> received = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile String language;

    private Backend(int port, Path seed) throws IOException {
        store = new Store(Files.readString(seed, StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server with a fresh store from the seed file (system property backend.seed, else stubs/backend/seed.json). */
    public static Backend start(int port) throws IOException {
        return new Backend(port, Paths.get(System.getProperty("backend.seed", "stubs/backend/seed.json")));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The last one-time code sent to an e-mail address or mobile number ("countrycode-phone"), or null. */
    public String otp(String recipient) {
        return store.otp(recipient);
    }

    /** The language header of the last request, or null before any. */
    public String language() {
        return language;
    }

    /** The parameters of the last request to an endpoint (e.g. "splogin"), or null if none came. */
    public Map<String, String> received(String endpoint) {
        return received.get(endpoint);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", DEFAULT_PORT);
        Backend backend = start(port);
        System.out.println("[backend] listening on http://localhost:" + backend.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        Store.Reply reply;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/")) {
                parseMultipart(body, type, params);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            String token = "";
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                if (h.getKey().toLowerCase().replaceAll("[^a-z]", "").equals("accesstoken")) token = h.getValue().get(0).trim();
            }
            language = ex.getRequestHeaders().getFirst("language");
            received.put(ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").replaceAll("^.*/", ""), params);
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            reply = store.handle(new Store.Req(ex.getRequestURI().getPath(), params, token, ip));
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject error = new JsonObject();
            error.addProperty("status", 500);
            error.addProperty("message", "Something went wrong on the server.");
            reply = new Store.Reply(500, error);
        }
        System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.code() + "/" + reply.body().get("status"));
        byte[] out = gson.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.code(), out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Text parts go to params as text; a file part puts its file name there. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> params) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = NAME.matcher(headers);
            if (!name.find()) continue;
            Matcher file = FILENAME.matcher(headers);
            params.put(name.group(1), file.find() ? file.group(1)
                    : new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }
}
