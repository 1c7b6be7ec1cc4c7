/*
 * Holds the report types last loaded by IncidenceApi as a JSON array; it starts empty and each
 * load replaces it.
 */
package app.incidence;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class TypeList {

    private static final TypeList instance = new TypeList();
    private JsonArray types;

    public static TypeList getInstance() {
        return instance;
    }

    private TypeList() {
        this.types = new JsonArray();
    }

    public int getCount() {
        return this.types.size();
    }

    public JsonObject getType(int position) {
        // Each entry must be a JSON object, and position must be below getCount.
        return this.types.get(position).getAsJsonObject();
    }

    public void setTypes(JsonArray types) {
        this.types = types;
    }

}
