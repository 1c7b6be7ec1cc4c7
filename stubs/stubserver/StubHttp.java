// Stand-in plumbing for the two servers the app calls (catalogue and reports), which cannot be
// reached here: a JDK HttpServer on 127.0.0.1 answering from stubs/server/data/ and keeping
// every request body it receives in memory.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class StubHttp {

    protected final Path data = Paths.get("stubs/server/data");
    private final Map<String, List<Object>> received = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    protected void listen(int port, String basePath) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(basePath, ex -> {
            try {
                handle(ex, ex.getRequestURI().getPath().substring(basePath.length()));
            } catch (IOException gone) {
                // the client or the server went away mid-reply
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /** Handles one request; path is the request path after the base path. */
    protected abstract void handle(HttpExchange ex, String path) throws Exception;

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Everything received on an endpoint (parsed JSON, form map or multipart map), oldest first. */
    public synchronized List<Object> received(String endpoint) {
        return new ArrayList<>(received.getOrDefault(endpoint, new ArrayList<>()));
    }

    protected synchronized void keep(String endpoint, Object request) {
        received.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(request);
    }

    /**
     * Wall-clock time, the same clock as the Date header. Not System.currentTimeMillis(), which
     * Robolectric rewrites to its paused test clock when this code runs inside a test.
     */
    protected static long now() {
        return Instant.now().toEpochMilli();
    }

    protected static byte[] body(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    protected static JsonObject jsonBody(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    protected static Map<String, String> formBody(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body(ex), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    protected static JsonElement readJson(Path file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    protected static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        if (bytes == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    protected static void sendJson(HttpExchange ex, JsonElement json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected static void sendFile(HttpExchange ex, Path file, String type) throws IOException {
        if (Files.isRegularFile(file)) {
            send(ex, 200, type, Files.readAllBytes(file));
        } else {
            notFound(ex);
        }
    }

    protected static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    protected static JsonObject error(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        return o;
    }
}
