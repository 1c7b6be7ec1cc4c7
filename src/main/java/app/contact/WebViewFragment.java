/*
 * Renders one entry from the fragment's JSON data as HTML in a WebView with JavaScript on.
 * onCreateView reads a raw HTML template and lets the theme fill in the app-wide parts. It then
 * replaces the %@(title), %@(text), %@(link), %@(image) and %@(date) placeholders with values from
 * the data and loads the result.
 */
package app.contact;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

import util.DateFormatter;

import com.cyvibex.adhoc.enfermeriablog.R;

public class WebViewFragment extends BaseFragment implements ItemFactory.Openable  {

    public static WebViewFragment newInstance(JSONObject data, ContentFragment host) {
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setData(data,host);
        return webViewFragment;
    }

    @Override
    public void open(Activity activity) {}

    @Override
    public Boolean shouldShow() {
        return true;
    }

    // ----------------------------------------------------------------------
    // Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        // The layout's root view must itself be a WebView for this cast.
        WebView webView = (WebView)view;
        webView.getSettings().setJavaScriptEnabled(true);

        InputStream is = this.getResources().openRawResource(R.raw.webview_template);
        // The "\A" delimiter matches only at the start of input, so next() returns the whole
        // resource as one string; an empty resource leaves the view blank.
        Scanner s = new Scanner(is, "utf-8").useDelimiter("\\A");

        if (s.hasNext()) {

            String template = s.next();
            template = getSession().getApp().getTheme().applyFeedTemplate(template, getSession().getApp());

            String imageUrl = "";
            if (!getData().optString("image").isEmpty()) imageUrl = getData().optString("image");
            else imageUrl = String.format(getSession().getApp().getImageUrl(),960,300);

            String htmlText = template.replace("%@(title)", getData().optString("title")).replace("%@(text)", getData().optString("description")).replace("%@(link)", getData().optString("link")).replace("%@(image)", imageUrl);

            String pubDate = "";
            if (getData().optBoolean("displayPubDate"))	{
                String pubDateDisplay = getData().optString("pubDateDisplay");
                // "d" shows the date only, "t" the time only, and any other value both. When
                // displayPubDate is false, the date placeholder becomes empty.
                pubDate = (pubDateDisplay.equals("d") ? DateFormatter.formatDate(getData().optLong("pubDate")) : (pubDateDisplay.equals("t") ? DateFormatter.formatTime(getData().optLong("pubDate")) : DateFormatter.formatDateTime(getData().optLong("pubDate"))));
            }

            htmlText = htmlText.replace("%@(date)", pubDate);
            webView.loadDataWithBaseURL("", htmlText, "text/html", "utf-8", null);

        }
        // Closing the scanner also closes the raw resource stream.
        s.close();

        return view;
    }



}
