package app.incidence;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import c0.a_2;

import c4.h_2;
import c4.q_2;

import crypto.Encryption;
import crypto.Hashing;

import f4.c_2;
import f4.d_2;
import f4.e_2;

import h3.f_2;
import h3.g_2;
import h3.k_2;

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

/**
 * Singleton that sends requests and reports every outcome as a local broadcast; it tracks one
 * upload at a time through currentIncidence and photoIndex.
 */
public class IncidenceApi {

    private static final IncidenceApi instance = new IncidenceApi();
    private static final SecureRandom random = new SecureRandom();
    private UserSession session;
    private Incidence currentIncidence = null;
    private int photoIndex = 0;
    private long serverTimeOffset = 0;
    private static Context context;

    public static IncidenceApi getInstance() {
        return instance;
    }

    private IncidenceApi() { }

    // PRIVATE

    private k_2 addLogInfo(k_2 data) {
        k_2 log = new k_2();
        log.p("sdk", android.os.Build.VERSION.RELEASE);
        log.p("platform", "android");
        // The version field holds only the package name followed by " - ".
        log.p("version", IncidenceApi.context.getPackageName() + " - ");
        log.p("device", Build.MANUFACTURER + " " + Build.MODEL);
        data.m("log", log);
        return data;
    }

    /**
     * The hash uses server-adjusted UTC time, so a skewed device clock doesn't change the minutes
     * and date fields it is built from.
     */
    private String buildHash() throws Exception {
        // The pattern mixes minutes, year, hour, month and day; the same string is both hashed and
        // used to derive the key, so both sides must agree within one minute.
        DateFormat sdf = new SimpleDateFormat("mmyhhMMdd");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateISO = sdf.format(new Date(System.currentTimeMillis() + this.serverTimeOffset));

        // One random digit from 0 to 9 is added to the hashed value, so two hashes in the same
        // minute can differ.
        int intA = random.nextInt(10);

        String value = this.session.getId() + "+" + dateISO + "+" + String.valueOf(intA);
        String message = Hashing.hash(value);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.session.getId());
            jsonObject.put("hash", message);
        } catch (JSONException e) {
            throw new Exception("SERVER_SEND_INCIDENCE_ERROR");
        }
        message = jsonObject.toString();
        return Encryption.encrypt(message, Hashing.deriveKey(dateISO));
    }

    private void handleCreateResponse(Exception error, q_2 session) {
        Intent intent;
        // A transport error or empty result falls through to the photo error broadcast below.
        if (error == null && session != null) {
            if (!((k_2)session.c()).t("error")) {
                if (session.b() != null) {
                    // Every successful reply updates the clock offset from its Date header before
                    // the next hashed request.
                    this.updateTimeOffset(session.b().b());
                }
                // The upload then sends photos one by one, each reply passing the token for the
                // next.
                this.sendNextPhoto(((k_2)session.c()).s("token").h());
                this.saveIdentifier(((k_2)session.c()).s("id").h());
                return;
            } else {
                // Each server error code maps to its own broadcast; unknown codes get the generic
                // send error.
                switch (((k_2)session.c()).s("error").c()) {
                    case 116:
                        intent = new Intent("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NAME");
                        a_2.b(IncidenceApi.context).e(intent);
                        return;
                    case 117:
                        intent = new Intent("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_EMAIL");
                        a_2.b(IncidenceApi.context).e(intent);
                        return;
                    case 118:
                        intent = new Intent("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_PHONE");
                        a_2.b(IncidenceApi.context).e(intent);
                        return;
                    case 119:
                        intent = new Intent("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_ADDRESS");
                        a_2.b(IncidenceApi.context).e(intent);
                        return;
                    case 120:
                        intent = new Intent("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NOTES");
                        a_2.b(IncidenceApi.context).e(intent);
                        return;
                    case 104:
                        intent = new Intent("SERVER_SEND_INCIDENCE_ERROR_INVALID_EMAIL");
                        a_2.b(IncidenceApi.context).e(intent);
                        return;
                    default:
                        intent = new Intent("SERVER_SEND_INCIDENCE_ERROR");
                        a_2.b(IncidenceApi.context).e(intent);
                        return;
                }
            }
        }
        intent = new Intent("SERVER_SEND_INCIDENCE_PHOTO_ERROR");
        a_2.b(IncidenceApi.context).e(intent);
    }

    private void handleDefaultsResponse(r3.g_2 callback, Exception error, q_2 session) {
        Boolean ok = false;
        if (error == null && session != null && session.a() == null) {
            if (!((k_2) session.c()).t("error")) {
                if (session.b() != null) {
                    this.updateTimeOffset(session.b().b());
                }
                ServerSettings settings = new ServerSettings((k_2)session.c());
                IncidenceStorage.getInstance().setSettings(settings);
                ok = true;
            }
        }

        // The callback always runs, with false for any error.
        callback.a(null, ok);
    }

    private void handleIncidencesResponse(Exception error, q_2 session) {
        Intent intent;
        // Here a transport error with a non-null result still counts as success; this check rests
        // on the body alone.
        if (session != null && !((k_2) session.c()).t("error") && ((k_2) session.c()).t("incidences")) {
            if (session.b() != null) {
                this.updateTimeOffset(session.b().b());
            }
            IncidenceList.getInstance().loadIncidences(((k_2)session.c()).s("incidences").d());
            intent = new Intent("SERVER_DID_LOAD_INCIDENCES");
            a_2.b(IncidenceApi.context).e(intent);
            // The last check time moves only after a successful load and is sent as lastUpdate on
            // the next request.
            IncidenceStorage.getInstance().updateLastCheck();
        } else {
            intent = new Intent("SERVER_LOAD_INCIDENCES_ERROR");
            a_2.b(IncidenceApi.context).e(intent);
        }
    }

    private void handleTypesResponse(Exception error, q_2 session) {
        Intent intent;
        if (error == null && session != null) {
            if (session.b() != null) {
                this.updateTimeOffset(session.b().b());
            }
            // Types arrive as a bare array, so no error key is checked.
            TypeList.getInstance().setTypes(((g_2)session.c()));
            intent = new Intent("SERVER_DID_LOAD_TYPES");
        } else {
            intent = new Intent("SERVER_LOAD_TYPES_ERROR");
        }

        a_2.b(IncidenceApi.context).e(intent);
    }

    private void handleNoteResponse(Exception error, q_2 session) {
        Intent intent;
        if (session != null) {
            if (!((k_2)session.c()).t("error")) {
                if (session.b() != null) {
                    this.updateTimeOffset(session.b().b());
                }
                intent = new Intent("SERVER_DID_REPLY");
                a_2.b(IncidenceApi.context).e(intent);
                return;
            }

            if (((k_2)session.c()).s("error").c() == 111) {
                intent = new Intent("SERVER_REPLY_ERROR_DISABLED");
                a_2.b(IncidenceApi.context).e(intent);
            } else {
                intent = new Intent("SERVER_DID_REPLY");
                intent.putExtra("error", ((k_2)session.c()).s("error").h());
                a_2.b(IncidenceApi.context).e(intent);
            }
        }

        // This broadcast is also sent after the success or error broadcasts above, since those
        // branches other than success don't return.
        intent = new Intent("SERVER_REPLY_ERROR");
        a_2.b(IncidenceApi.context).e(intent);
    }

    private void handlePhotoResponse(File file, Exception error, k_2 response) {
        // The temp file is deleted first, whatever the outcome.
        file.delete();
        Intent intent;
        if (error != null || response == null) {
            intent = new Intent("SERVER_SEND_INCIDENCE_PHOTO_ERROR");
            a_2.b(IncidenceApi.context).e(intent);
            return;
        }

        if (!response.t("error")) {
            // The index only advances on success, so a failed photo stops the chain.
            ++this.photoIndex;
            this.sendNextPhoto(response.s("token").h());
        } else {
            intent = new Intent("SERVER_SEND_INCIDENCE_ERROR");
            a_2.b(IncidenceApi.context).e(intent);
        }
    }

    private void saveIdentifier(String id) {
        IncidenceStorage.getInstance().addIncidenceIdentifier(id);
    }

    private void sendNextPhoto(String token) {
        try {
            Intent intent = new Intent("SERVER_SENDING_INCIDENCE_STATUS");
            // Progress counts 40 per step, e.g. the second photo sends 80; with several photos it
            // goes past 100.
            intent.putExtra("status", (this.photoIndex + 1) * 40);
            a_2.b(IncidenceApi.context).e(intent);

            // When every photo has been sent, the upload state resets and completion is broadcast.
            if (this.photoIndex < this.currentIncidence.getPhotoUrls().size()) {
                Uri uri = Uri.parse((String) this.currentIncidence.getPhotoUrls().get(this.photoIndex));
                String filePath;
                if ("content".equals(uri.getScheme())) {
                    // Content URIs are resolved to a file path via the media store's data column.
                    Cursor cursor = IncidenceApi.context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
                    cursor.moveToFirst();
                    filePath = cursor.getString(0);
                    cursor.close();
                } else {
                    filePath = uri.getPath();
                }
                String partFilename = UUID.randomUUID().toString();
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);

                // Scales so the longer side becomes 1000 px, also enlarging small images; a
                // 4000x3000 photo becomes 1000x750.
                float widthRatio = (float)1000 / bitmap.getWidth();
                float heightRatio = (float)1000 / bitmap.getHeight();
                float minRatio = Math.min(widthRatio, heightRatio);
                int newWidth = Math.round(bitmap.getWidth() * minRatio);
                int newHeight = Math.round(bitmap.getHeight() * minRatio);
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

                // The suffix has no dot, so the file name ends in "jpg" directly after the random
                // prefix.
                File file2Upload = File.createTempFile(partFilename, "jpg", IncidenceApi.context.getCacheDir());

                FileOutputStream out = new FileOutputStream(file2Upload);

                resized.compress(Bitmap.CompressFormat.JPEG, 75, out);
                out.flush();
                out.close();
                bitmap.recycle();
                resized.recycle();

                ((d_2)h_2.m(IncidenceApi.context)
                        .l("POST", "https://www.reports.example/api/v1/addPhoto")
                        .k("token", Hashing.hash(token))
                        .i("image", file2Upload))
                        .b()
                        .b((callError, response) -> this.handlePhotoResponse(file2Upload, callError, (k_2) response));

            } else {
                this.currentIncidence = null;
                this.photoIndex = 0;
                intent = new Intent("SERVER_DID_SEND_INCIDENCE");
                a_2.b(IncidenceApi.context).e(intent);
            }
        }
        catch (Exception exception) {
            Intent err = new Intent("SERVER_SEND_INCIDENCE_PHOTO_ERROR");
            a_2.b(IncidenceApi.context).e(err);
        }
    }

    private void updateTimeOffset(s3.s_2 response) {
        if (response != null && response.d("Date") != null) {
            try {
                DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                // The offset is server minus local time, e.g. server 10:00:05 against local
                // 10:00:00 gives +5000 ms.
                this.serverTimeOffset = df.parse(response.d("Date")).getTime() - System.currentTimeMillis();
            } catch (ParseException e) {
                // A header that fails to parse resets the offset rather than keeping a stale one.
                this.serverTimeOffset = 0;
            }
        }
    }

    // PUBLIC

    public void init(Context context, UserSession session) {
        IncidenceApi.context = context;
        // A null session keeps the previous one, so a re-init with no session doesn't erase it.
        if (session != null) {
            this.session = session;
        }
    }

    public void sendIncidence(Incidence incidence) {
        // Starting a new send replaces any upload in progress, and the photo index restarts.
        this.currentIncidence = incidence;
        this.photoIndex = 0;
        try {
            k_2 data = new k_2();
            data.p("type", incidence.getType().s("id").h());
            data.p("notes", incidence.getNotes());
            data.p("deviceId", this.session.getDeviceId());

            k_2 geo = new k_2();
            geo.o("lat", incidence.getLatitude());
            geo.o("lon", incidence.getLongitude());
            geo.p("address", incidence.getAddress());
            data.m("geo", geo);

            k_2 sender = new k_2();
            sender.p("name", incidence.getName());
            sender.p("email", incidence.getEmail());
            sender.p("phone", incidence.getPhone());

            data.m("sender", sender);
            // The hash needs a session; without one the catch below broadcasts the send error.
            data.p("hash", this.buildHash());

            data = this.addLogInfo(data);

            ((c_2)h_2.m(IncidenceApi.context)
                    .l("POST", "https://www.reports.example/api/v1/create")
                    .e(data))
                .b()
                .i()
                .b((error, session) -> this.handleCreateResponse(error, (q_2)session));
        } catch (Exception exception) {
            Intent intent = new Intent("SERVER_SEND_INCIDENCE_ERROR");
            a_2.b(IncidenceApi.context).e(intent);
        }
    }

    public UserSession getSession() {
        return this.session;
    }

    public void loadDefaults(r3.g_2 callback) {
        ((e_2)h_2.m(IncidenceApi.context)
                .l("POST", "https://www.reports.example/api/v1/defaults")
                .d("id", this.session.getId()))
                .b()
                .i()
                .b((error, session) -> this.handleDefaultsResponse(callback, error, (q_2)session));
    }

    public void loadIncidences() {
        try {
            ArrayList identifiers = IncidenceStorage.getInstance().getAllIdentifiers();
            g_2 aIds = new f_2()
                    .b()
                    .n(identifiers)
                    .d();
            // With no stored ids no request is made, and an empty list is reported as loaded.
            if (aIds.size() > 0) {
                k_2 data = new k_2();
                data.m("ids", aIds);
                data.p("hash", this.buildHash());
                data.o("lastUpdate", IncidenceStorage.getInstance().getLastCheck());
                ((c_2)h_2.m(IncidenceApi.context)
                        .l("POST", "https://www.reports.example/api/v1/incidences")
                        .e(data))
                        .b()
                        .i()
                        .b((error, session) -> this.handleIncidencesResponse(error, (q_2)session));
            } else {
                IncidenceList.getInstance().loadIncidences(new g_2());
                Intent intent = new Intent("SERVER_DID_LOAD_INCIDENCES");
                a_2.b(IncidenceApi.context).e(intent);
            }
        } catch (Exception exception) {
            // On failure the list is emptied so stale incidences aren't shown.
            IncidenceList.getInstance().loadIncidences(new g_2());
            Intent intent = new Intent("SERVER_LOAD_INCIDENCES_ERROR");
            a_2.b(IncidenceApi.context).e(intent);
        }
    }

    public void loadTypes() {
        ((e_2)h_2.m(IncidenceApi.context)
                .l("POST", "https://www.reports.example/api/v1/types")
                .d("id", this.session.getId()))
                .c()
                .i()
                .b((error, session) -> this.handleTypesResponse(error, (q_2)session));
    }

    public void sendNote(Incidence incidence, String text) {
        try {
            k_2 data = new k_2();
            data.p("note", text);
            data.p("id", incidence.getId());
            data.p("hash", this.buildHash());

            ((c_2)h_2.m(IncidenceApi.context)
                    .l("POST", "https://www.reports.example/api/v1/addNote")
                    .e(data))
                    .b()
                    .i()
                    .b((error, session) -> this.handleNoteResponse(error, (q_2)session));
        } catch (Exception exception) {
            Intent intent = new Intent("SERVER_REPLY_ERROR");
            a_2.b(IncidenceApi.context).e(intent);
        }
    }

}
