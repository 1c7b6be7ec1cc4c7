package app.client;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.provider.BaseColumns;

import c4.q_2;

import com.cyvibex.core.model.App;
import com.cyvibex.core.model.AppList;

import h3.h_2;
import h3.k_2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import r3.f_2;
import r3.g_2;

import util.AppIds;

public class CyvibexApi {

    public static String baseUrl = "https://www.appgallery.example/";
    public static String apiUrl = CyvibexApi.baseUrl + "api/v1/";
    public static Boolean loggingEnabled = true;

    private static Context appContext = null;
    private static CyvibexApi instance = null;
    private static SearchParams currentSearch = null;
    private f_2 searchFuture;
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
    private static java.util.HashMap lastLoadTimes = new HashMap();


    /**
     * Stores the context in a static field, so every later request and broadcast uses the context
     * from the first getOrCreate call.
     */
    private CyvibexApi(Context context)
    {
        appContext = context;
    }


    private k_2 addDeviceInfo(k_2 data) {

        data.p("sdk", Build.VERSION.RELEASE);
        data.p("platform", "android");
        data.p("version", appContext.getPackageName() + " - ");
        data.p("device", Build.MANUFACTURER + " " + Build.MODEL);
        return data;
    }


    /**
     * Returns null until getOrCreate has run once.
     */
    public static CyvibexApi getInstance() {

        return instance;
    }


    private Matcher matchAppUrl(String text) {

        String urlStr = "^https?://(www.)?appgallery.(example)/(\\w\\w/)?([@|-].+?)$";

        Pattern p = Pattern.compile(urlStr);
        return p.matcher(text);
    }


    /**
     * Lazy singleton with no locking. Later calls ignore their context argument.
     */
    public static CyvibexApi getOrCreate(Context context) {

        if (instance == null) {

            instance = new CyvibexApi(context);
        }
        return instance;
    }


    /**
     * Maps the network result to the callback. A failure always yields an Exception with a fixed
     * message key and a null app.
     */
    private static void handleAppResponse(g_2 callback, App app, Exception error, q_2 response) {

        if (error != null || response == null) {

            callback.a(new Exception("SERVER_LOAD_APP_ERROR"), null);
            return;
        }

        // 204 carries no body. The stored app is kept as it is, and only its load time and recent
        // position are refreshed. If no app was stored, the callback gets (null, null).
        if (response.b().a() == 204) {

            if (app != null) {

                CyvibexApi.lastLoadTimes.put(app.getPublicId(), new Date());
                app.updateRecentPosition();
                AppList.getInstance().saveAppInfo(app);
            }
            callback.a(null, app);
            return;
        }

        // Any status other than 200 or 204, or a 200 with no body, is reported as a generic load
        // error.
        if (response.b().a() != 200 || response.c() == null) {

            callback.a(new Exception("SERVER_LOAD_APP_ERROR"), null);
            return;
        }

        k_2 data = (k_2) response.c();

        if (data.t("error")) {

            // Only -120 and -140 have their own message keys. Every other server error code
            // becomes SERVER_LOAD_APP_ERROR.
            int errorCode = data.s("error").c();

            // Specific error messages
            if (errorCode == -120) {

                callback.a(new Exception("SERVER_LOAD_CONTENT_NOT_EXISTS"), null);
            } else if (errorCode == -140) {

                callback.a(new Exception("SERVER_LOAD_APP_NOT_PARENT"), null);
            } else {

                callback.a(new Exception("SERVER_LOAD_APP_ERROR"), null);
            }
            return;
        }

        App newApp = new App(data.toString());
        // Records the load time so a repeat loadApp within two seconds skips the request.
        CyvibexApi.lastLoadTimes.put(newApp.getPublicId(), new Date());

        // When an app was already stored, that same instance is updated and returned, so existing
        // references see the new data.
        if (app == null) {

            AppList.getInstance().saveAppInfo(newApp);
            callback.a(null, newApp);
        } else {

            app.setData(data.toString());
            newApp.updateRecentPosition();
            AppList.getInstance().saveAppInfo(app);
            callback.a(null, app);
        }
    }


