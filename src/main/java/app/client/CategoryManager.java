/*
 * Owns the fixed set of built-in categories and distributes apps among them. getOrCreate builds
 * the list once from string resources: id -1 is the home entry that holds every app, 0 collects
 * apps without category ids, and 1 to 43 are the rest. refreshApps empties every category and
 * reassigns the given apps by their activity ids. It then re-sorts the shared list in place, so
 * positions from getAt and the list from getCategories change after each refresh.
 */
package app.client;

import android.content.Context;

import com.cyvibex.core.model.App;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.cyvibex.adhoc.enfermeriablog.R;

public class CategoryManager {
    /**
     * Null until getOrCreate runs; get returns it as is.
     */
    private static CategoryManager instance;
    /**
     * Raw list of Category, cast at each use; refreshApps reorders it.
     */
    private List categories = new ArrayList<>();

    private CategoryManager(Context ctx) {
        // Insertion order here matters only until the first refreshApps sort.
        categories.add(new Category(-1, ctx.getString(R.string.q_categories_home), "#231f1e"));
        categories.add(new Category(0, ctx.getString(R.string.q_categories_0), "#dfdfdf"));
        categories.add(new Category(1, ctx.getString(R.string.q_categories_1), "#00381f"));
        categories.add(new Category(2, ctx.getString(R.string.q_categories_2), "#f65c1f"));
        categories.add(new Category(3, ctx.getString(R.string.q_categories_3), "#00853e"));
        categories.add(new Category(4, ctx.getString(R.string.q_categories_4), "#006b6e"));
        categories.add(new Category(5, ctx.getString(R.string.q_categories_5), "#a0cdee"));
        categories.add(new Category(6, ctx.getString(R.string.q_categories_6), "#008da9"));
        categories.add(new Category(7, ctx.getString(R.string.q_categories_7), "#4f91cd"));
        categories.add(new Category(8, ctx.getString(R.string.q_categories_8), "#015a84"));
        categories.add(new Category(9, ctx.getString(R.string.q_categories_9), "#1a429a"));
        categories.add(new Category(10, ctx.getString(R.string.q_categories_10), "#11155e"));
        categories.add(new Category(11, ctx.getString(R.string.q_categories_11), "#6c1f7d"));
        categories.add(new Category(12, ctx.getString(R.string.q_categories_12), "#c51230"));
        categories.add(new Category(13, ctx.getString(R.string.q_categories_13), "#7a003b"));
        categories.add(new Category(14, ctx.getString(R.string.q_categories_14), "#98012e"));
        categories.add(new Category(15, ctx.getString(R.string.q_categories_15), "#870038"));
        categories.add(new Category(16, ctx.getString(R.string.q_categories_16), "#cd1433"));
        categories.add(new Category(17, ctx.getString(R.string.q_categories_17), "#f38ab3"));
        categories.add(new Category(18, ctx.getString(R.string.q_categories_18), "#f68026"));
        categories.add(new Category(19, ctx.getString(R.string.q_categories_19), "#e9a713"));
        categories.add(new Category(20, ctx.getString(R.string.q_categories_20), "#ffc324"));
        categories.add(new Category(21, ctx.getString(R.string.q_categories_21), "#be571c"));
        categories.add(new Category(22, ctx.getString(R.string.q_categories_22), "#bc6d4f"));
        categories.add(new Category(23, ctx.getString(R.string.q_categories_23), "#572500"));
        categories.add(new Category(24, ctx.getString(R.string.q_categories_24), "#06864d"));
        categories.add(new Category(25, ctx.getString(R.string.q_categories_25), "#7c7000"));
        categories.add(new Category(26, ctx.getString(R.string.q_categories_26), "#c3a303"));
        categories.add(new Category(27, ctx.getString(R.string.q_categories_27), "#5c2a47"));
        categories.add(new Category(28, ctx.getString(R.string.q_categories_28), "#472a06"));
        categories.add(new Category(29, ctx.getString(R.string.q_categories_29), "#b89c77"));
        categories.add(new Category(30, ctx.getString(R.string.q_categories_30), "#3c2957"));
        categories.add(new Category(31, ctx.getString(R.string.q_categories_31), "#555d5f"));
        categories.add(new Category(32, ctx.getString(R.string.q_categories_32), "#0073b2"));
        categories.add(new Category(33, ctx.getString(R.string.q_category_33), "#a87836"));
        categories.add(new Category(34, ctx.getString(R.string.q_category_34), "#f6821f"));
        categories.add(new Category(35, ctx.getString(R.string.q_category_35), "#f14e23"));
        categories.add(new Category(36, ctx.getString(R.string.q_category_36), "#fdb813"));
        categories.add(new Category(37, ctx.getString(R.string.q_category_37), "#9f2c91"));
        categories.add(new Category(38, ctx.getString(R.string.q_category_38), "#8071b4"));
        categories.add(new Category(39, ctx.getString(R.string.q_category_39), "#22409a"));
        categories.add(new Category(40, ctx.getString(R.string.q_category_40), "#47c5dc"));
        categories.add(new Category(41, ctx.getString(R.string.q_category_41), "#00ab5c"));
        categories.add(new Category(42, ctx.getString(R.string.q_category_42), "#003954"));
        categories.add(new Category(43, ctx.getString(R.string.q_category_43), "#142132"));
    }

