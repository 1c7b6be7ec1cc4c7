/*
 * Wraps one app record whose JSON text is stored in the data column and parsed into mData, from
 * which nearly every getter reads on demand. Alongside the JSON it keeps local list state: recent
 * and favorite flags, each with a millisecond timestamp position that AppList sorts by, and the
 * rgpd confirmation flag. Content lookups resolve ids against the contents object and a
 * locale-dependent default content id. save hands the object to the AppList singleton, which
 * persists it and broadcasts the change.
 */
package com.cyvibex.core.model;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import screen.ThemedActivity;

import app.client.CategoryManager;
import app.client.Category;
import app.client.CustomCategoryStore;
import app.client.CustomCategory;
import app.client.AppConfig;
import app.client.CyvibexApi;
import app.client.ThemeColors;
import app.client.JsonUtils;

/**
 * A model object representing an App.
 */
@DatabaseTable
public class App {
    public static final String APPINFO_INTENT_PUBLIC_ID_KEY = "APPINFO_INTENT_PUBLIC_ID_KEY ";

    public static final String PUBLIC_ID = "public_id";
    public static final String DATA = "data";
    public static final String RECENT = "recent";
    public static final String FAVORITE = "favorite";
    public static final String RECENT_POSITION = "recent_position";
    public static final String FAVORITE_POSITION = "favorite_position";
    public static final String RGPD_CONFIRMED = "rgpd_confirmed";

    /**
     * Primary key, so AppList.saveAppInfo updates the row with this id rather than adding a second
     * one.
     */
    @DatabaseField(id = true, canBeNull = false, unique = true, columnName = PUBLIC_ID)
    private String publicId;

    /**
     * useGetSet makes ORMLite go through getData and setData, so loading a row also runs setData
     * and rebuilds mData; without it, objects read from the database would keep mData null.
     */
    @DatabaseField(canBeNull = false, columnName = DATA, useGetSet = true)
    private String data;

    /**
     * The database default applies only to rows inserted without this column; objects built from
     * JSON set it explicitly in the constructor.
     */
    @DatabaseField(columnName = RECENT, defaultValue = "true")
    private Boolean recent;

    @DatabaseField(columnName = FAVORITE, defaultValue = "false")
    private Boolean favorite;

    /**
     * Timestamp of the last setRecent or updateRecentPosition call; AppList.getRecent sorts
     * descending on it, so a larger value means nearer the top.
     */
    @DatabaseField(columnName = RECENT_POSITION)
    private long recentPosition;

    @DatabaseField(columnName = FAVORITE_POSITION)
    private long favoritePosition;

    @DatabaseField(columnName = RGPD_CONFIRMED, defaultValue = "false")
    private Boolean rgpdConfirmed;

    /**
     * Not persisted; stays null until configureTheme is called, so getTheme returns null before
     * then.
     */
    private ThemeColors mTheme;

    /**
     * Parsed form of data, not persisted; most getters dereference it, so they need a successful
     * constructor parse or setData call first.
     */
    private JSONObject mData;

    /**
     * Empty constructor for ORMLite
     */
    public App() {}

    /**
     * Create a new App from its JSON data
     */
    public App(String data) {
        // If the JSON does not parse, the exception is dropped before any field is set.
        try {
            mData = new JSONObject(data);
            // The primary key comes from the JSON's publicId, or an empty string if that key is
            // missing.
            publicId = mData.optString("publicId");
            this.data = data;

            // By default new apps are recent and not favorites
            setRecent(true);
            setFavorite(false);

        } catch (Exception e) { }
    }

    public void configureTheme(ThemedActivity act) {
        mTheme = new ThemeColors(act, this);
    }

    public Category getMainActivity() {
        List<Integer> activitiesIds = getActivitiesIds();
        // The first listed activity id wins; an app with no activities falls back to the category
        // with id 0.
        if (activitiesIds.size() > 0) return CategoryManager.get().findById(activitiesIds.get(0));
        return CategoryManager.get().findById(0);
    }

    public CustomCategory getMainCategory() {
        List<String> categoriesIds = getCategoriesIds();

        // Custom categories take priority over activities, and only the first id of each list is
        // used.
        if (categoriesIds.size() > 0) {
            return CustomCategoryStore.get().findById(categoriesIds.get(0));
        }

        // Return a custom category built on the main activity
        Category mainActivity = getMainActivity();
        // The built category reuses the activity's numeric id as a string, along with its name and
        // colour.
        return new CustomCategory(String.valueOf(mainActivity.getCategoryId()), mainActivity.getName(), mainActivity.getColorHex());
    }

