/*
 * Exposes build-time settings as typed getters, read once from the config.properties asset, plus a
 * locale code kept in the default shared preferences. init builds the single instance from a
 * Context. init must run before get, which otherwise returns null; AppInitializer makes this call
 * at startup. Each getter reads the loaded Properties on every call and falls back to a default,
 * so a missing or unreadable asset leaves every setting at its default. The Context given to the
 * first init call is kept for drawable lookups and preference access.
 */
package app.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.util.Properties;

public class AppConfig {
    private static AppConfig instance;
    /**
     * Static and set only by the constructor, so the preference and resource methods keep using
     * the Context from the first init call.
     */
    private static Context context;
    private Properties properties;

    private AppConfig(Context ctx) {
        context = ctx;
        AssetManager assets = ctx.getResources().getAssets();
        try (InputStream stream = assets.open("config.properties")) {
            properties = new Properties();
            properties.load(stream);
        } catch (Exception e) {
            // Any failure to open or parse the asset is swallowed and leaves an empty Properties,
            // so every getter returns its fallback.
            properties = new Properties();
        }
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore their Context
     * argument.
     */
    public static AppConfig init(Context ctx) {
        if (instance == null) {
            instance = new AppConfig(ctx);
        }
        return instance;
    }

    /**
     * Returns null until init has run.
     */
    public static AppConfig get() {
        return instance;
    }

    /**
     * Only the exact, case-sensitive text "true" counts here and in the similar flags below; a
     * missing key, "TRUE" or "yes" all give false.
     */
    public Boolean hasSponsorLogo() {
        String val = properties.getProperty("sponsorLogo", "");
        return !val.isEmpty() && val.equals("true");
    }

    public Boolean isFavoritesButtonHidden() {
        return properties.getProperty("hideFavoritesButton", "false").equals("true");
    }

    public Boolean isBrandingHidden() {
        String val = properties.getProperty("hideCyvibex", "");
        return !val.isEmpty() && val.equals("true");
    }

    public Boolean isQrButtonHidden() {
        return properties.getProperty("hideQrButton", "false").equals("true");
    }

    public Boolean isRecentButtonHidden() {
        return properties.getProperty("hideRecentButton", "false").equals("true");
    }

    public Boolean isSearchButtonHidden() {
        return properties.getProperty("hideSearchButton", "false").equals("true");
    }

    public Boolean isSearchMapHidden() {
        return properties.getProperty("hideSearchMap", "false").equals("true");
    }

    /**
     * Color.parseColor expects #RRGGBB or #AARRGGBB and throws IllegalArgumentException on
     * anything else; the default has zero alpha and so is fully transparent.
     */
    public int getMenuButtonBackgroundColor() {
        return Color.parseColor(properties.getProperty("menuButtonBackgroundColor", "#00000000"));
    }

    /**
     * Unlike most flags here, the fallback is an empty string, which still yields false.
     */
    public Boolean isPushNotificationsEnabled() {
        return properties.getProperty("pushNotificationsEnabled", "").equals("true");
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * getLocaleCode sees the new value immediately.
     */
    public void saveLocaleCode(String localeCode) {
        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultPref.edit();
        editor.putString("LOCALE_CODE", localeCode);
        editor.apply();
    }

    public Boolean isPoweredByMenuShown() {
        return properties.getProperty("showPoweredByMenu", "false").equals("true");
    }

    public Boolean isTintHomeDrawable() {
        return properties.getProperty("tintHomeDrawable", "false").equals("true");

    }

    public Boolean isAppInApp() {
        return properties.getProperty("appInApp", "false").equals("true");
    }

    /**
     * Defaults to enabled when the key is missing, unlike the hide flags.
     */
    public Boolean isFavoritesEnabled() {
        return properties.getProperty("favorites", "true").equals("true");
    }

    public boolean isCloseOnBack() {
        return properties.getProperty("closeOnBack", "false").equals("true");
    }

    public String getAgent() {
        return properties.getProperty("agent", "");
    }

    /**
     * Parses getBaseColorHex, so a malformed baseColor value throws here.
     */
    public int getBaseColorValue() {
        return Color.parseColor(getBaseColorHex());
    }

    public String getBaseColorHex() {
        return properties.getProperty("baseColor", "#DDDDDD");
    }

    /**
     * No fallback: returns null when the key is absent.
     */
    public String getDefaultContentId() {
        return properties.getProperty("defaultContentId");
    }

    /**
     * A missing key gives 1; a non-numeric value makes Integer.valueOf throw
     * NumberFormatException.
     */
    public int getDefaultMenuItemPosition() {
        return Integer.valueOf(properties.getProperty("defaultMenuItemPosition", "1"));
    }

    /**
     * Treats the property as a drawable resource name in the app's own package, resolved through
     * getIdentifier; returns null only when the key is absent.
     */
    public Drawable getGiDrawable() {
        if (properties.getProperty("giDrawable", null) != null) {
            int resId = context.getResources().getIdentifier(properties.getProperty("giDrawable"), "drawable", context.getPackageName());
            return context.getResources().getDrawable(resId);
        }
        return null;
    }

    public String getGiOwner() {
        return properties.getProperty("giOwner", "");
    }

    /**
     * Same resource-name lookup as getGiDrawable, but an empty value also returns null.
     */
    public Drawable getHomeDrawable() {
        String val = properties.getProperty("homeDrawable", null);
        if (val != null && !val.isEmpty()) {
            int resId = context.getResources().getIdentifier(properties.getProperty("homeDrawable"), "drawable", context.getPackageName());
            return context.getResources().getDrawable(resId);
        } else {
            return null;
        }
    }

    /**
     * A missing key gives top, while a present but unrecognised value gives left; matching is
     * case-sensitive, so "Top" gives left.
     */
    public MenuPosition getMenuPosition() {
        String val = properties.getProperty("menuPosition", "top");
        switch (val) {
            case "top":
                return MenuPosition.top;
            case "left":
                return MenuPosition.left;
            case "right":
                return MenuPosition.right;
            case "bottom":
                return MenuPosition.bottom;
            default:
                return MenuPosition.left;
        }
    }

    public int getMenuTextColor() {
        return Color.parseColor(properties.getProperty("menuTextColor", "#FFFFFF"));
    }

    /**
     * With no publicId set, the result is just "@".
     */
    public String getPublicIdTag() {
        return "@" + getPublicId();
    }

    public String getPublicId() {
        return properties.getProperty("publicId", "");
    }

    /**
     * Reads back what saveLocaleCode stored and is empty until then; VisibilityChecker compares
     * item locale codes against this value.
     */
    public String getLocaleCode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("LOCALE_CODE", "");
    }

    /**
     * No fallback: returns null when the key is absent; AppInitializer passes this value to
     * loadCategories.
     */
    public String getUserId() {
        return properties.getProperty("userId");
    }

    public Boolean hasAgent() {
        return !getAgent().isEmpty();
    }

    public Boolean hasCustomCategories() {
        String prop = properties.getProperty("hasCustomCategories", "false");
        return prop.equals("true");
    }

    /**
     * True whenever the key exists and is not literally "false". For example, "3" gives true and a
     * missing key gives false.
     */
    public Boolean isDefaultMenuItemPositionSet() {
        return !properties.getProperty("defaultMenuItemPosition", "false").equals("false");
    }

    public Boolean hasGiOwner() {
        return !getGiOwner().isEmpty();
    }

    public Boolean hasMainLogo() {
        String val = properties.getProperty("mainLogo", "");
        return !val.isEmpty() && val.equals("true");
    }

    public Boolean isMenuShown() {
        return properties.getProperty("menu", "false").equals("true");
    }

    public Boolean hasPublicId() {
        return !properties.getProperty("publicId", "").isEmpty();
    }

    public Boolean hasSponsorBig() {
        String val = properties.getProperty("sponsorBig", "");
        return !val.isEmpty() && val.equals("true");
    }

    public boolean hidesInnerHeaders() {
        return properties.getProperty("hideInnerHeaders", "false").equals("true");
    }

    public boolean isToolbarFixed() {
        return properties.getProperty("toolbarFixed", "false").equals("true");
    }

    /**
     * Defaults to enabled when the key is missing.
     */
    public boolean isIncidenceEnabled() {
        return properties.getProperty("incidenceEnabled", "true").equals("true");
    }

    public String getCatalogueUrl() {
        return properties.getProperty("catalogueUrl", "https://www.appgallery.example/");
    }

    public String getReportsUrl() {
        return properties.getProperty("reportsUrl", "https://www.reports.example/api/v1/");
    }

    public enum MenuPosition {left, top, right, bottom}

}