    /**
     * Builds the categories only on success. The finished broadcast is sent in every case, so
     * listeners never wait on a failed load.
     */
    private static void handleCategoriesResponse(Exception error, h3.g_2 answerList) {

        if (error == null && answerList != null) {

            Iterator answers = answerList.iterator();
            ArrayList categories = new ArrayList();

            while (answers.hasNext()) {

                k_2 category = ((h_2) answers.next()).e();
                LocalizedTitle localizedTitle = new LocalizedTitle(category.s("name").e());
                categories.add(new CustomCategory(category.s("id").h(), localizedTitle.toString(), category.s("color").h()));
            }
            CustomCategoryStore.get().setItems(categories);
        }

        // Announce that loading the categories has finished
        c0.a_2.b(appContext).e(new Intent("SERVER_DID_LOAD_CATEGORIES"));
    }


    private static void handleLogResponse(Exception error, String jsonContents) {

        // Do nothing
    }


    /**
     * Builds the new list and cursor in locals and publishes them only after every row is added. A
     * failed search leaves the previous results in place.
     */
    private static void handleSearchResponse(g_2 callback, Exception error, h3.g_2 answerList) {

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

            // The cursor _ID is the zero-based position of the row within this result.
            int i = 0;
            while (answers.hasNext()) {

                App app = new App(((h_2) answers.next()).toString());
                // With custom categories the "image" column holds the category id. Otherwise it
                // holds the icon name.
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

            apps = foundApps;
            appCursor = newCursor;
            error = null;
        }

        // The second argument is a Boolean success flag, not the result list. Callers read results
        // through getApps or getAppCursor.
        callback.a(error, isSearchOk);
    }


    private static void handleFormResponse(g_2 callback, Exception error, k_2 data) {

        if (error != null) {

            callback.a(error, false);
            return;
        }

        // A response whose error flag is set but has no message reaches the callback as (null,
        // false).
        if (data.s("error").a()) {

            if (data.t("message")) {

                error = new Exception(data.s("message").h());
            }
            callback.a(error, false);
        } else {

            callback.a(null, true);
        }
    }


    /**
     * Sends lastModificationDate when a stored copy exists. This lets the server answer 204 when
     * nothing changed.
     */
    public void loadApp(final String publicId, Context context, g_2 callback) {

        App app = AppList.getInstance().getApp(publicId);

        // Reuse the stored app if it was loaded less than two seconds ago
        Date lastLoadTime = (Date)CyvibexApi.lastLoadTimes.get(publicId.replace("@", ""));
        // The window is inclusive: a load exactly 2000 ms old is still reused.
        if (app != null && lastLoadTime != null && (new Date().getTime() - lastLoadTime.getTime()) <= 2000) {

            app.updateRecentPosition();
            callback.a(null, app);
            return;
        }

        String lastModificationDate = null;

        if (app != null && app.getData() != null) {

            lastModificationDate = app.getLastModificationDate();
        }

        k_2 map = new k_2();
        map.p("id", publicId);

        if (lastModificationDate != null) {

            map.p("lastModificationDate", lastModificationDate);
        }

        // parentId is sent only for a non-empty user id.
        if (AppConfig.get().getUserId() != null && !AppConfig.get().getUserId().isEmpty()) {

            map.p("parentId", AppConfig.get().getUserId());
        }

        if (AppConfig.get().hasAgent()) {

            map.p("agent", AppConfig.get().getAgent());
        }

        this.addDeviceInfo(map);
        c4.h_2.h(context).d(context);

        c4.h_2.m(context).
                l("POST", apiUrl + "app").
                g(10000).
                e(map).
                b()
                .i()
                .b((error, response) -> CyvibexApi.handleAppResponse(callback, app, error, (q_2) response));
    }


    /**
     * Returns "" when the URL is not an app URL, never null.
     */
    public String extractAppId(String browserLocationUrl) {

        Matcher m = this.matchAppUrl(browserLocationUrl);
        return m.matches() ? AppIds.normalize(m.group(4)) : "";
    }


