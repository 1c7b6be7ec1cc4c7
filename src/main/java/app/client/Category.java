/*
 * Holds one category: an int id, a display name, a hex colour and the apps assigned to it, with
 * helpers for labels, icon names and a display colour.
 */
package app.client;

import android.graphics.Color;

import com.cyvibex.core.model.App;

import java.util.ArrayList;
import java.util.Locale;

import util.ColorUtils;

public class Category {
    private int id;
    private ArrayList apps = new ArrayList<>();
    private String name;
    private String colorHex;

    public Category(int id, String name, String colorHex) {
        this.id = id;
        this.name = name;
        // A null colour or the literal text "null" falls back to the configured base colour, so
        // AppConfig must be initialised before any Category is built.
        if (colorHex == null || colorHex.equals("null"))
            colorHex = AppConfig.get().getBaseColorHex();
        this.colorHex = colorHex;
    }

    public void addApp(App app) {
        // Skips apps already present, as judged by App.equals.
        if (!apps.contains(app)) apps.add(app);
    }

    public void clearApps() {
        apps.clear();
    }

    public ArrayList getApps() {
        return apps;
    }

    public int getColorInt() {
        // Parses the stored hex and passes it through ColorUtils.adjustColor with the fixed
        // factors 1.0, 0.8 and 1.7.
        return ColorUtils.adjustColor(Color.parseColor(colorHex), 1.0f, 0.8f, 1.7f);
    }

    public String getColorHex() {
        return colorHex;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the int id, so a CustomCategory, whose int id is always 0, equals every
        // other category with id 0.
        return (o instanceof Category) && (((Category)o).getCategoryId() == id);
    }

    public String getLabel() {
        // Name plus app count on a second line; for example, a name "Health" with three apps gives
        // "Health\n(3)".
        return name + "\n(" + apps.size() + ")";
    }

    public String getIconName() {
        // Id -1 maps to icon_all; other ids are zero-padded to two digits, so 7 gives icon_07 and
        // 12 gives icon_12.
        return id==-1?"icon_all":String.format(Locale.US, "icon_%02d", id);
    }

    public int getCategoryId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean hasApps() {
        return apps.size() > 0;
    }
}