    /**
     * Returns null before getOrCreate has run.
     */
    public static CategoryManager get() {
        return instance;
    }

    /**
     * Home (-1) always sorts first. The other categories sort by descending app count, and ties
     * are broken by the first letter of the name under a primary-strength Collator for the default
     * locale, which ignores case and accents. Uncategorised (0) goes after any category that has
     * apps and before any empty one, whatever its own count. Names that share a first letter
     * compare equal, so the stable Collections.sort keeps their previous relative order.
     */
    private static int compareCategories(Category c1, Category c2) {
        if (c1.getCategoryId() == -1) return -1;
        if (c2.getCategoryId() == -1) return 1;
        if (c1.getCategoryId() == 0) return c2.getApps().size()>0?1:-1;
        if (c2.getCategoryId() == 0) return c1.getApps().size()>0?-1:1;
        if (c1.getApps().size() > c2.getApps().size()) return -1;
        if (c1.getApps().size() < c2.getApps().size()) return 1;
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        return collator.compare(c1.getName().substring(0,1), c2.getName().substring(0,1));
    }

    /**
     * Only the first call uses its Context, to read the string resources.
     */
    public static CategoryManager getOrCreate(Context ctx) {
        if (instance == null) instance = new CategoryManager(ctx);
        return instance;
    }

    /**
     * Every id from getActivitiesIds must belong to a built-in category, because findById returns
     * null for unknown ids.
     */
    public void refreshApps(List apps) {
        // Clearing first makes each call replace, rather than add to, earlier assignments.
        for (Category c : (List<Category>) categories) c.clearApps();
        for (App app : (List<App>) apps) {
            List<Integer> categoryIds = app.getActivitiesIds();
            // Every app goes into home. An app with no ids also goes into 0; otherwise it goes
            // into each listed category, so it is counted in several labels. Repeated ids add the
            // app only once because addApp checks membership.
            findById(-1).addApp(app);
            if (categoryIds.size() == 0) {
                findById(0).addApp(app);
            } else {
                for (Integer catId : categoryIds) {
                    Category c = findById(catId);
                    c.addApp(app);
                }
            }
        }
        // Sorting must follow the assignment because the order depends on the final app counts.
        Collections.sort((List<Category>) categories, (c1, c2) -> compareCategories(c1, c2));
    }

    /**
     * Linear scan that returns null when no category has the id.
     */
    public Category findById(int catId) {
        for (Category c : (List<Category>) categories) {
            if (c.getCategoryId() == catId) return c;
        }
        return null;
    }

    /**
     * The index refers to the current sorted order, not to the category id.
     */
    public Category getAt(int i) {
        return (Category) categories.get(i);
    }

    /**
     * Returns the live list, so callers see later sorts and share any changes.
     */
    public List getCategories() {
        return categories;
    }
}
