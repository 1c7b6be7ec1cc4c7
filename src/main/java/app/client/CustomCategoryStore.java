/*
 * Keeps the process-wide list of custom categories. getOrCreate creates it when custom categories
 * are enabled, findById searches it by string id, and setItems replaces it wholesale.
 */
package app.client;

import java.util.ArrayList;
import java.util.List;

public class CustomCategoryStore {
    private static CustomCategoryStore instance;
    private List items = new ArrayList<>();

    private CustomCategoryStore() {
    }

    /**
     * Null until getOrCreate has run.
     */
    public static CustomCategoryStore get() {
        return instance;
    }

    public static CustomCategoryStore getOrCreate() {
        if (instance == null) instance = new CustomCategoryStore();
        return instance;
    }

    public List getItems() {
        return items;
    }

    /**
     * Linear scan by string id that returns null when nothing matches; equals is called on each
     * stored id, so stored ids must not be null.
     */
    public CustomCategory findById(String id) {
        for (CustomCategory c : (List<CustomCategory>) items) {
            if (c.getId().equals(id)) return c;
        }
        return null;
    }

    public Boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to that list show here.
     */
    public void setItems(ArrayList categories) {
        items = categories;
    }
}
