/*
 * Represents one report, built either from a server JSON object or from fields collected on the
 * device before sending. The server form keeps the raw object and reads id, number, creation date,
 * flags and user from it on demand. Type, state, public notes, photo URLs and address are pulled
 * out once in the constructor. The local form leaves the raw object null, so only its plain
 * fields, type and photo list are usable. The uploader in IncidenceApi reads its photo entries as
 * local image URIs.
 */
package app.incidence;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import util.DateFormatter;

import java.util.ArrayList;

public class Incidence {

    /**
     * Raw server object, null for locally built reports. getNumberLabel is the only reader of it
     * that checks for null.
     */
    private JsonObject data;
    private JsonObject type;
    private Double latitude;
    private Double longitude;
    private String name;
    private String email;
    private String phone;
    private String notes;
    private String address;
    /**
     * Raw list of String entries: server photo URLs for parsed reports, or the caller's list of
     * local image URIs for drafts.
     */
    private ArrayList photoUrls = new ArrayList();
    private IncidenceState state;
    private ArrayList publicNotes = new ArrayList();

    public Boolean isPublicUserCanRespond() {
        return this.data.get("publicUserCanRespond").getAsBoolean();
    }

    public Boolean isChanged() {
        return this.data.get("changed").getAsBoolean();
    }

    public String getAddress() {
        return this.address;
    }

    public String getCreationDate() {
        // creationDate arrives as a JSON number; it is read as a double and truncated to a long
        // before formatting.
        return DateFormatter.formatDate((long) this.data.get("creationDate").getAsDouble());
    }

    public String getEmail() {
        return this.email;
    }

    public String getId() {
        return this.data.get("id").getAsString();
    }

    public Double getLatitude() {
        return this.latitude;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    public String getName() {
        return this.name;
    }

    public String getNotes() {
        return this.notes;
    }

    public String getNumberLabel() {
        // Example: number 42 gives "#42"; a draft, or an object without number, gives an empty
        // label.
        return this.data != null && this.data.has("number") ? ("#" + this.data.get("number").getAsString()) : "";
    }

    public String getPhone() {
        return this.phone;
    }

    public ArrayList getPhotoUrls() {
        return this.photoUrls;
    }

    public ArrayList getPublicNotes() {
        return this.publicNotes;
    }

    public IncidenceState getState() {
        return this.state;
    }

    public JsonObject getType() {
        return this.type;
    }

    public String getTypeName() {
        return this.type != null && this.type.has("name") ? this.type.get("name").getAsString() : "";
    }

    public IncidenceUser getUser() {
        return new IncidenceUser(this.data.get("user").getAsJsonObject());
    }

    /**
     * Precondition: data must hold type and state objects, which are read without a has() check.
     * publicNotes, photos and address are optional.
     */
    public Incidence(JsonObject data) {
        this.data = data;
        this.type = data.get("type").getAsJsonObject();
        this.state = new IncidenceState(data.get("state").getAsJsonObject());
        if (data.has("publicNotes")) {
            JsonArray publicNotes = data.get("publicNotes").getAsJsonArray();
            for (int i = 0; i < publicNotes.size(); ++i) {
                JsonObject serverNote = publicNotes.get(i).getAsJsonObject();
                if (serverNote != null) {
                    this.publicNotes.add(new Note(serverNote));
                }
            }
        }
        if (data.has("photos")) {
            JsonArray photos = data.get("photos").getAsJsonArray();
            for (int i = 0; i < photos.size(); ++i) {
                JsonObject photo = photos.get(i).getAsJsonObject();
                if (photo != null) {
                    // Photos are referenced by URL rather than loaded here; for example, photo id
                    // 7 becomes apiUrl followed by "photo/7".
                    this.photoUrls.add(IncidenceApi.apiUrl + "photo/" + photo.get("id").getAsString());
                }
            }
        }
        // When the report has no address key, latitude and longitude stay null and address stays
        // null rather than empty.
        if (data.has("address")) {
            JsonObject serverAddress = data.get("address").getAsJsonObject();
            JsonObject coord = serverAddress.get("geolocation").getAsJsonObject();
            if (coord != null) {
                this.latitude = coord.get("latitude").getAsDouble();
                this.longitude = coord.get("longitude").getAsDouble();
            }
            // A present address without a street yields an empty string.
            this.address = serverAddress.has("street") ? serverAddress.get("street").getAsString() : "";
        }
    }

    public Incidence(JsonObject type, Double latitude, Double longitude, String name, String email, String phone, String notes, String address, ArrayList photoUrls) {
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.notes = notes;
        this.address = address;
        this.photoUrls = photoUrls;
    }
}