    public ThemeColors getTheme() {
        return mTheme;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public void setData(String data) {
        try {
            mData = new JSONObject(data);
            this.data = data;
        } catch (Exception e) {
            mData = null;
        }
    }

    public void setRecent(Boolean isRecent) {
        recent = isRecent;
        // Every call stamps the current time, so setting the flag to true also moves the app to
        // the top of AppList.getRecent.
        setRecentPosition((new Date()).getTime());
    }

    public void setFavorite(Boolean isFavorite) {
        favorite = isFavorite;
        // Same stamping as setRecent, which orders AppList.getFavorites.
        setFavoritePosition((new Date()).getTime());
    }

    private void setRecentPosition(long position) {
        recentPosition = position;
    }

    private void setFavoritePosition(long position) {
        favoritePosition = position;
    }

    public void updateRecentPosition() {
        // Moves the app to the top of the recent list without changing its recent flag; the change
        // is stored only after save.
        this.setRecentPosition((new Date()).getTime());
    }

    public String getPublicId() {
        return publicId;
    }

    public String getData() {
        return data;
    }

    public Boolean getRecent() {
        return recent;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public long getRecentPosition() { return recentPosition; }

    public long getFavoritePosition() { return favoritePosition; }

    public JSONObject getJson() {
        return mData;
    }

    public JSONObject getDefaultContent(){
        return getContent(getDefaultContentId(), true);
    }

    public JSONObject getContent(String contentId, Boolean forceTracking){
        // A single leading hyphen is dropped, so "-x" and "x" name the same content.
        if (contentId.startsWith("-")) contentId = contentId.substring(1);

        JSONObject contents = getAllContents();
        if (contents != null) {
            // The app's own id refers to its default content
            if (contentId.equals("@" + getPublicId()))
                contentId = getDefaultContentId();
            // Only views of non-default content are logged, so getDefaultContent never logs even
            // though it passes true.
            if (forceTracking && !contentId.equals(getDefaultContentId()))
                CyvibexApi.getInstance().logContentView(contentId);

            // Returns null when the id is not a key of contents; a null contents object returns
            // null before any logging.
            return contents.optJSONObject(contentId);
        }

        return null;
    }

    public String getEmail() {
        return mData.optString("email");
    }

    public String getAddress() {
        JSONArray addresses = mData.optJSONArray("addresses");
        if (addresses != null && addresses.length() > 0) {
            JSONObject address = addresses.optJSONObject(0);

            if (address != null) {
                // Uses the first address only; e.g. street Main, number 5, floor 2, door B, city
                // X, province P, state S gives "Main 5, 2 - B X P (S)".
                String res = address.optString("street") + " " + address.optString("number");

                String floor = address.optString("floor");
                if (!floor.isEmpty()) res += ", " + floor;

                String door = address.optString("door");
                if (!door.isEmpty()) res += " - " + door;

                JSONObject zipCode = address.optJSONObject("zipCode");
                if (zipCode != null) {
                    JSONArray cities = zipCode.optJSONArray("cities");
                    if (cities != null && cities.length() > 0) {
                        JSONObject city = cities.optJSONObject(0);
                        if (city != null) res += " " + city.optString("name");
                    }
                    // Province and state are appended whenever zipCode exists, even if its city
                    // list is empty.
                    res += " " + zipCode.optString("province");
                    res += " (" + zipCode.optString("state") + ")";
                }
                return res;
            }
        }

        return "";
    }

    public String getTitle() {
        String title = mData.optString("name");
        // org.json's optString turns an explicit JSON null into the text "null", which is treated
        // like a missing name.
        if (title == null || title.equals("null")) return "";
        return title;
    }

    public String getId() {
        return mData.optString("publicId");
    }

    public String getImageId() {
        return mData.optString("logo");
    }

    public String getImageUrl() {
        if (JsonUtils.nullToEmpty(getImageId()).isEmpty()) return "";
        // The URL ends in two %d placeholders for a caller to fill with String.format; a missing
        // logo yields an empty string instead.
        return CyvibexApi.baseUrl + "resource/thumbnail/" + getImageId() + "/%d/%d";
    }

    public String getPhone() {
        return mData.optString("tel");
    }

    public JSONObject getAllContents() {
        return mData.optJSONObject("contents");
    }

    public String getThemeId() {
        return mData.optString("theme");
    }

    public String getLogoAverageColor() {
        String averageColor = JsonUtils.nullToEmpty(mData.optString("logoAverageColor"));
        // A missing colour falls back to a dark grey.
        return averageColor.isEmpty() ? "#202020" : averageColor;
    }

    public JSONObject getThemeScheme() {
        return mData.optJSONObject("themeScheme");
    }

    public String getDistance() {
        // The value is treated as kilometres: 0.25 gives "250 m", 2.5 gives "2.50 km", and a
        // missing or zero distance gives an empty string.
        Double distance = mData.optDouble("distance", 0);
        if (distance != 0) {
            if (distance < 1) return String.format("%d m", (int) (distance * 1000));
            return String.format("%.2f km", distance);
        }

        return "";
    }

    public String getLastModificationDate(){
        // A missing date gives "0".
        return String.valueOf(mData.optInt("lastModificationDate"));
    }

    public Boolean hasConfirmedRGPD() {
        // Apps whose JSON lacks a true rgpd flag count as confirmed; others need confirmRGPD to
        // have been called, and a stored null reads as unconfirmed.
        if (!mData.optBoolean("rgpd", false)) return true;
        if (rgpdConfirmed != null) return rgpdConfirmed;
        return false;
    }

    public List<Integer> getActivitiesIds(){
        JSONArray activitiesIds = mData.optJSONArray("activities");
        List<Integer> ids = new ArrayList<Integer>();
        if (activitiesIds != null) {
            for (int i = 0; i < activitiesIds.length(); i++) {
                // Non-numeric entries become 0 through optInt.
                ids.add(activitiesIds.optInt(i));
            }
        }
        return ids;
    }

    public List<String> getCategoriesIds(){
        JSONArray categoriesIds = mData.optJSONArray("categories");
        List<String> ids = new ArrayList<String>();
        if (categoriesIds != null) {
            for (int i = 0; i < categoriesIds.length(); i++) {
                ids.add(categoriesIds.optString(i));
            }
        }
        return ids;
    }


    public String getDefaultContentId(){
        // The top-level default id is the fallback when no locale entry matches the configured
        // locale code.
        String defaultId = mData.optString("default");

        if(AppConfig.get() != null && !AppConfig.get().getLocaleCode().isEmpty()) {
            String localeId = AppConfig.get().getLocaleCode();

            for(int i = 0; i < getLocales().length(); i++){
                 // The first matching entry wins; e.g. locale code "es" with locales [{code "en",
                 // contentId "a"}, {code "es", contentId "b"}] returns "b".
                 if(((JSONObject) getLocales().opt(i)).optString("code").equals(localeId)){
                     return ((JSONObject) getLocales().opt(i)).optString("contentId");
                 }
            }
        }

        return defaultId;
    }

    public JSONArray getLocales(){
        if(!mData.has("locales")){
            // A missing locales key yields an empty array, so the loop in getDefaultContentId runs
            // zero times.
            return new JSONArray();
        }
        return mData.optJSONArray("locales");
    }

    public Boolean hiddenHeader() {
        return mData.optBoolean("hiddenHeader");
    }

    public Boolean hiddenTitleHeader() {
        return mData.optBoolean("hiddenTitleHeader");
    }

    public Boolean hiddenTitleMainContent() { return mData.optBoolean("hiddenTitleMainContent"); }

    public Boolean isHeaderAnimated(){return mData.optBoolean("animatedHeader");}

    public Boolean isFavorite() {
        return favorite;
    }

    public Boolean isRecent() {
        return recent;
    }

    public LatLng getLatLng(){
        try {
            // Strict getters throw on any missing key or wrong type, and the catch turns that,
            // like an empty address list, into null.
            JSONArray addresses = mData.getJSONArray("addresses");
            if (addresses.length() == 0) return null;

            JSONObject geolocation = addresses.getJSONObject(0).getJSONObject("geolocation");
            return new LatLng(geolocation.getDouble("lat"), geolocation.getDouble("lon"));

        } catch (Exception e) {
            return null;
        }
    }

    public Boolean checkOwnContentId(String id) {
        // Ids that name a whole app with "@" never count as own content.
        if (id.startsWith("@")) return false;

        // Every hyphen is removed, not only a leading one; e.g. default "abc123" and id "-abc9"
        // compare "abc9" with "abc" and match.
        String c = id.replace("-", "");
        // Ownership is judged only by a shared three-character prefix with the default content id.
        // A default id shorter than three characters owns no content.
        String defaultId = getDefaultContentId();
        return defaultId.length() >= 3 && c.startsWith(defaultId.substring(0, 3));
    }

    public void confirmRGPD() {
        rgpdConfirmed = true;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the public id, and so does hashCode.
        if (o != null && (o instanceof App))
            return ((App) o).getPublicId().equals(this.getPublicId());
        return false;
    }

    @Override
    public int hashCode() {
        return publicId == null ? 0 : publicId.hashCode();
    }

    public boolean linkWillBrowse(String contentId) {
        // Passing false to getContent keeps these link checks from logging a content view.
        JSONObject content = getContent(contentId, false);

        return content != null
                && content.optString("kind", "").equals("lk")
                && content.optJSONObject("data").optBoolean("external");
    }

    public boolean linkWillCall(String contentId) {
        JSONObject content = getContent(contentId, false);
        return content != null
                && content.optString("kind", "").equals("ca");
    }

    public boolean linkWillAddCalendar(String contentId) {
        JSONObject content = getContent(contentId, false);
        return content != null
                && content.optString("kind", "").equals("ce");
    }

    public void save() {
        // Needs AppList.initInstance to have run; the row is created or updated by public id and a
        // list update is broadcast.
        AppList.getInstance().saveAppInfo(this);
    }
}
