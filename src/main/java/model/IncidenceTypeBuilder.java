package model;

import com.google.gson.JsonObject;

/**
 * Builds an incidence type object that holds only its id.
 */
public class IncidenceTypeBuilder {

    private String id;

    public IncidenceTypeBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public JsonObject build() {
        JsonObject type = new JsonObject();
        type.addProperty("id", id);
        return type;
    }
}
