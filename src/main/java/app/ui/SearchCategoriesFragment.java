/*
 * Runs a tabbed search screen: a toolbar SearchView sends searches through the CyvibexApi
 * singleton, and the results appear in a list fragment on the first tab and, unless AppConfig
 * hides the map, in a SearchMapFragment on the second. searchWithLocation adds the last known
 * position when location permission is granted. onLoadComplete then restores the progress bar and
 * the content, reloads the suggestion cursor, and notifies the map and the list through
 * ResultsView. loadCategory puts an ItemDetailFragment over the search layout on the back stack,
 * and the back-stack listener drops that reference once the stack is empty. tabHost and
 * progressBar come from onCreateView, and every later step uses them.
 */
package app.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.app.MainActivity;
import app.client.AppConfig;
import app.client.Category;
import app.client.CyvibexApi;
import com.nostra13.universalimageloader.core.ImageLoader;
import util.ColorUtils;

public class SearchCategoriesFragment extends Fragment implements TabHost.OnTabChangeListener
{
    /**
     * Index of the selected tab, 0 for activities and 1 for map; selectActivitiesTab and
     * selectMapTab set it, and onActivityCreated applies it through setCurrentTab.
     */
    private int currentTab = 0;
    private TabHost tabHost;
    /**
     * These tags name both the TabHost tabs and the fragments placed in them; onTabChanged and
     * showTab compare against these exact strings.
     */
    private String activitiesTag = "ACTIVITIES";
    private String mapTag = "MAP";
    private SearchView searchView;
    private ProgressBar progressBar;
    /**
     * Holds the last query sent; searchWithLocation sends nothing when new text equals it. It
     * starts null, so the first query is always sent.
     */
    private String query = null;
    private SimpleCursorAdapter suggestionAdapter;
    private SearchMapFragment mapFragment;
    /**
     * Holds the activities-tab fragment as a ResultsView so onLoadComplete can notify it; showTab
     * creates it lazily and onDestroyView clears it.
     */
    private ResultsView resultsView;
    /**
     * loadCategory reuses this detail fragment; it is cleared when a tab is selected or the back
     * stack count reaches zero, so the next category gets a new instance.
     */
    private ItemDetailFragment categoryFragment = null;

    /**
     * The activities-tab fragment implements this so it can update itself after each finished
     * search.
     */
    public interface ResultsView
    {
        void onComplete();
    }

