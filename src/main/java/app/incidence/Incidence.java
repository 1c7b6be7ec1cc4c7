package app.incidence;

import h3.g_2;
import h3.k_2;

import utils.CoordinatesValidator;

import java.util.ArrayList;

/**
 * Built either from a server record, keeping the raw data for id, number and user, or locally for
 * sending, where data stays null.
 */
public class Incidence {

    private k_2 data;
    private k_2 type;
    private Double latitude;
    private Double longitude;
    private String name;
    private String email;
    private String phone;
    private String notes;
    private String address;
    private ArrayList photoUrls = new ArrayList();
    private IncidenceState state;
    private ArrayList publicNotes = new ArrayList();

    public Boolean isPublicUserCanRespond() {
        // Only valid on server-built incidences; locally built ones have no data.
        return this.data.s("publicUserCanRespond").a();
    }

    public Boolean isChanged() {
        return this.data.s("changed").a();
    }

    public String getAddress() {
        return this.address;
    }

    public String getCreationDate() {
        return CoordinatesValidator.formatDate((long) this.data.s("creationDate").b());
    }

    public String getEmail() {
        return this.email;
    }

    public String getId() {
        return this.data.s("id").h();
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
        // Returns "" for local incidences or when the server sent no number, e.g. number 42 gives
        // "#42".
        return this.data != null && this.data.t("number") ? ("#" + this.data.s("number").h()) : "";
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

    public k_2 getType() {
        return this.type;
    }

    public String getTypeName() {
        return this.type != null && this.type.t("name") ? this.type.s("name").h() : "";
    }

    public IncidenceReply getUser() {
        return new IncidenceReply(this.data.s("user").e());
    }

    /**
     * State is always created, even when the server sent no state; IncidenceState copes with null
     * data.
     */
    public Incidence(k_2 data) {
        this.data = data;
        this.type = data.s("type").e();
        this.state = new IncidenceState(data.s("state").e());
        if (data.t("publicNotes")) {
            g_2 publicNotes = data.s("publicNotes").d();
            for (int i = 0; i < publicNotes.size(); ++i) {
                k_2 server_note = publicNotes.n(i).e();
                // Non-object entries are skipped rather than failing the whole incidence.
                if (server_note != null) {
                    this.publicNotes.add(new Note(server_note));
                }
            }
        }
        if (data.t("photos")) {
            g_2 photos = data.s("photos").d();
            for (int i = 0; i < photos.size(); ++i) {
                k_2 photo = photos.n(i).e();
                if (photo != null) {
                    // Photos from the server are kept as download URLs built from their ids, so
                    // they share a list with the local photo URIs.
                    this.photoUrls.add("https://www.reports.example/api/v1/photo/" + photo.s("id").h());
                }
            }
        }
        if (data.t("address")) {
            k_2 server_address = data.s("address").e();
            k_2 coord = server_address.s("geolocation").e();
            // Without geolocation, latitude and longitude stay null while the street is still
            // read.
            if (coord != null) {
                this.latitude = coord.s("latitude").b();
                this.longitude = coord.s("longitude").b();
            }
            this.address = server_address.t("street") ? server_address.s("street").h() : "";
        }
    }

    public Incidence(k_2 type, Double latitude, Double longitude, String name, String email, String phone, String notes, String address, ArrayList photoUrls) {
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
