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

import res.Layouts;
import res.RawRes;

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
    public View q0(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(Layouts.FRAGMENT_WEBVIEW, container, false);
        WebView webView = (WebView)view;
        webView.getSettings().setJavaScriptEnabled(true);

        InputStream is = this.L().openRawResource(RawRes.WEBVIEW_TEMPLATE);
        Scanner s = new Scanner(is, "utf-8").useDelimiter("\\A");

        if (s.hasNext()) {

            String template = s.next();
            template = getHost().getApp2().getTheme().styleTemplate(template, getHost().getApp2());

            String imageUrl = "";
            if (!getData().optString("image").isEmpty()) imageUrl = getData().optString("image");
            else imageUrl = String.format(getHost().getApp2().getImageUrl(),960,300);

            String htmlText = template.replace("%@(title)", getData().optString("title")).replace("%@(text)", getData().optString("description")).replace("%@(link)", getData().optString("link")).replace("%@(image)", imageUrl);

            String pubDate = "";
            if (getData().optBoolean("displayPubDate"))	{
                String pubDateDisplay = getData().optString("pubDateDisplay");
                pubDate = (pubDateDisplay.equals("d") ? DateFormatter.formatDate(getData().optLong("pubDate")) : (pubDateDisplay.equals("t") ? DateFormatter.formatTime(getData().optLong("pubDate")) : DateFormatter.formatDateTime(getData().optLong("pubDate"))));
            }

            htmlText = htmlText.replace("%@(date)", pubDate);
            webView.loadDataWithBaseURL("", htmlText, "text/html", "utf-8", null);

        }

        return view;
    }



}
