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
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class CatalogueServer extends StubHttp {

    private final List<JsonObject> apps = new ArrayList<>();
    private JsonArray categories;
    private JsonArray notifications;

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
                notFound(ex);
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
                JsonObject reply = new JsonObject();
                reply.addProperty("error", false);
                sendJson(ex, reply);
                break;
            default:
                notFound(ex);
        }
    }

    /** The form submissions received, oldest first. */
    public List<JsonObject> forms() {
        List<JsonObject> forms = new ArrayList<>();
        for (Object form : received("form")) forms.add((JsonObject) form);
        return forms;
    }

    /** "@publicId" or "publicId" names an app, "-contentId" the app holding that content. */
    private JsonObject find(String id) {
        for (JsonObject app : apps) {
            if (id.startsWith("-") ? app.getAsJsonObject("contents").has(id.substring(1))
                    : app.get("publicId").getAsString().equals(id.replace("@", ""))) return app;
        }
        return null;
    }

    /** The request names a user (parentId) and the app belongs to another one. */
    private static boolean otherUser(JsonObject req, JsonObject app) {
        return req.has("parentId") && !req.get("parentId").getAsString().equals(app.get("parentId").getAsString());
    }

    private void app(HttpExchange ex, JsonObject req, String base) throws IOException {
        JsonObject app = find(req.get("id").getAsString());
        if (app == null) {
            sendJson(ex, error(-120));
        } else if (otherUser(req, app)) {
            sendJson(ex, error(-140));
        } else if (req.has("lastModificationDate")
                && req.get("lastModificationDate").getAsString().equals(app.get("lastModificationDate").getAsString())) {
            send(ex, 204, null, null);
        } else {
            sendJson(ex, withBase(app, base));
        }
    }

    /**
     * Apps whose name and/or tags (options.where) contain or begin with (options.beginning) the text;
     * with the user's position, each with its distance, and within geo.dist ("D500", "D1000") when set.
     */
    private JsonArray search(JsonObject req) {
        String text = req.get("text").getAsString().toLowerCase();
        JsonObject options = req.getAsJsonObject("options");
        boolean beginning = options.get("beginning").getAsBoolean();
        String where = options.get("where").getAsString();
        JsonObject geo = req.getAsJsonObject("geo");
        double limit = !geo.has("dist") ? Double.MAX_VALUE : geo.get("dist").getAsString().equals("D500") ? 0.5 : 1.0;
        JsonArray result = new JsonArray();
        for (JsonObject app : apps) {
            if (otherUser(req, app)) continue;
            List<JsonElement> words = new ArrayList<>();
            if (!where.equals("TAG")) words.add(app.get("name"));
            if (!where.equals("NAME")) app.getAsJsonArray("tags").forEach(words::add);
            boolean match = false;
            for (JsonElement w : words) {
                String word = w.getAsString().toLowerCase();
                match |= beginning ? word.startsWith(text) : word.contains(text);
            }
            if (!match) continue;
            JsonObject copy = app.deepCopy();
            JsonArray addresses = app.getAsJsonArray("addresses");
            if (geo.has("lat") && addresses.size() > 0) {
                JsonObject g = addresses.get(0).getAsJsonObject().getAsJsonObject("geolocation");
                double km = distanceKm(geo.get("lat").getAsDouble(), geo.get("lon").getAsDouble(),
                        g.get("lat").getAsDouble(), g.get("lon").getAsDouble());
                if (km > limit) continue;
                copy.addProperty("distance", km);
            } else if (geo.has("dist")) {
                continue;
            }
            result.add(copy);
        }
        return result;
    }

    /** Absolute URLs in the data are written "${base}..." and point back at this server. */
    private static JsonElement withBase(JsonElement json, String base) {
        return JsonParser.parseString(json.toString().replace("${base}", base));
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
