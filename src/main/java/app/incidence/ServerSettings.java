/*
 * Reads the server defaults: a centre location, a radius and which sender fields are required,
 * falling back to 0 or false when a key is missing.
 */
package app.incidence;

import com.google.gson.JsonObject;

public class ServerSettings {

    private JsonObject settings;

    public ServerSettings(JsonObject settings) {
        this.settings = settings;
    }

    public Boolean hasNoRadius() {
        // A missing radius reads as 0, so it also counts as having no radius.
        return this.getRadius() == 0;
    }

    public Double getLatitude() {
        // The location object itself must be present; only its coordinate keys are optional.
        JsonObject location = this.settings.get("location").getAsJsonObject();
        return location !=  null && location.has("latitude") ? location.get("latitude").getAsDouble() : 0;
    }

    public Double getLongitude() {
        JsonObject location = this.settings.get("location").getAsJsonObject();
        return location != null && location.has("longitude") ? location.get("longitude").getAsDouble() : 0;
    }

    public int getRadius() {
        return this.settings.has("radius") ? this.settings.get("radius").getAsInt() : 0;
    }

    public Boolean isRequiredEmail() {
        return this.settings.has("requiredEmail") && this.settings.get("requiredEmail").getAsBoolean();
    }

    public Boolean isRequiredName() {
        return this.settings.has("requiredName") && this.settings.get("requiredName").getAsBoolean();
    }

    public Boolean isRequiredPhone() {
        return this.settings.has("requiredPhone") && this.settings.get("requiredPhone").getAsBoolean();
    }
}
