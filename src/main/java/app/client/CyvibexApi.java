/*
 * Singleton client that sends JSON POST requests to the gallery API through Ion and turns the
 * replies into app, category, search, notification and form results. Callers get the instance from
 * getOrCreate, which keeps the first Context in a static field. loadCategories,
 * registerNotifications and logContentView later send their requests with that Context. Each
 * request method builds a JsonObject body, often with device info added, and passes Ion's reply to
 * a static handler. The handler updates shared static state (load times, search list and cursor,
 * category store) and then reports through the caller's FutureCallback or a local broadcast.
 */
package app.client;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.provider.BaseColumns;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import com.cyvibex.core.model.App;
import com.cyvibex.core.model.AppList;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import util.AppIds;

public class CyvibexApi {

    /**
     * apiUrl is built from baseUrl once, when the class loads, so assigning baseUrl later leaves
     * apiUrl unchanged.
     */
    public static String baseUrl = "https://www.appgallery.example/";
    public static String apiUrl = CyvibexApi.baseUrl + "api/v1/";
    /**
     * Read only by logContentView; when false, no view log request is sent.
     */
    public static Boolean loggingEnabled = true;

    /**
     * Set by the constructor, and only getOrCreate calls the constructor, so it holds the Context
     * passed in the first getOrCreate call.
     */
    private static Context appContext = null;
    private static CyvibexApi instance = null;
    private static SearchParams currentSearch = null;
    /**
     * The only instance field; it keeps the last search request so the next search can cancel it.
     */
    private Future searchFuture;
    /**
     * Replaced as a whole on each successful search, together with appCursor. Row i of the cursor
     * describes element i of this list.
     */
    private static List apps = new ArrayList();
    private static MatrixCursor appCursor = new MatrixCursor(
            new String[] {
                BaseColumns._ID,
                "publicId",
                "title",
                "image",
                "color"
            }
    );
    /**
     * Maps an app's public id to the Date of its last successful load. loadApp reads it with "@"
     * removed from the id it was given.
     */
    private static HashMap lastLoadTimes = new HashMap();


    private CyvibexApi(Context context)
    {
        appContext = context;
    }


    /**
     * Adds the fields to the object passed in and returns that same object, so callers may ignore
     * the return value.
     */
    private JsonObject addDeviceInfo(JsonObject data) {

        data.addProperty("sdk", Build.VERSION.RELEASE);
        data.addProperty("platform", "android");
        data.addProperty("version", appContext.getPackageName() + " - ");
        data.addProperty("device", Build.MANUFACTURER + " " + Build.MODEL);
        return data;
    }


    /**
     * Returns null until getOrCreate has run once.
     */
    public static CyvibexApi getInstance() {

        return instance;
    }


    /**
     * The path after the host may begin with two word characters and a slash (group 3). The rest
     * must begin with '@', '|' or '-'; inside the brackets '|' is a literal. That rest is group 4,
     * which extractAppId uses.
     */
    private Matcher matchAppUrl(String text) {

        String urlStr = "^https?://(www\\.)?appgallery\\.(example)/(\\w\\w/)?([@|-].+?)$";

        Pattern p = Pattern.compile(urlStr);
        return p.matcher(text);
    }


    /**
     * The check is not synchronized. Once an instance exists, the Context passed in later calls is
     * ignored.
     */
    public static CyvibexApi getOrCreate(Context context) {

        if (instance == null) {

            instance = new CyvibexApi(context);
        }
        return instance;
    }


