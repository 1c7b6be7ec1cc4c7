package app.incidence;

import com.google.gson.JsonObject;

/**
 * Wraps the user block of an incidence; null data or a missing key yields an empty string.
 */
public class IncidenceUser {

    private JsonObject data;

    public String getEmail() {
        return this.data != null && this.data.has("email") ? this.data.get("email").getAsString() : "";
    }

    public String getName() {
        return this.data != null && this.data.has("name") ? this.data.get("name").getAsString() : "";
    }

    public String getPhone() {
        return this.data != null && this.data.has("phone") ? this.data.get("phone").getAsString() : "";
    }

    public IncidenceUser(JsonObject data) {
        this.data = data;
    }

}
