/*
 * Shows configured HTML in a WebView. onCreateView replaces the two offline placeholders with the
 * bundled CSS and script, loads the result, and routes link taps first to UrlHandler and then to
 * any app that can view the URL. onDestroyView records the scroll offset, and onViewCreated
 * restores it when the view is rebuilt for the same instance.
 */
package app.contact;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

import com.cyvibex.adhoc.enfermeriablog.R;

import util.UrlHandler;

public class HtmlFragment extends BaseFragment implements ItemFactory.Openable {
    private String html;
    private WebView webView;
    private Bundle scrollState = null;

    public static HtmlFragment newInstance(JSONObject cfg, ContentFragment host) {
        HtmlFragment frg = new HtmlFragment();
        frg.setData(cfg, host);
        // optString yields an empty string for a missing key, so html is not null here.
        frg.html = frg.getData().optString("html");
        return frg;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // scrollState is saved in onDestroyView and survives only while this instance lives. It is not
        // written to savedInstanceState.
        if (scrollState != null) {
            webView.scrollTo(scrollState.getInt("x"), scrollState.getInt("y"));
        }
    }

    @Override
    public void open(Activity activity) { }

    @Override
    public Boolean shouldShow() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.html_fragment, container, false);
        webView = (WebView) view;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the URL itself. A URL that neither
                // UrlHandler nor any started activity accepts returns false and loads in place.
                boolean handled = UrlHandler.handleUrl(url, getSession());
                if (!handled) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        getSession().startActivity(intent);
                        return true;
                    } catch (Exception ignored) { }
                }

                return handled;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // The raw resource is read whole, because the \A delimiter matches only at the start of
        // input, so next() returns the full stream. If the resource is empty, the placeholder
        // stays in the page.
        if (html.contains("[[OFFLINE_BULMA_CSS]]")) {
            InputStream fis = getResources().openRawResource(R.raw.bulma_css);
            Scanner s = new java.util.Scanner(fis, "utf-8").useDelimiter("\\A");
            if (s.hasNext()) {
                String replacement = "<style>" + s.next() + "</style>";
                // replace swaps every occurrence, so each repeated marker gets a full copy of the
                // stylesheet.
                html = html.replace("[[OFFLINE_BULMA_CSS]]", replacement);
            }
            s.close();
        }

        if (html.contains("[[OFFLINE_VUE_JS]]")) {
            InputStream fis = getResources().openRawResource(R.raw.vue_js);
            Scanner s = new java.util.Scanner(fis, "utf-8").useDelimiter("\\A");
            if (s.hasNext()) {
                String replacement = "<script>" + s.next() + "</script>";
                html = html.replace("[[OFFLINE_VUE_JS]]", replacement);
            }
            s.close();
        }

        webView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
        return view;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // The Bundle is made once and reused, so each view teardown overwrites the same x and y
        // keys.
        if (scrollState == null) {
            scrollState = new Bundle();
        }

        scrollState.putInt("x", webView.getScrollX());
        scrollState.putInt("y", webView.getScrollY());
    }
}
