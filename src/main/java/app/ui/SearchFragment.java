package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.client.Category;
import app.client.CustomCategory;
import app.client.CustomCategoryStore;
import app.client.CyvibexApi;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.core.model.App;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class SearchFragment extends Fragment implements SearchCategoriesFragment.ResultsView {

    private TextView noResultsView;
    private WebView webView;
    /**
     * Receives the categories built from page links; it must be set before the page can trigger a
     * js-apps-custom navigation.
     */
    private SearchCategoriesFragment host;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sends the whole custom category list again; nothing in the intent is read.
            sendCategories();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters in onPause, paired with the registration in onResume, so category broadcasts only reach
        // the page while this fragment is in that state.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("SERVER_DID_LOAD_CATEGORIES"));
    }

    /**
     * The host is set through this factory; a fragment the system recreates takes its parent
     * fragment as host in onCreateView.
     */
    public static SearchFragment newInstance(SearchCategoriesFragment host) {
        SearchFragment fragment = new SearchFragment();
        fragment.host = host;
        return fragment;
    }

    public void sendSettings() {
        // Both values are placed inside single-quoted JavaScript literals without escaping, so
        // neither may contain a single quote.
        webView.loadUrl("javascript:setLanguageCode('" + Locale.getDefault().getLanguage() + "')");
        webView.loadUrl("javascript:setCyvibexBaseURL('" + CyvibexApi.baseUrl + "')");
    }

    public void sendCategories() {
        JSONArray categoriesArray = new JSONArray();
        // The store's items are cast to CustomCategory without a check, so every stored item must
        // be one.
        for (CustomCategory category : (List<CustomCategory>) CustomCategoryStore.get().getItems()) {
            categoriesArray.put(category.toJson());
        }
        // Backslashes and single quotes are escaped because the JSON is embedded inside a
        // single-quoted JavaScript string literal; an unescaped quote would end the literal early.
        webView.loadUrl("javascript:setCategories('" + categoriesArray.toString().replace("\\", "\\\\").replace("'", "\\'") + "')");
    }

    @Override
    public void onComplete() {
        // Serves as the ResultsView callback and also runs after each page load; it reads the
        // API's current app list instead of receiving results.
        List<App> appList = CyvibexApi.getInstance().getApps();
        if (appList != null && appList.size() != 0) {
            JSONArray jsonArray = new JSONArray();
            for (App app : appList) {
                jsonArray.put(app.getJson());
            }

            // The list is sent twice: once whole through setDataSource, using the same escaping as
            // sendCategories, and once element by element between the begin and end update calls.
            String appListJson = jsonArray.toString().replace("\\", "\\\\").replace("'", "\\'");
            webView.loadUrl("javascript:setDataSource('" + appListJson + "')");
            webView.loadUrl("javascript:beginUpdatesDataSource()");

            noResultsView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

            for (App app : appList) {
                // Base64 output contains no quotes or backslashes, so each element can be embedded
                // without escaping.
                String json = Base64.encodeToString(app.getJson().toString().getBytes(), Base64.DEFAULT);
                webView.loadUrl("javascript:addDataSourceElement('" + json + "')");
            }
            webView.loadUrl("javascript:endUpdatesDataSource()");
        } else {
            // A null or empty app list hides the page and shows the no-results text instead.
            noResultsView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search_plugin, container, false);
        // A fragment the system recreates loses the field set by newInstance, so the parent
        // fragment stands in as host.
        if (host == null) host = (SearchCategoriesFragment) getParentFragment();

        noResultsView = (TextView) root.findViewById(R.id.textViewNoResults);

        webView = (WebView) root.findViewById(R.id.webView);
        // JavaScript must be enabled both for the page itself and for every javascript: call made
        // from native code.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs only after the page has loaded, because the page functions these calls
                // invoke exist only then; settings go first, then categories, then the app data.
                sendSettings();
                sendCategories();
                onComplete();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("js-apps-custom://?")) {
                    String newUrl = url.replace("#", "");
                    Uri uri = Uri.parse(newUrl);

                    String name = uri.getQueryParameter("name");
                    String color = uri.getQueryParameter("color");
                    String ids = uri.getQueryParameter("publicIds");

                    Category category = new Category(0, name, color);

                    // The publicIds parameter is required, since split runs on it directly.
                    // Matching apps are added in the order of the API's app list, not the order of
                    // the ids.
                    final List<String> idList = Arrays.asList(ids.split(","));
                    List<App> apps = CyvibexApi.getInstance().getApps();
                    for (App app : apps) {
                        if (idList.contains(app.getPublicId())) {
                            category.addApp(app);
                        }
                    }

                    // A category with no matching apps is dropped, but the navigation is still
                    // consumed.
                    if (category.hasApps()) {
                        host.loadCategory(category);
                    }
                    return true;
                } else if (url.startsWith("js-app://?")) {
                    Uri uri = Uri.parse(url);
                    String publicId = uri.getQuery().replace("@", "");
                    Intent intent = new Intent("OPEN_APP");
                    intent.putExtra("OPEN_APP_PUBLIC_ID", publicId);
                    // sendBroadcastSync runs the registered receivers before it returns.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(intent);
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                super.onConsoleMessage(message, lineNumber, sourceID);
            }
        });

        // Loads the page from the APK's assets; onPageFinished then pushes all native state to it.
        webView.loadUrl("file:///android_asset/plugins/search/index.html");
        webView.setBackgroundColor(Color.TRANSPARENT);

        return root;
    }
}