    public void loadCategories(final String userId) {

        // Requests categories only while the store is empty. Once it has been filled, later calls
        // just repeat the finished broadcast.
        if (CustomCategoryStore.get().isEmpty()) {

            k_2 map = new k_2();
            map.p("userId", userId);
            f_2 future = c4.h_2.m(appContext).l("POST", apiUrl + "categories").e(map).c();
            future.b((error, response) -> CyvibexApi.handleCategoriesResponse(error, (h3.g_2) response));
        } else {

            // Announce that loading the categories has finished
            c0.a_2.b(appContext).e(new Intent("SERVER_DID_LOAD_CATEGORIES"));
        }
    }


    public SearchParams getCurrentSearch() { return currentSearch; }


    public List getApps() { return apps; }


    public Cursor getAppCursor() { return appCursor; }


    public void registerNotifications(String data, final g_2 callback) {

        k_2 map = new k_2();
        map.p("userId", data);
        map.p("device", "android");

        this.addDeviceInfo(map);

        f_2 future = c4.h_2.m(appContext).
                l("POST", apiUrl + "notifications").
                e(map).
                c();
        future.b((error, response) -> callback.a(error, response));
    }


    public Boolean isShortUrl(String text) {

        // Accepts only a single path segment of word characters, with no trailing slash or query.
        String urlStr = "^https?://go.appgallery.(example)/(\\w+?)$";

        Pattern p = Pattern.compile(urlStr);

        Matcher m = p.matcher(text);
        return m.matches();
    }


    public Boolean isAppUrl(String text) {

        return this.matchAppUrl(text).matches();
    }


    public void logContentView(String text) {

        if (CyvibexApi.loggingEnabled) {

            k_2 map = new k_2();
            map.p("contentId", text);
            this.addDeviceInfo(map);

            f_2 future = c4.h_2.m(appContext).
                    l("POST", apiUrl + "log").
                    e(map).
                    f();
            future.b((error, string) -> CyvibexApi.handleLogResponse(error, (String) string));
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

        public enum SearchDistance {
            D500,
            D1000,
            UNLIMITED
        }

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
         * "geo" is always present, even when empty. Coordinates are sent only when both are set,
         * and "dist" uses the enum name, for example "D500".
         */
        public k_2 toJson() {

            k_2 data = new k_2();
            k_2 options = new k_2();
            k_2 geo = new k_2();
            data.p("text", this.text);
            if (this.parentId != null && !this.parentId.isEmpty()) {
                data.p("parentId", this.parentId);
            }
            options.n("beginning", this.beginning);
            options.p("where", this.where.toString());

            // Location
            if (this.latitude != null && this.longitude != null) {

                geo.o("lat", this.latitude);
                geo.o("lon", this.longitude);
            }
            if (!this.distance.equals(SearchParams.SearchDistance.UNLIMITED)) {

                geo.p("dist", this.distance.toString());
            }
            data.m("options", options);
            data.m("geo", geo);

            return data;
        }
    }


    public void search(SearchParams data, Context context, g_2 callback) {

        // Cancel any pending requests
        if (this.searchFuture != null) {
            this.searchFuture.cancel(false);
        }

        // Keeps the caller's object itself, not a copy. The next line overwrites its parentId with
        // the current user id.
        CyvibexApi.currentSearch = data;
        currentSearch.parentId = AppConfig.get().getUserId();
        this.searchFuture = c4.h_2.m(context).
                l("POST", apiUrl + "search").
                e(data.toJson()).
                c();
        this.searchFuture.b((error, response) -> CyvibexApi.handleSearchResponse(callback, error, (h3.g_2) response));
    }


    public void submitForm(k_2 form, Context context, g_2 callback)
    {

        c4.h_2.m(context).
                l("POST", apiUrl + "form").
                e(form).
                b().
                b((error, data) -> CyvibexApi.handleFormResponse(callback, error, (k_2) data));
    }
}