    // Hides the progress bar once the server has loaded the categories
    private BroadcastReceiver loadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive while progressBar is still null, so the null check is needed.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    //region Permissions
    private boolean hasLocationPermission()
    {
        // Before API 23 (M), permissions are granted at install time, so only newer versions need
        // the runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    //endregion

    //region Location provider
    private String getLocationProvider()
    {
        LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Asks for a low-power, medium-accuracy provider that reports speed and costs nothing;
        // with true, getBestProvider considers only enabled providers and may return null, and
        // searchWithLocation then searches without coordinates.
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        criteria.setSpeedRequired(true);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        return  locationManager.getBestProvider(criteria, true);
    }
    //endregion

    //region Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        tabHost = view.findViewById(R.id.tabHost);
        progressBar = view.findViewById(R.id.progressBar);

        // setup must run before addTab because the TabHost is found by id in the inflated layout.
        tabHost.setup();
        tabHost.addTab(createTab(activitiesTag, R.string.search_tab_activities, R.id.tab1));
        // With the map hidden only the activities tab exists, so the tab strip is hidden as well.
        if (AppConfig.get().isSearchMapHidden()) {
            tabHost.getTabWidget().setVisibility(View.GONE);
        } else {
            tabHost.addTab(createTab(mapTag, R.string.search_tab_map, R.id.tab2));
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().setTitle(R.string.search_title);
        // Removes items already in the menu so that only the search menu's items remain.
        menu.clear();
        inflater.inflate(R.menu.search, menu);

        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        searchView.setSuggestionsAdapter(suggestionAdapter);
        searchView.setOnSuggestionListener(suggestionListener);
        searchView.setOnQueryTextListener(queryListener);
        searchView.setOnCloseListener(closeListener);
        searchView.setIconifiedByDefault(false);
        // The stored query is set first, then restoreQuery overwrites it with the API's last
        // search text if there is one; false means neither call submits a search.
        searchView.setQuery(query, false);
        restoreQuery();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needs tabHost from onCreateView; the activities fragment is always installed here, even
        // when currentTab is 1.
        tabHost.setOnTabChangedListener(this);
        tabHost.setCurrentTab(currentTab);
        showTab(activitiesTag, R.id.tab1);

        //region Suggestion adapter
        suggestionAdapter = new SimpleCursorAdapter(getActivity(), R.layout.row_suggestion_search, CyvibexApi.getInstance().getAppCursor(), new String[]{"title", "image"}, new int[]{R.id.textView, R.id.imageView}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        suggestionAdapter.setViewBinder((view, cursor, column) -> bindSuggestionView(view, cursor, column));
        //endregion

        if (!hasLocationPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Sends the stored query again whatever the request code or grant result; this.query is
        // cleared first, as searchWithLocation sends nothing when the text matches it.
        String text = query;
        query = null;
        searchWithLocation(text);
    }

    public void loadCategory(Category category)
    {
        // An existing categoryFragment is reused even for a different category. The category id
        // string, e.g. "42" for id 42, is passed to both replace and addToBackStack.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        categoryFragment = categoryFragment != null ? categoryFragment : ItemDetailFragment.newInstance(category);
        fragmentTransaction.replace(R.id.searchLayout, categoryFragment, String.valueOf(category.getCategoryId()));
        fragmentTransaction.addToBackStack(String.valueOf(category.getCategoryId()));
        // The listener is removed before it is added, so one copy is held until onPause removes it.
        getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
        getChildFragmentManager().addOnBackStackChangedListener(backStackListener);
        fragmentTransaction.commit();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A kept detail fragment is shown again through loadCategory and refreshed when the API
        // holds results. When getBackStackEntryCount() reports one or more entries, the reference is then dropped, so
        // the next loadCategory builds a new one.
        if (categoryFragment != null) {
            loadCategory(categoryFragment.getCategory());
        }
        if (CyvibexApi.getInstance().getApps().size() > 0) {
            if (categoryFragment != null) {
                categoryFragment.refresh();
            }
        }
        if (getChildFragmentManager().getBackStackEntryCount() >= 1) {
            categoryFragment = null;
        }

        // Registered here and unregistered in onPause, so only broadcasts arriving in between hide the
        // progress bar.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loadedReceiver, new IntentFilter("SERVER_DID_LOAD_CATEGORIES"));
        // The tab strip takes the toolbar's colour and the tab host a variant from
        // ColorUtils.adjustColor; the host activity must be a MainActivity or the cast fails.
        int color = ((MainActivity) getActivity()).getToolbar().getDrawingCacheBackgroundColor();
        tabHost.getTabWidget().setBackgroundColor(color);
        tabHost.setBackgroundColor(ColorUtils.adjustColor(color, 1.0f, 0.2f, 4.0f));
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getChildFragmentManager() != null) {
            getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
            getChildFragmentManager().popBackStack();
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loadedReceiver);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // With these dropped, showTab creates new fragments the next time a tab is shown.
        resultsView = null;
        mapFragment = null;
    }

    //endregion

    //region Toolbar search

    private void restoreQuery()
    {
        // getCurrentSearch can be null before any search, and the field then keeps its current text.
        CyvibexApi.SearchParams searchParams = CyvibexApi.getInstance().getCurrentSearch();
        if (searchParams != null)
            searchView.setQuery(searchParams.text, false);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener()
    {
        @Override
        public boolean onQueryTextChange(String query)
        {
            searchWithLocation(query);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query)
        {
            searchWithLocation(query);
            hideKeyboard();
            return true;
        }
    };

    private void searchWithLocation(String query)
    {
        // Both query listener methods call this, so the same text often arrives twice, e.g. "flu"
        // then "flu" again; the repeat sends nothing and only hides the progress bar.
        if (this.query != null && this.query.equals(query)) {
            progressBar.setVisibility(View.GONE);
            return;
        }

        this.query = query;

        CyvibexApi.SearchParams searchParams = new CyvibexApi.SearchParams();

        if (hasLocationPermission()) {
            LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
            String provider = getLocationProvider();
            if (provider != null) {
                Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                // A fix is used only if it reports an accuracy and neither coordinate is exactly
                // 0; otherwise latitude and longitude stay unset and the search uses text only.
                if (lastKnownLocation != null && lastKnownLocation.hasAccuracy() && lastKnownLocation.getLatitude() != 0 && lastKnownLocation.getLongitude() != 0) {
                    searchParams.latitude = lastKnownLocation.getLatitude();
                    searchParams.longitude = lastKnownLocation.getLongitude();
                }
            }
        }

        searchParams.text = query;

        // The content stays at half opacity until onLoadComplete restores it to full.
        progressBar.setVisibility(View.VISIBLE);
        tabHost.getTabContentView().setAlpha(0.5f);

        // onLoadComplete ignores both the exception and the Boolean result and always resets the
        // UI.
        CyvibexApi.getInstance().search(searchParams, getActivity(), (exception, result) -> onLoadComplete(exception, (Boolean) result));
    }

    private void onLoadComplete(Exception exception, Boolean success)
    {
        progressBar.setVisibility(View.GONE);
        tabHost.getTabContentView().setAlpha(1.0f);
        suggestionAdapter.changeCursor(CyvibexApi.getInstance().getAppCursor());

        // The map and the list are notified only if they have been created and not yet cleared by
        // onDestroyView.
        if (mapFragment != null) {
            mapFragment.refreshMarkers();
        }
        if (resultsView != null) {
            resultsView.onComplete();
        }
    }

    private void hideKeyboard()
    {
        searchView.clearFocus();
        // Needs an attached activity with a focused view; otherwise only the SearchView's focus is
        // cleared.
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private SearchView.OnSuggestionListener suggestionListener = new SearchView.OnSuggestionListener()
    {
        @Override
        public boolean onSuggestionClick(int position)
        {
            // Both suggestion methods copy column 2, the title, of the chosen row into the search
            // field without submitting it.
            MatrixCursor cursor = (MatrixCursor) suggestionAdapter.getItem(position);
            showQuery(cursor.getString(2));
            hideKeyboard();
            return true;
        }

        @Override
        public boolean onSuggestionSelect(int position)
        {
            MatrixCursor cursor = (MatrixCursor) suggestionAdapter.getItem(position);
            showQuery(cursor.getString(2));
            hideKeyboard();
            return true;
        }

        public void showQuery(String text)
        {
            searchView.setQuery(text, false);
        }
    };

    /**
     * Returning false keeps the SearchView's default close behaviour.
     */
    private SearchView.OnCloseListener closeListener = () -> onSearchClose();

    private static boolean onSearchClose() {
        return false;
    }

    private boolean bindSuggestionView(View view, Cursor cursor, int column)
    {
        // Cursor columns in use: 2 is the title, 3 the image name and 4 the colour as an int; the
        // text colour and the icon tint come from ColorUtils.contrastColor of that colour.
        if (view.getId() == R.id.textView) {
            TextView textView = (TextView) view;
            textView.setText(cursor.getString(2));
            textView.setBackgroundColor(cursor.getInt(4));
            textView.setTextColor(ColorUtils.contrastColor(cursor.getInt(4)));
        } else if (view.getId() == R.id.imageView) {
            ImageView imageView = (ImageView) view;
            imageView.setColorFilter(ColorUtils.contrastColor(cursor.getInt(4)));

            if (AppConfig.get().hasCustomCategories()) {
                // For image name "x.png" the URL is baseUrl followed by
                // "resources/category/x.png".
                String imageUrl = CyvibexApi.baseUrl + "resources/category/" + cursor.getString(3);
                ImageLoader.getInstance().displayImage(imageUrl, imageView);
            } else {
                // Locally the name is looked up as a drawable in the app's own package;
                // getIdentifier returns 0 for an unknown name.
                int imageId = getResources().getIdentifier(cursor.getString(3), "drawable", getActivity().getPackageName());
                imageView.setImageResource(imageId);
            }

            return true;
        } else {
            return false;
        }
        // The text branch ends here and returns false after setting its views.
        return false;
    }

    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            resetIfBackStackEmpty();
        }
    };

    private void resetIfBackStackEmpty()
    {
        // Clears the detail-fragment reference once getBackStackEntryCount() reports zero entries, so the next
        // loadCategory starts with a new ItemDetailFragment.
        if (getChildFragmentManager() != null) {
            if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                categoryFragment = null;
            }
        }
    }
    //endregion

    //region Tabs
    private TabHost.TabSpec createTab(String tabTag, int title, int contentId)
    {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTag);
        tabSpec.setIndicator(getString(title));
        tabSpec.setContent(contentId);

        return tabSpec;
    }

