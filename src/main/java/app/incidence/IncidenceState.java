/*
 * Wraps a state JSON object and reads its name and color, returning an empty string when the
 * object or the key is missing.
 */
package app.incidence;

import com.google.gson.JsonObject;

public class IncidenceState {

    private JsonObject data;

    public String getColor() {
        return this.data != null && this.data.has("color") ? this.data.get("color").getAsString() : "";
    }

    public String getName() {
        return this.data != null && this.data.has("name") ? this.data.get("name").getAsString() : "";
    }

    public IncidenceState(JsonObject data) {
        this.data = data;
    }

}
