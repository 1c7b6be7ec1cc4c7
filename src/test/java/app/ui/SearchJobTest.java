/*
 * Drives the search screen end to end under Robolectric, starting from the main screen with fine
 * location granted and the search button tapped. Each test works through the toolbar SearchView
 * and the SearchCategoriesFragment that setUp keeps. searchFor submits a query and waits for the
 * tab content to go from half to full opacity, which marks the results as applied. showTab
 * switches tabs and drains the main looper. The tests check the request recorded by
 * StandIns.catalogue, the suggestion rows, the category list and its detail page, the map markers
 * and info panel, the empty-result text, and the web plugin page put in place of the activities
 * tab. openedApp checks that the next started intent targets AppActivity before its extras are
 * read.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.app.MainActivity;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.model.App;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import app.client.CustomCategory;
import app.client.CustomCategoryStore;
import app.client.CyvibexApi;

import support.MainScreen;
import support.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    /**
     * Set again by setUp before every test, so no test sees another test's screen.
     */
    private MainActivity main;
    private SearchCategoriesFragment search;
    private SearchView searchView;

    @Before
    public void openSearchFromDrawer() throws Exception {
        // Granted before the screen opens, so the last known fixes that some tests set can be
        // read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = MainScreen.open();
        MainScreen.click(main, R.id.buttonSearch);
        // The cast fails at once with ClassCastException if the search button shows some other
        // fragment.
        search = (SearchCategoriesFragment) MainScreen.shown(main);
        // The SearchView is the toolbar menu item's action view, not part of the fragment's own
        // layout, so it is looked up through the activity's toolbar.
        searchView = (SearchView) main.getToolbar().getMenu().findItem(R.id.search).getActionView();
    }

    private void searchFor(String text) {
        TabHost tabs = search.getView().findViewById(R.id.tabHost);
        searchView.setQuery(text, true);
        // Right after submit, the tab content must be dimmed to half opacity. This fails if the
        // search never starts or finishes synchronously, before the wait below.
        assertEquals(0.5f, tabs.getTabContentView().getAlpha(), 0);
        StandIns.waitFor(() -> tabs.getTabContentView().getAlpha() == 1f);
    }

    private void showTab(int tab) {
        ((TabHost) search.getView().findViewById(R.id.tabHost)).setCurrentTab(tab);
        // setCurrentTab posts part of its work, so the looper is idled before the tab's views are
        // read.
        ShadowLooper.idleMainLooper();
    }

    private Intent openedApp() {
        Intent next = MainScreen.nextStarted(main);
        // An intent with no component, such as an implicit one, makes this line throw, which fails
        // the test.
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void toolbarQuerySearchesTheServerWithTheLastFixAndFillsTheSuggestions() {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAccuracy(30);
        // The same fix is set for both providers, so whichever one the screen asks gives this
        // position.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, fix);
        }
        searchFor("farmacia");
        List<Object> sent = StandIns.catalogue.received("search");
        // The last recorded request is the one this query sent; earlier entries may come from
        // opening the screen.
        JsonObject request = (JsonObject) sent.get(sent.size() - 1);
        assertEquals("farmacia", request.get("text").getAsString());
        // Longitude is -3.7038, so this check also proves the sign west of Greenwich reaches the
        // request unchanged.
        assertEquals(-3.7038, request.getAsJsonObject("geo").get("lon").getAsDouble(), 0);

        assertEquals(1, searchView.getSuggestionsAdapter().getCount());
        View row = searchView.getSuggestionsAdapter().getView(0, null, new FrameLayout(main));
        assertEquals("Farmacia Centro", ((TextView) row.findViewById(R.id.textView)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.imageView)).getDrawable());
        AutoCompleteTextView field = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        // The listener is called directly with position 0 and a null parent and view, so it must
        // work from the position alone.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Picking a suggestion replaces the query with that row's title.
        assertEquals("Farmacia Centro", searchView.getQuery().toString());
    }

    @Test
    public void activitiesTabListsCategoriesAndACategoryOpensItsApps() {
        searchFor("salud");
        ListView categories = search.getView().findViewById(R.id.tab1).findViewById(R.id.listView);
        // The activities list in tab1 holds two categories for "salud"; the second is clicked.
        assertEquals(2, categories.getAdapter().getCount());
        shadowOf(categories).performItemClick(1);
        ShadowLooper.idleMainLooper();

        // The category page goes into searchLayout through the search fragment's child fragment
        // manager, not the activity's.
        Fragment page = search.getChildFragmentManager().findFragmentById(R.id.searchLayout);
        assertTrue(page instanceof ItemDetailFragment);
        ListView apps = page.getView().findViewById(R.id.listView);
        assertEquals(2, apps.getAdapter().getCount());
        shadowOf(apps).performItemClick(1);
        // The app opened must be the one at the clicked position, matched by its public id in the
        // APP_PUBLIC_ID extra.
        assertEquals(((App) apps.getAdapter().getItem(1)).getPublicId(), openedApp().getStringExtra("APP_PUBLIC_ID"));

        // back from the app: the kept category page shows again with its apps
        MainScreen.coverAndReturn();
        page = search.getChildFragmentManager().findFragmentById(R.id.searchLayout);
        assertEquals(2, ((ListView) page.getView().findViewById(R.id.listView)).getAdapter().getCount());
        // back closes the category page, not the main screen
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        // assertFalse on instanceof also passes when nothing is left in searchLayout.
        assertFalse(search.getChildFragmentManager().findFragmentById(R.id.searchLayout) instanceof ItemDetailFragment);
        assertFalse(main.isFinishing());
    }

    @Test
    public void mapTabShowsMarkersAndTheInfoPanelOpensTheApp() {
        // The map tab is shown before searching, so its map exists when the results arrive.
        showTab(1);
        searchFor("salud");
        View map = search.getView().findViewById(R.id.tab2);
        // A one-slot array holds the map, because the lambda cannot assign a local variable.
        GoogleMap[] googleMap = new GoogleMap[1];
        ((MapView) map.findViewById(R.id.map)).getMapAsync(m -> googleMap[0] = m);
        StandIns.waitFor(() -> googleMap[0] != null);
        assertEquals(2, googleMap[0].getMarkers().size());
        double lat = googleMap[0].getCameraPosition().target.latitude;
        // The camera latitude must lie between 40.41 and 41.4, the span the two results cover.
        assertTrue(lat > 40.41 && lat < 41.4);

        // Only one marker lies north of latitude 41. get() throws if none does, which fails the
        // test.
        googleMap[0].clickMarker(googleMap[0].getMarkers().stream()
                .filter(m -> m.getPosition().latitude > 41).findFirst().get());
        View panel = map.findViewById(R.id.infoWindow);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Centro de Salud Barcelona", ((TextView) panel.findViewById(R.id.textView)).getText().toString());
        // The options button opens a PopupMenu. Its call item is clicked through the listener, and
        // it must start an ACTION_DIAL intent.
        panel.findViewById(R.id.buttonOptions).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_call));
        assertEquals(Intent.ACTION_DIAL, MainScreen.nextStarted(main).getAction());
        // Tapping the panel itself, not its options, opens the marker's app.
        panel.performClick();
        assertEquals("centrosalud", openedApp().getStringExtra("APP_PUBLIC_ID"));
    }

    @Test
    public void noResultsShowTheEmptyTextInBothTabs() {
        // The search runs with the map tab showing; then the activities tab must show its own
        // empty text too.
        showTab(1);
        searchFor("zzzz");
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.tab2).findViewById(R.id.textViewNoResults).getVisibility());
        showTab(0);
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.tab1).findViewById(R.id.textViewNoResults).getVisibility());
    }

    /** The page SearchCategoriesFragment shows when the config has custom categories (not the shipped one). */
    @Test
    public void webPluginPageGetsResultsAndCategoriesAndItsLinksOpenACategoryOrAnApp() {
        searchFor("salud");
        // newInstance hands the search fragment to the page as its host.
        SearchFragment web = SearchFragment.newInstance(search);
        // commitNow makes the page's view exist before the next line reads it.
        search.getChildFragmentManager().beginTransaction().replace(R.id.tab1, web, "ACTIVITIES").commitNow();
        WebView page = web.getView().findViewById(R.id.webView);
        assertEquals("file:///android_asset/plugins/search/index.html", shadowOf(page).getLastLoadedUrl());

        CustomCategoryStore.getOrCreate();
        // Loading the categories makes the page receive them as a javascript:setCategories(...)
        // URL, which the wait below looks for.
        CyvibexApi.getInstance().loadCategories("");
        StandIns.waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:setCategories("));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("\"id\":\"salud\""));
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Finishing the page load makes the fragment call endUpdatesDataSource and show the
        // WebView.
        client.onPageFinished(page, "file:///android_asset/plugins/search/index.html");
        assertEquals("javascript:endUpdatesDataSource()", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());

        // A js-apps-custom URL carries a name, a URL-encoded colour and a comma-separated list of
        // public ids. Returning true means the app handled it, and the category page that opens
        // lists one app.
        assertTrue(client.shouldOverrideUrlLoading(page, "js-apps-custom://?name=Salud&color=%231e88e5&publicIds=centrosalud,farmaciacentro"));
        ShadowLooper.idleMainLooper();
        Fragment category = search.getChildFragmentManager().findFragmentById(R.id.searchLayout);
        assertEquals(1, ((ListView) category.getView().findViewById(R.id.listView)).getAdapter().getCount());
        // A js-app URL opens the app whose public id follows the "@".
        assertTrue(client.shouldOverrideUrlLoading(page, "js-app://?@centrosalud"));
        assertEquals("centrosalud", openedApp().getStringExtra("APP_PUBLIC_ID"));
    }

    /** The plugin page as the system makes it again (no factory, so no host given) still opens a category. */
    @Test
    public void webPluginPageMadeAgainByTheSystemOpensACategory() {
        searchFor("salud");
        // The factory builds the fragment with its no-argument constructor, as the system does on
        // re-creation, so newInstance never runs.
        Fragment web = search.getChildFragmentManager().getFragmentFactory()
                .instantiate(getClass().getClassLoader(), SearchFragment.class.getName());
        search.getChildFragmentManager().beginTransaction().replace(R.id.tab1, web, "ACTIVITIES").commitNow();
        WebView page = web.getView().findViewById(R.id.webView);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "js-apps-custom://?name=Salud&color=%231e88e5&publicIds=centrosalud"));
        ShadowLooper.idleMainLooper();
        assertTrue(search.getChildFragmentManager().findFragmentById(R.id.searchLayout) instanceof ItemDetailFragment);
    }

    /** A double quote in a category name reaches the page's JSON intact. */
    @Test
    public void webPluginPageGetsACategoryNameWithQuotesIntact() throws Exception {
        SearchFragment web = SearchFragment.newInstance(search);
        search.getChildFragmentManager().beginTransaction().replace(R.id.tab1, web, "ACTIVITIES").commitNow();
        // The store's items are saved here and put back after sendCategories, so later tests see
        // the usual categories.
        List<?> kept = CustomCategoryStore.getOrCreate().getItems();
        CustomCategoryStore.get().setItems(new ArrayList<>(Arrays.asList(new CustomCategory("cuidados", "Cuidados \"en casa\"", "#8e24aa"))));
        // The name holds double quotes, which must be escaped inside the single-quoted JSON
        // argument of the javascript: URL.
        web.sendCategories();
        CustomCategoryStore.get().setItems(new ArrayList<>(kept));
        String url = shadowOf((WebView) web.getView().findViewById(R.id.webView)).getLastLoadedUrl();
        // the single-quoted argument as JavaScript reads it
        String json = url.substring(url.indexOf("('") + 2, url.lastIndexOf("')")).replaceAll("\\\\(.)", "$1");
        // Parsing the unescaped argument must give back the name with its quotes.
        assertEquals("Cuidados \"en casa\"", new JSONArray(json).getJSONObject(0).getString("name"));
    }

    /** The map tab opens at the last fix, here west of Greenwich (a negative longitude). */
    @Test
    public void mapTabOpensAtTheLastFixWestOfGreenwich() {
        // Only the GPS provider gets a fix here.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAccuracy(30);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // A query with no results leaves no markers, so the camera position comes only from the
        // fix.
        searchFor("zzzz");
        showTab(1);
        GoogleMap[] googleMap = new GoogleMap[1];
        ((MapView) search.getView().findViewById(R.id.tab2).findViewById(R.id.map)).getMapAsync(m -> googleMap[0] = m);
        StandIns.waitFor(() -> googleMap[0] != null);
        assertEquals(40.4168, googleMap[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(-3.7038, googleMap[0].getCameraPosition().target.longitude, 1e-9);
    }
}