    @Override
    public void onTabChanged(String tabId)
    {
        // Tags that match neither constant are ignored.
        if (activitiesTag.equals(tabId)) {
            showTab(tabId, R.id.tab1);
            selectActivitiesTab();
        } else if (mapTag.equals(tabId)) {
            showTab(tabId, R.id.tab2);
            selectMapTab();
        }
    }

    private void showTab(String tabTag, int tabId)
    {
        Fragment fragment = null;
        FragmentManager fragmentManager = getChildFragmentManager();

        if (tabTag.equals(activitiesTag)) {
            if (resultsView == null) {
                // A remote config uses SearchFragment and shows the progress bar until
                // loadedReceiver hides it; otherwise CategoryResultsFragment is used. Both are cast to
                // Fragment below.
                resultsView = AppConfig.get().hasCustomCategories() ? SearchFragment.newInstance(this) : CategoryResultsFragment.newInstance(this);
                if (AppConfig.get().hasCustomCategories()) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            fragment = (Fragment) resultsView;
        } else if (tabTag.equals(mapTag)) {
            if (mapFragment == null) {
                mapFragment = new SearchMapFragment();
            }
            fragment = mapFragment;
        }

        if (fragment != null) {
            // Each switch puts the cached fragment into that tab's container under the tab's tag.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(tabId, fragment, tabTag);
            fragmentTransaction.commit();
        }
    }

    public void selectActivitiesTab()
    {
        // Switching tabs drops the detail-fragment reference.
        categoryFragment = null;
        currentTab = 0;
    }

    public void selectMapTab()
    {
        categoryFragment = null;
        currentTab = 1;
    }
    //endregion
}
