/*
 * Represents one public note on a report, either parsed from server JSON or built locally from a
 * state and text. A local note fills text, current time and fromApp into its own JSON object, so
 * the same getters serve both kinds.
 */
package app.incidence;

import com.google.gson.JsonObject;

import util.DateFormatter;

public class Note {

    private JsonObject data;
    private IncidenceState state;

    public String getDate() {
        return DateFormatter.formatDate((long) this.data.get("date").getAsDouble());
    }

    public Boolean isFromApp() {
        return this.data.get("fromApp").getAsBoolean();
    }

    public IncidenceState getState() {
        // A server note has no cached state, so each call builds a new wrapper from its state
        // object.
        return this.state != null ? this.state : new IncidenceState(this.data.get("state").getAsJsonObject());
    }

    public String getText() {
        return this.data.has("text") ? this.data.get("text").getAsString() : "";
    }

    public Note(JsonObject data) {
        this.data = data;
    }

    public Note(IncidenceState state, String text) {
        this.data = new JsonObject();
        this.state = state;
        this.data.addProperty("text", text);
        this.data.addProperty("date", System.currentTimeMillis());
        this.data.addProperty("fromApp", Boolean.TRUE);
    }

}
