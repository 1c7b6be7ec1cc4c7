/*
 * A user-defined category that carries a string id alongside the inherited name and colour, and
 * serialises to JSON with id, name and color keys.
 */
package app.client;

import org.json.JSONObject;

public class CustomCategory extends Category {
    private String id;

    public CustomCategory(String id, String name, String colorHex) {
        // The inherited int id is always 0; CustomCategoryStore.findById matches on the string id
        // instead.
        super(0, name, colorHex);
        this.id = id;
    }

    public JSONObject toJson() {
        JSONObject item = new JSONObject();
        // Any exception is ignored and the partly filled object is returned.
        try {
            item.put("id", id);
            item.put("name", getName());
            item.put("color", getColorHex());
        } catch (Exception e) {
        }
        return item;
    }

    public String getId() {
        return id;
    }
}