    /**
     * Checks run in this order: a transport error, then a 204 reply, then any status other than
     * 200 or an empty body, then an error code in the JSON, and only then a new App is built. Each
     * failing case passes a fixed message and a null app to the callback.
     */
    private static void handleAppResponse(FutureCallback<App> callback, App app, Exception error, Response response) {

        if (error != null || response == null) {

            callback.onCompleted(new Exception("SERVER_LOAD_APP_ERROR"), null);
            return;
        }

        // A 204 reply has no body, so the stored app is kept. Its load time is refreshed and it is
        // saved again. If nothing was stored, the callback gets (null, null).
        if (response.getHeaders().code() == 204) {

            if (app != null) {

                CyvibexApi.lastLoadTimes.put(app.getPublicId(), new Date());
                app.updateRecentPosition();
                AppList.getInstance().saveAppInfo(app);
            }
            callback.onCompleted(null, app);
            return;
        }

        if (response.getHeaders().code() != 200 || response.getResult() == null) {

            callback.onCompleted(new Exception("SERVER_LOAD_APP_ERROR"), null);
            return;
        }

        JsonObject data = (JsonObject) response.getResult();

        if (data.has("error")) {

            // Only -120 and -140 get their own messages; any other code is reported as the general
            // load error.
            int errorCode = data.get("error").getAsInt();

            // Specific error messages
            if (errorCode == -120) {

                callback.onCompleted(new Exception("SERVER_LOAD_CONTENT_NOT_EXISTS"), null);
            } else if (errorCode == -140) {

                callback.onCompleted(new Exception("SERVER_LOAD_APP_NOT_PARENT"), null);
            } else {

                callback.onCompleted(new Exception("SERVER_LOAD_APP_ERROR"), null);
            }
            return;
        }

        // The new App is always built, because its public id is the key for the load time. When an
        // app was already stored, that object is updated in place and saved, so references to it
        // stay current.
        App newApp = new App(data.toString());
        CyvibexApi.lastLoadTimes.put(newApp.getPublicId(), new Date());

        if (app == null) {

            AppList.getInstance().saveAppInfo(newApp);
            callback.onCompleted(null, newApp);
        } else {

            app.setData(data.toString());
            app.updateRecentPosition();
            AppList.getInstance().saveAppInfo(app);
            callback.onCompleted(null, app);
        }
    }


    /**
     * Each array element must have "id", "color" and a "name" object. The category store is
     * replaced only when the request succeeded. The broadcast is sent in every case, so listeners
     * hear back even after a failure.
     */
    private static void handleCategoriesResponse(Exception error, JsonArray answerList) {

        if (error == null && answerList != null) {

            Iterator answers = answerList.iterator();
            ArrayList categories = new ArrayList();

            while (answers.hasNext()) {

                JsonObject category = ((JsonElement) answers.next()).getAsJsonObject();
                LocalizedTitle localizedTitle = new LocalizedTitle(category.get("name").getAsJsonObject());
                categories.add(new CustomCategory(category.get("id").getAsString(), localizedTitle.toString(), category.get("color").getAsString()));
            }
            CustomCategoryStore.get().setItems(categories);
        }

        // Announce that loading the categories has finished
        LocalBroadcastManager.getInstance(appContext).sendBroadcastSync(new Intent("SERVER_DID_LOAD_CATEGORIES"));
    }


    /**
     * The reply to a view log is read and dropped.
     */
    private static void handleLogResponse(Exception error, String jsonContents) {

        // Do nothing
    }


    /**
     * Builds a new cursor with the same columns as appCursor. The image column holds the custom
     * category id, or else the default category's icon name. The color column holds the category
     * color as an int. Example: the third result gets _ID 2. On failure, the earlier list and
     * cursor are kept and the callback gets false.
     */
    private static void handleSearchResponse(FutureCallback callback, Exception error, JsonArray answerList) {

        Iterator answers;
        ArrayList foundApps = new ArrayList();
        MatrixCursor newCursor = new MatrixCursor(
                new String[] {
                    BaseColumns._ID,
                    "publicId",
                    "title",
                    "image",
                    "color"
                }
        );

        Boolean isSearchOk;
        if (error != null || answerList == null) {

            answers = null;
            isSearchOk = false;
        } else {

            answers = answerList.iterator();
            isSearchOk = true;
        }

        if (isSearchOk) {

            int i = 0;
            while (answers.hasNext()) {

                App app = new App(((JsonElement) answers.next()).toString());
                if (AppConfig.get().hasCustomCategories()) {

                    // Custom categories
                    CustomCategory category = app.getMainCategory();
                    newCursor.addRow(
                            new Object[] {
                                    i,
                                    app.getPublicId(),
                                    app.getTitle(),
                                    category.getId(),
                                    category.getColorInt()
                            }
                    );
                } else {

                    // Default categories
                    Category category = app.getMainActivity();
                    newCursor.addRow(
                            new Object[] {
                                    i,
                                    app.getPublicId(),
                                    app.getTitle(),
                                    category.getIconName(),
                                    category.getColorInt()
                            }
                    );
                }
                i++;

                foundApps.add(app);
            }

            // The list and cursor are swapped together, so getApps and getAppCursor always
            // describe the same search.
            apps = foundApps;
            appCursor = newCursor;
            error = null;
        }

        callback.onCompleted(error, isSearchOk);
    }


