// Stand-in for the catalogue server https://www.appgallery.example/ (CyvibexApi), which cannot be
// reached here. Answers POST api/v1/app, categories, search, notifications, log and form, and GET
// of the images and PDFs under resource/... and resources/category/..., from the files in
// stubs/server/data/catalogue/; what it is sent is kept in memory (see received()).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CatalogueServer extends StubHttp {

    private final List<JsonObject> apps = new ArrayList<>();
    private JsonArray categories;
    private JsonArray notifications;
    private final List<JsonObject> forms = new ArrayList<>();

    public static CatalogueServer start(int port) throws IOException {
        CatalogueServer s = new CatalogueServer();
        Path dir = s.data.resolve("catalogue");
        List<Path> appFiles = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir.resolve("apps"), "*.json")) {
            files.forEach(appFiles::add);
        }
        appFiles.sort(null); // the same order on every machine
        for (Path f : appFiles) s.apps.add(readJson(f).getAsJsonObject());
        s.categories = readJson(dir.resolve("categories.json")).getAsJsonArray();
        s.notifications = readJson(dir.resolve("notifications.json")).getAsJsonArray();
        s.listen(port, "/");
        return s;
    }

    @Override
    protected void handle(HttpExchange ex, String path) throws Exception {
        Path files = data.resolve("catalogue");
        String[] p = path.split("/");
        if (ex.getRequestMethod().equals("GET")) {
            // resource/<kind>/<id>/... (sizes and theme are ignored) and resources/category/<id>
            if (p.length >= 3 && p[0].equals("resource") && p[1].equals("pdf")) {
                sendFile(ex, files.resolve("pdf").resolve(p[2] + ".pdf"), "application/pdf");
            } else if (p.length >= 3 && (p[0].equals("resource") || p[0].equals("resources"))) {
                sendFile(ex, files.resolve("images").resolve(p[2] + ".png"), "image/png");
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        JsonObject req = jsonBody(ex);
        String endpoint = path.replace("api/v1/", "");
        keep(endpoint, req);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        switch (endpoint) {
            case "app":
                app(ex, req, base);
                break;
            case "categories":
                sendJson(ex, categories);
                break;
            case "search":
                sendJson(ex, withBase(search(req), base));
                break;
            case "notifications":
                sendJson(ex, notifications);
                break;
            case "log":
                sendJson(ex, new JsonObject());
                break;
            case "form":
                form(ex, req);
                break;
            default:
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The accepted form submissions, oldest first. */
    public List<JsonObject> forms() {
        synchronized (forms) { return new ArrayList<>(forms); }
    }

    /** "@publicId" or "publicId" names an app, "-contentId" (or a bare content id) the app holding it. */
    private JsonObject find(String id) {
        if (id.startsWith("@")) id = id.substring(1);
        for (JsonObject app : apps) {
            if (app.get("publicId").getAsString().equals(id)) return app;
        }
        String contentId = id.startsWith("-") ? id.substring(1) : id;
        for (JsonObject app : apps) {
            if (app.getAsJsonObject("contents").has(contentId)) return app;
        }
        return null;
    }

    private void app(HttpExchange ex, JsonObject req, String base) throws IOException {
        JsonObject app = find(req.has("id") ? req.get("id").getAsString() : "");
        if (app == null) {
            sendJson(ex, error(-120));
        } else if (req.has("parentId") && !req.get("parentId").getAsString().equals(app.get("parentId").getAsString())) {
            sendJson(ex, error(-140));
        } else if (req.has("lastModificationDate")
                && req.get("lastModificationDate").getAsString().equals(app.get("lastModificationDate").getAsString())) {
            send(ex, 204, null, null);
        } else {
            sendJson(ex, withBase(app, base));
        }
    }

    private JsonArray search(JsonObject req) {
        String text = plain(req.has("text") ? req.get("text").getAsString() : "");
        JsonObject options = req.has("options") ? req.getAsJsonObject("options") : new JsonObject();
        boolean beginning = options.has("beginning") && options.get("beginning").getAsBoolean();
        String where = options.has("where") ? options.get("where").getAsString() : "ALL";
        JsonObject geo = req.has("geo") ? req.getAsJsonObject("geo") : new JsonObject();
        boolean located = geo.has("lat") && geo.has("lon");
        double limit = !geo.has("dist") ? Double.MAX_VALUE : geo.get("dist").getAsString().equals("D500") ? 0.5 : 1.0;

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject app : apps) {
            if (req.has("parentId") && !req.get("parentId").getAsString().equals(app.get("parentId").getAsString())) continue;
            List<String> words = new ArrayList<>();
            if (!where.equals("TAG")) words.add(app.get("name").getAsString());
            if (!where.equals("NAME")) for (JsonElement t : app.getAsJsonArray("tags")) words.add(t.getAsString());
            boolean match = text.isEmpty();
            for (String w : words) {
                match |= beginning ? plain(w).startsWith(text) : plain(w).contains(text);
            }
            if (!match) continue;
            JsonObject copy = app.deepCopy();
            if (located) {
                JsonArray addresses = app.getAsJsonArray("addresses");
                if (addresses.size() == 0) {
                    if (geo.has("dist")) continue;
                } else {
                    JsonObject g = addresses.get(0).getAsJsonObject().getAsJsonObject("geolocation");
                    double km = distanceKm(geo.get("lat").getAsDouble(), geo.get("lon").getAsDouble(),
                            g.get("lat").getAsDouble(), g.get("lon").getAsDouble());
                    if (km > limit) continue;
                    copy.addProperty("distance", km);
                }
            }
            found.add(copy);
        }
        if (located) found.sort(Comparator.comparingDouble(a -> a.has("distance") ? a.get("distance").getAsDouble() : Double.MAX_VALUE));
        JsonArray result = new JsonArray();
        found.forEach(result::add);
        return result;
    }

    /** Stores the answers of a known form ({"<form content id>": {version, values, geo?}}). */
    private void form(HttpExchange ex, JsonObject req) throws IOException {
        JsonObject reply = new JsonObject();
        boolean known = !req.keySet().isEmpty();
        for (String formId : req.keySet()) {
            JsonObject app = find("-" + formId);
            known &= app != null && app.getAsJsonObject("contents").getAsJsonObject(formId).get("kind").getAsString().equals("cf");
        }
        reply.addProperty("error", !known);
        if (!known) reply.addProperty("message", "Formulario desconocido");
        else synchronized (forms) { forms.add(req); }
        sendJson(ex, reply);
    }

    /** Absolute URLs in the data are written "${base}..." and point back at this server. */
    private static JsonElement withBase(JsonElement json, String base) {
        return JsonParser.parseString(json.toString().replace("${base}", base));
    }

    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
