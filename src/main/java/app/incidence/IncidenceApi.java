/*
 * Sends reports, notes and lookups to the endpoints under apiUrl through Ion and reports most
 * outcomes as local broadcast actions rather than return values. Each public request builds a
 * body, sends it asynchronously and routes the reply to a private handler. The handler refreshes
 * the clock offset from the Date header, updates IncidenceList, TypeList or IncidenceStorage, and
 * broadcasts success or an error. Sending a report is a chain: create returns a token, and each
 * photo upload uses the previous token and yields the next. currentIncidence and photoIndex track
 * progress, so only one send may run at a time.
 */
package app.incidence;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import crypto.Encryption;
import crypto.Hashing;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.Headers;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IncidenceApi {

    /**
     * Base for every endpoint and for the server photo URLs built in Incidence. It is public and
     * mutable, so changing it redirects all later requests.
     */
    public static String apiUrl = "https://www.reports.example/api/v1/";
    private static final IncidenceApi instance = new IncidenceApi();
    private static final SecureRandom random = new SecureRandom();
    private UserSession session;
    /**
     * Report and photo position of the send in progress. sendIncidence sets them,
     * handlePhotoResponse advances the index, and sendNextPhoto resets both after the last photo.
     */
    private Incidence currentIncidence = null;
    private int photoIndex = 0;
    /**
     * Milliseconds to add to the device clock to approximate server time. Only buildHash reads it.
     */
    private long serverTimeOffset = 0;
    /**
     * Static, so it is shared by all callers and replaced by each init call. Requests and
     * broadcasts use whichever context was set last.
     */
    private static Context context;

    public static IncidenceApi getInstance() {
        return instance;
    }

    private IncidenceApi() { }

    // PRIVATE

    private JsonObject addLogInfo(JsonObject data) {
        // Attaches device details under "log": OS release, platform, the package name followed by
        // a separator, and manufacturer plus model.
        JsonObject log = new JsonObject();
        log.addProperty("sdk", android.os.Build.VERSION.RELEASE);
        log.addProperty("platform", "android");
        log.addProperty("version", IncidenceApi.context.getPackageName() + " - ");
        log.addProperty("device", Build.MANUFACTURER + " " + Build.MODEL);
        data.add("log", log);
        return data;
    }

    /**
     * Produces the value sent as "hash". The session id, a UTC timestamp of the estimated server
     * time and a random digit 0 to 9 are joined with "+" and hashed. That hash is wrapped with the
     * id in JSON, and the JSON is encrypted with a key derived from the same timestamp string.
     * Because of the random digit, two calls at the same instant can still differ.
     */
    private String buildHash() throws Exception {
        DateFormat sdf = new SimpleDateFormat("mmyhhMMdd");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Shifting by serverTimeOffset keeps the timestamp near the server's clock; a device 5 s
        // behind the server uses an offset of +5000.
        String timeStamp = sdf.format(new Date(System.currentTimeMillis() + this.serverTimeOffset));

        int randomDigit = random.nextInt(10);

        String value = this.session.getId() + "+" + timeStamp + "+" + String.valueOf(randomDigit);
        String message = Hashing.hash(value);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.session.getId());
            jsonObject.put("hash", message);
        } catch (JSONException e) {
            // The JSON failure surfaces as a plain Exception, which the catch in each caller turns
            // into its own error broadcast.
            throw new Exception("SERVER_SEND_INCIDENCE_ERROR");
        }
        message = jsonObject.toString();
        return Encryption.encrypt(message, Hashing.deriveKey(timeStamp));
    }

    /**
     * Transport errors and missing replies fall through to the photo-error action at the end. A
     * body with "error" maps its code to a specific action, and unlisted codes map to the generic
     * send error.
     */
    private void handleCreateResponse(Exception error, Response response) {
        Intent intent;
        if (error == null && response != null) {
            if (!((JsonObject)response.getResult()).has("error")) {
                if (response.getHeaders() != null) {
                    this.updateTimeOffset(response.getHeaders().getHeaders());
                }
                // The photo chain starts with the token from create, and only then is the new id
                // stored locally so later loadIncidences calls include this report.
                this.sendNextPhoto(((JsonObject)response.getResult()).get("token").getAsString());
                this.saveIdentifier(((JsonObject)response.getResult()).get("id").getAsString());
                return;
            } else {
                // Codes 116 to 120 and 104 each have their own action name; every other code takes
                // the default branch.
                switch (((JsonObject)response.getResult()).get("error").getAsInt()) {
                    case 116:
                        intent = new Intent("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NAME");
                        LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
                        return;
                    case 117:
                        intent = new Intent("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_EMAIL");
                        LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
                        return;
                    case 118:
                        intent = new Intent("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_PHONE");
                        LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
                        return;
                    case 119:
                        intent = new Intent("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_ADDRESS");
                        LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
                        return;
                    case 120:
                        intent = new Intent("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NOTES");
                        LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
                        return;
                    case 104:
                        intent = new Intent("SERVER_SEND_INCIDENCE_ERROR_INVALID_EMAIL");
                        LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
                        return;
                    default:
                        intent = new Intent("SERVER_SEND_INCIDENCE_ERROR");
                        LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
                        return;
                }
            }
        }
        intent = new Intent("SERVER_SEND_INCIDENCE_PHOTO_ERROR");
        LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
    }

    private void handleDefaultsResponse(FutureCallback<Boolean> callback, Exception error, Response response) {
        Boolean ok = false;
        // The callback runs exactly once with a null exception. ok is true only when settings were
        // parsed and stored, so failures show up in the Boolean rather than the exception
        // argument.
        if (error == null && response != null && response.getException() == null) {
            if (!((JsonObject) response.getResult()).has("error")) {
                if (response.getHeaders() != null) {
                    this.updateTimeOffset(response.getHeaders().getHeaders());
                }
                // Settings are kept only in memory by IncidenceStorage, so each process start
                // needs a new defaults call.
                ServerSettings settings = new ServerSettings((JsonObject)response.getResult());
                IncidenceStorage.getInstance().setSettings(settings);
                ok = true;
            }
        }

        callback.onCompleted(null, ok);
    }

    private void handleIncidencesResponse(Exception error, Response response) {
        Intent intent;
        // Success is judged from the reply alone: it must exist, lack "error" and contain an
        // "incidences" array.
        if (response != null && !((JsonObject) response.getResult()).has("error") && ((JsonObject) response.getResult()).has("incidences")) {
            if (response.getHeaders() != null) {
                this.updateTimeOffset(response.getHeaders().getHeaders());
            }
            IncidenceList.getInstance().loadIncidences(((JsonObject)response.getResult()).get("incidences").getAsJsonArray());
            intent = new Intent("SERVER_DID_LOAD_INCIDENCES");
            LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
            // The last-check time is written after the synchronous broadcast, so its receivers
            // still read the previous value. It advances only on success, so a failed load resends
            // the older lastUpdate.
            IncidenceStorage.getInstance().updateLastCheck();
        } else {
            intent = new Intent("SERVER_LOAD_INCIDENCES_ERROR");
            LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
        }
    }

    private void handleTypesResponse(Exception error, Response response) {
        Intent intent;
        if (error == null && response != null) {
            if (response.getHeaders() != null) {
                this.updateTimeOffset(response.getHeaders().getHeaders());
            }
            // The array body replaces the type list as-is.
            TypeList.getInstance().setTypes(((JsonArray)response.getResult()));
            intent = new Intent("SERVER_DID_LOAD_TYPES");
        } else {
            intent = new Intent("SERVER_LOAD_TYPES_ERROR");
        }

        LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
    }

    private void handleNoteResponse(Exception error, Response response) {
        Intent intent;
        if (response != null) {
            if (!((JsonObject)response.getResult()).has("error")) {
                if (response.getHeaders() != null) {
                    this.updateTimeOffset(response.getHeaders().getHeaders());
                }
                intent = new Intent("SERVER_DID_REPLY");
                LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
                return;
            }

            // Code 111 has its own action; any other code is forwarded as a string in the "error"
            // extra.
            if (((JsonObject)response.getResult()).get("error").getAsInt() == 111) {
                intent = new Intent("SERVER_REPLY_ERROR_DISABLED");
                LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
            } else {
                intent = new Intent("SERVER_REPLY_ERROR");
                intent.putExtra("error", ((JsonObject)response.getResult()).get("error").getAsString());
                LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
            }
            return;
        }

        // Reached only without a reply, e.g. a transport error.
        intent = new Intent("SERVER_REPLY_ERROR");
        LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
    }

    private void handlePhotoResponse(File file, Exception error, JsonObject response) {
        // The temporary upload file is deleted before anything else, so it is removed whatever the
        // outcome.
        file.delete();
        Intent intent;
        if (error != null || response == null) {
            intent = new Intent("SERVER_SEND_INCIDENCE_PHOTO_ERROR");
            LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
            return;
        }

        if (!response.has("error")) {
            // Advancing before the call makes sendNextPhoto upload the following entry with the
            // token this reply returned.
            ++this.photoIndex;
            this.sendNextPhoto(response.get("token").getAsString());
        } else {
            intent = new Intent("SERVER_SEND_INCIDENCE_ERROR");
            LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
        }
    }

    private void saveIdentifier(String id) {
        IncidenceStorage.getInstance().addIncidenceIdentifier(id);
    }

    /**
     * Uploads the photo at photoIndex, or finishes the send once the index passes the last photo.
     * Progress is broadcast first as (photoIndex + 1) * 40, including on the finishing call. A
     * report with one photo reports 40 then 80; one without photos reports 40 and then finishes.
     */
    private void sendNextPhoto(String token) {
        try {
            Intent intent = new Intent("SERVER_SENDING_INCIDENCE_STATUS");
            intent.putExtra("status", (this.photoIndex + 1) * 40);
            LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);

            if (this.photoIndex < this.currentIncidence.getPhotoUrls().size()) {
                Uri uri = Uri.parse((String) this.currentIncidence.getPhotoUrls().get(this.photoIndex));
                String filePath;
                // Content URIs are resolved to a file path through the MediaStore data column;
                // other URIs use their own path.
                if ("content".equals(uri.getScheme())) {
                    Cursor cursor = IncidenceApi.context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
                    try {
                        cursor.moveToFirst();
                        filePath = cursor.getString(0);
                    } finally {
                        cursor.close();
                    }
                } else {
                    filePath = uri.getPath();
                }
                String filePrefix = UUID.randomUUID().toString();
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);

                // Scales so the longer side becomes 1000 px while keeping the aspect ratio. For
                // 4000x3000 the ratios are 0.25 and 0.333, the smaller is 0.25, so the result is
                // 1000x750. A 500x400 image is scaled up to 1000x800.
                float widthRatio = (float)1000 / bitmap.getWidth();
                float heightRatio = (float)1000 / bitmap.getHeight();
                float minRatio = Math.min(widthRatio, heightRatio);
                int newWidth = Math.round(bitmap.getWidth() * minRatio);
                int newHeight = Math.round(bitmap.getHeight() * minRatio);
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

                // The resized image is written as JPEG at quality 75 into the cache directory.
                // handlePhotoResponse deletes it when the upload answers.
                File uploadFile = File.createTempFile(filePrefix, "jpg", IncidenceApi.context.getCacheDir());

                FileOutputStream out = new FileOutputStream(uploadFile);

                resized.compress(Bitmap.CompressFormat.JPEG, 75, out);
                out.flush();
                out.close();
                // Both bitmaps are recycled once the file is written, freeing their pixel memory
                // before the network call.
                bitmap.recycle();
                resized.recycle();

                // The previous step's token is hashed before sending, and the reply's token feeds
                // the next step.
                Ion.with(IncidenceApi.context)
                        .load("POST", IncidenceApi.apiUrl + "addPhoto")
                        .setMultipartParameter("token", Hashing.hash(token))
                        .setMultipartFile("image", uploadFile)
                        .asJsonObject()
                        .setCallback((callError, response) -> this.handlePhotoResponse(uploadFile, callError, response));

            } else {
                // Send state is reset only here; sendIncidence resets both fields again at its
                // start.
                this.currentIncidence = null;
                this.photoIndex = 0;
                intent = new Intent("SERVER_DID_SEND_INCIDENCE");
                LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
            }
        }
        catch (Exception exception) {
            // Any failure while resolving, decoding, writing or queuing a photo ends the chain
            // with the photo-error action.
            Intent err = new Intent("SERVER_SEND_INCIDENCE_PHOTO_ERROR");
            LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(err);
        }
    }

    /**
     * Parses the HTTP Date header in English with GMT. The offset is server time minus device
     * time, so a server 3 s ahead gives 3000. An unparsable header resets the offset to 0, and a
     * missing one leaves it unchanged.
     */
    private void updateTimeOffset(Headers headers) {
        if (headers != null && headers.get("Date") != null) {
            try {
                DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                this.serverTimeOffset = df.parse(headers.get("Date")).getTime() - System.currentTimeMillis();
            } catch (ParseException e) {
                this.serverTimeOffset = 0;
            }
        }
    }

    // PUBLIC

    public void init(Context context, UserSession session) {
        // Must run before any request, since every call reads this static context. A null session
        // keeps the previous one, but buildHash, loadDefaults and loadTypes all need a session.
        IncidenceApi.context = context;
        if (session != null) {
            this.session = session;
        }
    }

    /**
     * Stores the report as the send in progress before building the body, so the create callback
     * and the photo chain can read it. Its type must hold an id.
     */
    public void sendIncidence(Incidence incidence) {
        this.currentIncidence = incidence;
        this.photoIndex = 0;
        try {
            JsonObject data = new JsonObject();
            data.addProperty("type", incidence.getType().get("id").getAsString());
            data.addProperty("notes", incidence.getNotes());
            data.addProperty("deviceId", this.session.getDeviceId());

            JsonObject geo = new JsonObject();
            geo.addProperty("lat", incidence.getLatitude());
            geo.addProperty("lon", incidence.getLongitude());
            geo.addProperty("address", incidence.getAddress());
            data.add("geo", geo);

            JsonObject sender = new JsonObject();
            sender.addProperty("name", incidence.getName());
            sender.addProperty("email", incidence.getEmail());
            sender.addProperty("phone", incidence.getPhone());

            data.add("sender", sender);
            // If building the hash throws, control lands in the catch and the generic send error
            // is broadcast before any request is made.
            data.addProperty("hash", this.buildHash());

            data = this.addLogInfo(data);

            Ion.with(IncidenceApi.context)
                    .load("POST", IncidenceApi.apiUrl + "create")
                    .setJsonObjectBody(data)
                .asJsonObject()
                .withResponse()
                .setCallback((error, response) -> this.handleCreateResponse(error, response));
        } catch (Exception exception) {
            Intent intent = new Intent("SERVER_SEND_INCIDENCE_ERROR");
            LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
        }
    }

    public UserSession getSession() {
        return this.session;
    }

    public void loadDefaults(FutureCallback<Boolean> callback) {
        // Sends the session id as a form field rather than inside a hashed JSON body.
        Ion.with(IncidenceApi.context)
                .load("POST", IncidenceApi.apiUrl + "defaults")
                .setBodyParameter("id", this.session.getId())
                .asJsonObject()
                .withResponse()
                .setCallback((error, response) -> this.handleDefaultsResponse(callback, error, response));
    }

    public void loadIncidences() {
        try {
            // Active and archived ids are both sent, serialized by Gson into a JSON array of
            // strings.
            ArrayList identifiers = IncidenceStorage.getInstance().getAllIdentifiers();
            JsonArray ids = new GsonBuilder()
                    .create()
                    .toJsonTree(identifiers)
                    .getAsJsonArray();
            // With no stored ids, no request is made: the list is emptied and success is broadcast
            // at once.
            if (ids.size() > 0) {
                JsonObject data = new JsonObject();
                data.add("ids", ids);
                data.addProperty("hash", this.buildHash());
                // lastUpdate is the device time in milliseconds of the last successful load, or 0
                // before the first.
                data.addProperty("lastUpdate", IncidenceStorage.getInstance().getLastCheck());
                Ion.with(IncidenceApi.context)
                        .load("POST", IncidenceApi.apiUrl + "incidences")
                        .setJsonObjectBody(data)
                        .asJsonObject()
                        .withResponse()
                        .setCallback((error, response) -> this.handleIncidencesResponse(error, response));
            } else {
                IncidenceList.getInstance().loadIncidences(new JsonArray());
                Intent intent = new Intent("SERVER_DID_LOAD_INCIDENCES");
                LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
            }
        } catch (Exception exception) {
            // On a local failure the list is also emptied, so receivers of the error never see
            // earlier results.
            IncidenceList.getInstance().loadIncidences(new JsonArray());
            Intent intent = new Intent("SERVER_LOAD_INCIDENCES_ERROR");
            LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
        }
    }

    public void loadTypes() {
        // This endpoint replies with a JSON array, so the reply is parsed with asJsonArray, unlike
        // the others.
        Ion.with(IncidenceApi.context)
                .load("POST", IncidenceApi.apiUrl + "types")
                .setBodyParameter("id", this.session.getId())
                .asJsonArray()
                .withResponse()
                .setCallback((error, response) -> this.handleTypesResponse(error, response));
    }

    /**
     * The report must be server-backed, because its id is read from the raw server object. The
     * outcome arrives as SERVER_DID_REPLY or one of the reply-error actions.
     */
    public void sendNote(Incidence incidence, String text) {
        try {
            JsonObject data = new JsonObject();
            data.addProperty("note", text);
            data.addProperty("id", incidence.getId());
            data.addProperty("hash", this.buildHash());

            Ion.with(IncidenceApi.context)
                    .load("POST", IncidenceApi.apiUrl + "addNote")
                    .setJsonObjectBody(data)
                    .asJsonObject()
                    .withResponse()
                    .setCallback((error, response) -> this.handleNoteResponse(error, response));
        } catch (Exception exception) {
            Intent intent = new Intent("SERVER_REPLY_ERROR");
            LocalBroadcastManager.getInstance(IncidenceApi.context).sendBroadcastSync(intent);
        }
    }

}