    /**
     * A transport error is passed on with false. A JSON "error" flag set to true also reports
     * false, with the server message as the exception when one is given.
     */
    private static void handleFormResponse(FutureCallback callback, Exception error, JsonObject data) {

        if (error != null) {

            callback.onCompleted(error, false);
            return;
        }

        // A response whose error flag is set but has no message reaches the callback as (null,
        // false). No body or no error flag is a success.
        if (data != null && data.has("error") && data.get("error").getAsBoolean()) {

            if (data.has("message")) {

                error = new Exception(data.get("message").getAsString());
            }
            callback.onCompleted(error, false);
        } else {

            callback.onCompleted(null, true);
        }
    }


    /**
     * A stored app loaded within the last two seconds is returned with no request. Otherwise the
     * request carries the stored copy's last modification date, when it has data.
     * handleAppResponse treats a 204 reply as meaning the stored copy still stands.
     */
    public void loadApp(final String publicId, Context context, FutureCallback<App> callback) {

        App app = AppList.getInstance().getApp(publicId);

        // Reuse the stored app if it was loaded less than two seconds ago
        Date lastLoadTime = (Date)CyvibexApi.lastLoadTimes.get(publicId.replace("@", ""));
        // Example: if the app was loaded at time t, a call at t+1500 ms returns the stored app,
        // and a call at t+2500 ms sends a request.
        if (app != null && lastLoadTime != null && (new Date().getTime() - lastLoadTime.getTime()) <= 2000) {

            app.updateRecentPosition();
            callback.onCompleted(null, app);
            return;
        }

        String lastModificationDate = null;

        if (app != null && app.getData() != null) {

            lastModificationDate = app.getLastModificationDate();
        }

        JsonObject map = new JsonObject();
        map.addProperty("id", publicId);

        if (lastModificationDate != null) {

            map.addProperty("lastModificationDate", lastModificationDate);
        }

        if (AppConfig.get().getUserId() != null && !AppConfig.get().getUserId().isEmpty()) {

            map.addProperty("parentId", AppConfig.get().getUserId());
        }

        if (AppConfig.get().hasAgent()) {

            map.addProperty("agent", AppConfig.get().getAgent());
        }

        this.addDeviceInfo(map);
        // Cancels the Ion requests tied to this context, which includes an earlier loadApp still
        // pending, before the new request is sent.
        Ion.getDefault(context).cancelAll(context);

        // The request times out after 10 seconds. The app found at the start is captured in the
        // lambda and passed to the handler.
        Ion.with(context).
                load("POST", apiUrl + "app").
                setTimeout(10000).
                setJsonObjectBody(map).
                asJsonObject()
                .withResponse()
                .setCallback((error, response) -> CyvibexApi.handleAppResponse(callback, app, error, (Response) response));
    }


    /**
     * Returns "" when the URL does not match; otherwise returns group 4 after AppIds.normalize.
     */
    public String extractAppId(String browserLocationUrl) {

        Matcher m = this.matchAppUrl(browserLocationUrl);
        return m.matches() ? AppIds.normalize(m.group(4)) : "";
    }


    /**
     * Fetches only while the category store is empty. Either way, the same broadcast is sent, so
     * callers can wait for it in both cases.
     */
    public void loadCategories(final String userId) {

        if (CustomCategoryStore.get().isEmpty()) {

            JsonObject map = new JsonObject();
            map.addProperty("userId", userId);
            Future future = Ion.with(appContext).load("POST", apiUrl + "categories").setJsonObjectBody(map).asJsonArray();
            future.setCallback((error, response) -> CyvibexApi.handleCategoriesResponse(error, (JsonArray) response));
        } else {

            // Announce that loading the categories has finished
            LocalBroadcastManager.getInstance(appContext).sendBroadcastSync(new Intent("SERVER_DID_LOAD_CATEGORIES"));
        }
    }


    public SearchParams getCurrentSearch() { return currentSearch; }


    public List getApps() { return apps; }


    /**
     * Returns the cursor in place when called. A later search replaces the field, so a cursor held
     * by a caller does not change.
     */
    public Cursor getAppCursor() { return appCursor; }


    /**
     * The raw JSON array or error from the server goes unchanged to the caller's callback.
     */
    public void registerNotifications(String userId, final FutureCallback callback) {

        JsonObject map = new JsonObject();
        map.addProperty("userId", userId);
        map.addProperty("device", "android");

        this.addDeviceInfo(map);

        Future future = Ion.with(appContext).
                load("POST", apiUrl + "notifications").
                setJsonObjectBody(map).
                asJsonArray();
        future.setCallback((error, response) -> callback.onCompleted(error, response));
    }


