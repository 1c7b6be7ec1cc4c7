// Stand-in for the reports server https://www.reports.example/api/v1/ (IncidenceApi), which cannot
// be reached here. Answers POST defaults, types, create, addPhoto, incidences and addNote, and GET
// photo/<id>/<w>/<h>, with the owners' settings and types from
// stubs/server/data/reports/owners.json; incidences, photos and notes it is sent are kept in memory.
// The request "hash" is checked with the app's own scheme (crypto.Hashing / crypto.Encryption).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import crypto.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class ReportsServer extends StubHttp {

    // Error numbers the app knows (IncidenceApi): 104 invalid e-mail, 111 replies disabled,
    // 116-120 required name/e-mail/phone/address/notes; the others are shown as a generic error.
    static final int BAD_HASH = 101, UNKNOWN_OWNER = 102, UNKNOWN_TYPE = 103, INVALID_EMAIL = 104,
            UNKNOWN_INCIDENCE = 110, REPLIES_DISABLED = 111, REQUIRED_NAME = 116, REQUIRED_EMAIL = 117,
            REQUIRED_PHONE = 118, REQUIRED_ADDRESS = 119, REQUIRED_NOTES = 120, NOTES_TOO_LONG = 121, BAD_TOKEN = 130;

    private JsonObject owners;
    private final Map<String, JsonObject> incidences = new HashMap<>();
    private final Map<String, Long> modified = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();   // hash(token) -> incidence id
    private final Map<String, byte[]> photos = new HashMap<>();
    private int lastNumber = 0;

    public static ReportsServer start(int port) throws IOException {
        ReportsServer s = new ReportsServer();
        s.owners = readJson(s.data.resolve("reports/owners.json")).getAsJsonObject();
        s.listen(port, "/api/v1/");
        return s;
    }

    @Override
    protected synchronized void handle(HttpExchange ex, String path) throws Exception {
        String[] p = path.split("/");
        if (ex.getRequestMethod().equals("GET") && p[0].equals("photo") && p.length >= 2 && photos.containsKey(p[1])) {
            send(ex, 200, "image/jpeg", photos.get(p[1]));
            return;
        }
        switch (path) {
            case "defaults":
            case "types": {
                Map<String, String> form = formBody(ex);
                keep(path, form);
                JsonObject owner = owners.getAsJsonObject(form.getOrDefault("id", ""));
                sendJson(ex, owner == null ? error(UNKNOWN_OWNER) : owner.get(path.equals("defaults") ? "settings" : "types"));
                return;
            }
            case "addPhoto": {
                Map<String, Object> parts = multipart(ex);
                keep(path, parts);
                String id = tokens.remove(String.valueOf(parts.get("token")));
                if (id == null) {
                    sendJson(ex, error(BAD_TOKEN));
                    return;
                }
                String photoId = "ph" + (photos.size() + 1);
                photos.put(photoId, (byte[]) parts.get("image"));
                JsonObject photo = new JsonObject();
                photo.addProperty("id", photoId);
                incidences.get(id).getAsJsonArray("photos").add(photo);
                modified.put(id, now());
                sendJson(ex, token(id, new JsonObject()));
                return;
            }
            case "create":
            case "incidences":
            case "addNote":
                break;
            default:
                notFound(ex);
                return;
        }
        JsonObject req = jsonBody(ex);
        keep(path, req);
        String ownerId = checkHash(req.get("hash").getAsString());
        if (ownerId == null || !owners.has(ownerId)) {
            sendJson(ex, error(BAD_HASH));
        } else if (path.equals("create")) {
            sendJson(ex, create(ownerId, req));
        } else if (path.equals("incidences")) {
            long lastUpdate = req.get("lastUpdate").getAsLong();
            JsonArray list = new JsonArray();
            for (JsonElement id : req.getAsJsonArray("ids")) {
                JsonObject inc = incidences.get(id.getAsString());
                if (inc != null) {
                    JsonObject copy = inc.deepCopy();
                    copy.addProperty("changed", modified.get(id.getAsString()) > lastUpdate);
                    list.add(copy);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("incidences", list);
            sendJson(ex, reply);
        } else {
            String id = req.get("id").getAsString();
            JsonObject inc = incidences.get(id);
            if (inc == null) {
                sendJson(ex, error(UNKNOWN_INCIDENCE));
            } else if (type(ownerId, inc.getAsJsonObject("type").get("id").getAsString()).has("repliesDisabled")) {
                sendJson(ex, error(REPLIES_DISABLED));
            } else {
                inc.getAsJsonArray("publicNotes").add(note(req.get("note").getAsString(), true, inc.getAsJsonObject("state")));
                modified.put(id, now());
                sendJson(ex, new JsonObject());
            }
        }
    }

    private JsonObject create(String ownerId, JsonObject req) throws Exception {
        JsonObject owner = owners.getAsJsonObject(ownerId);
        JsonObject settings = owner.getAsJsonObject("settings");
        JsonObject type = type(ownerId, text(req, "type"));
        JsonObject sender = req.getAsJsonObject("sender");
        JsonObject geo = req.getAsJsonObject("geo");
        // The app sends lat/lon 0.0 when it has no position (its own convention for "none").
        boolean located = geo.get("lat").getAsDouble() != 0 || geo.get("lon").getAsDouble() != 0;
        if (type == null) return error(UNKNOWN_TYPE);
        if (settings.get("requiredName").getAsBoolean() && text(sender, "name").isEmpty()) return error(REQUIRED_NAME);
        if (settings.get("requiredEmail").getAsBoolean() && text(sender, "email").isEmpty()) return error(REQUIRED_EMAIL);
        if (settings.get("requiredPhone").getAsBoolean() && text(sender, "phone").isEmpty()) return error(REQUIRED_PHONE);
        if (owner.get("requiredAddress").getAsBoolean() && !located && text(geo, "address").isEmpty()) return error(REQUIRED_ADDRESS);
        if (owner.get("requiredNotes").getAsBoolean() && text(req, "notes").isEmpty()) return error(REQUIRED_NOTES);
        if (text(req, "notes").length() > owner.get("maxNotesLength").getAsInt()) return error(NOTES_TOO_LONG);
        if (!text(sender, "email").isEmpty() && !text(sender, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(INVALID_EMAIL);

        String id = "inc" + (++lastNumber);
        JsonObject inc = new JsonObject();
        inc.addProperty("id", id);
        inc.addProperty("number", lastNumber);
        inc.addProperty("creationDate", now());
        inc.addProperty("publicUserCanRespond", true);
        JsonObject incType = new JsonObject();
        incType.add("id", type.get("id"));
        incType.add("name", type.get("name"));
        inc.add("type", incType);
        inc.add("state", owner.get("firstState").deepCopy());
        JsonObject address = new JsonObject();
        address.addProperty("street", text(geo, "address"));
        JsonObject geolocation = new JsonObject();
        geolocation.add("latitude", geo.get("lat"));
        geolocation.add("longitude", geo.get("lon"));
        address.add("geolocation", geolocation);
        inc.add("address", address);
        inc.add("photos", new JsonArray());
        inc.add("publicNotes", new JsonArray());
        inc.getAsJsonArray("publicNotes").add(note(owner.get("autoReply").getAsString(), false, inc.getAsJsonObject("state")));
        JsonObject user = new JsonObject();
        user.addProperty("name", text(sender, "name"));
        user.addProperty("email", text(sender, "email"));
        user.addProperty("phone", text(sender, "phone"));
        inc.add("user", user);
        incidences.put(id, inc);
        modified.put(id, now());

        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        return token(id, reply);
    }

    /** Adds a fresh token for the next photo of the incidence; the app sends back Hashing.hash(token). */
    private JsonObject token(String incidenceId, JsonObject reply) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(Hashing.hash(token), incidenceId);
        reply.addProperty("token", token);
        return reply;
    }

    /**
     * The owner's type with that id, or null. Every incidence offers the reply form
     * (publicUserCanRespond), but a type with "repliesDisabled" refuses replies (111), as when
     * replies are switched off after the app loaded them.
     */
    private JsonObject type(String ownerId, String typeId) {
        for (JsonElement t : owners.getAsJsonObject(ownerId).getAsJsonArray("types")) {
            if (t.getAsJsonObject().get("id").getAsString().equals(typeId)) return t.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject note(String text, boolean fromApp, JsonObject state) {
        JsonObject note = new JsonObject();
        note.addProperty("text", text);
        note.addProperty("date", now());
        note.addProperty("fromApp", fromApp);
        note.add("state", state.deepCopy());
        return note;
    }

    private static String text(JsonObject o, String key) {
        return o.get(key).getAsString().trim();
    }

    /**
     * The hash is Encryption.encrypt({"id": owner, "hash": Hashing.hash(owner+"+"+date+"+"+digit)},
     * Hashing.deriveKey(date)) with date = UTC "mmyhhMMdd"; a date from two minutes before to one
     * minute after now is accepted. Returns the owner id, or null.
     */
    static String checkHash(String hash) {
        SimpleDateFormat sdf = new SimpleDateFormat("mmyhhMMdd");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int minute = -2; minute <= 1; minute++) {
            String date = sdf.format(new Date(now() + minute * 60000L));
            try {
                byte[] all = Base64.getDecoder().decode(hash);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, Hashing.deriveKey(date), new IvParameterSpec(all, 0, 16));
                String plain = new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
                JsonObject o = JsonParser.parseString(plain).getAsJsonObject();
                String owner = o.get("id").getAsString();
                for (int digit = 0; digit <= 9; digit++) {
                    if (Hashing.hash(owner + "+" + date + "+" + digit).equals(o.get("hash").getAsString())) return owner;
                }
            } catch (Exception wrongKey) {
                // try the next minute
            }
        }
        return null;
    }

    /** Form fields of a multipart/form-data body: text parts as String, file parts as byte[]. */
    private static Map<String, Object> multipart(HttpExchange ex) throws IOException {
        Map<String, Object> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) return parts;
        byte[] body = body(ex);
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length + 2;   // skip CRLF after the delimiter
            int next = indexOf(body, delimiter, from);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
            String headers = new String(body, from, Math.max(0, headerEnd - from), StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (headerEnd > 0 && headerEnd < next && name.find()) {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                value.write(body, headerEnd + 4, next - 2 - (headerEnd + 4));   // drop CRLF before the delimiter
                parts.put(name.group(1), headers.contains("filename=") ? value.toByteArray() : value.toString(StandardCharsets.UTF_8));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