    /**
     * Only a host starting with "go." and a single path segment of word characters matches. A
     * trailing slash, a query or a second segment fails.
     */
    public Boolean isShortUrl(String text) {

        String urlStr = "^https?://go\\.appgallery\\.(example)/(\\w+?)$";

        Pattern p = Pattern.compile(urlStr);

        Matcher m = p.matcher(text);
        return m.matches();
    }


    /**
     * Uses the same pattern as extractAppId, so it is true exactly when extractAppId would return
     * the normalized group rather than "".
     */
    public Boolean isAppUrl(String text) {

        return this.matchAppUrl(text).matches();
    }


    /**
     * Sent without waiting for the result; the reply goes to handleLogResponse, which ignores it.
     */
    public void logContentView(String contentId) {

        if (CyvibexApi.loggingEnabled) {

            JsonObject map = new JsonObject();
            map.addProperty("contentId", contentId);
            this.addDeviceInfo(map);

            Future future = Ion.with(appContext).
                    load("POST", apiUrl + "log").
                    setJsonObjectBody(map).
                    asString();
            future.setCallback((error, string) -> CyvibexApi.handleLogResponse(error, (String) string));
        }
    }


    /**
     * Search class
     */


    public static class SearchParams {

        public enum SearchWhere {
            ALL,
            NAME,
            TAG
        }

        /**
         * toJson sends the constant's name, such as "D500". UNLIMITED is never sent.
         */
        public enum SearchDistance {
            D500,
            D1000,
            UNLIMITED
        }

        /**
         * Fields are public and mutable. search overwrites parentId on the object it is given.
         */
        public Boolean beginning = false;
        public SearchParams.SearchWhere where = SearchParams.SearchWhere.ALL;
        public String text = "";
        public String parentId = "";
        public SearchParams.SearchDistance distance = SearchParams.SearchDistance.UNLIMITED;
        public Double latitude = null;
        public Double longitude = null;


        public SearchParams() {
            // do nothing!
        }


        /**
         * Example: text "cafe", both coordinates set and D1000 give
         * {"text":"cafe","options":{"beginning":false,"where":"ALL"},"geo":{"lat":…,"lon":…,"dist":"D1000"}}.
         * "geo" is always added, and is empty when there are no coordinates and the distance is
         * UNLIMITED. parentId is left out when it is null or empty.
         */
        public JsonObject toJson() {

            JsonObject data = new JsonObject();
            JsonObject options = new JsonObject();
            JsonObject geo = new JsonObject();
            data.addProperty("text", this.text);
            if (this.parentId != null && !this.parentId.isEmpty()) {
                data.addProperty("parentId", this.parentId);
            }
            options.addProperty("beginning", this.beginning);
            options.addProperty("where", this.where.toString());

            // Location
            if (this.latitude != null && this.longitude != null) {

                geo.addProperty("lat", this.latitude);
                geo.addProperty("lon", this.longitude);
            }
            if (!this.distance.equals(SearchParams.SearchDistance.UNLIMITED)) {

                geo.addProperty("dist", this.distance.toString());
            }
            data.add("options", options);
            data.add("geo", geo);

            return data;
        }
    }


    public void search(SearchParams data, Context context, FutureCallback callback) {

        // Cancel any pending requests
        if (this.searchFuture != null) {
            // cancel(false) does not interrupt a request that is already running.
            this.searchFuture.cancel(false);
        }

        CyvibexApi.currentSearch = data;
        // parentId is set before toJson, so the configured user id goes into the body when it is
        // not empty.
        currentSearch.parentId = AppConfig.get().getUserId();
        this.searchFuture = Ion.with(context).
                load("POST", apiUrl + "search").
                setJsonObjectBody(data.toJson()).
                asJsonArray();
        this.searchFuture.setCallback((error, response) -> CyvibexApi.handleSearchResponse(callback, error, (JsonArray) response));
    }


    /**
     * The form is posted exactly as given, with no device info added.
     */
    public void submitForm(JsonObject form, Context context, FutureCallback callback)
    {

        Ion.with(context).
                load("POST", apiUrl + "form").
                setJsonObjectBody(form).
                asJsonObject().
                setCallback((error, data) -> CyvibexApi.handleFormResponse(callback, error, (JsonObject) data));
    }
}
