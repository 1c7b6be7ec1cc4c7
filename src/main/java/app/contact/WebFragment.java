/*
 * Renders a content item's text inside a raw HTML template in a WebView with JavaScript enabled,
 * and sends every navigated URL to UrlHandler with the session.
 */
package app.contact;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

import com.cyvibex.adhoc.enfermeriablog.R;
import util.UrlHandler;

public class WebFragment extends BaseFragment implements ItemFactory.Openable {
	private String html;
	
	public static WebFragment create(JSONObject data, ContentFragment host) {
		WebFragment fragment = new WebFragment();
		fragment.setData(data, host);

		// The item text is kept raw and placed into the template when the view is created.
		fragment.html = fragment.getData().optString("text");
		
		return fragment;
	}

	@Override
	public Boolean shouldShow () {
		return true;
	}

	@Override
	public void open(Activity activity) {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.web, container, false);
		WebView webView = (WebView) v;
		webView.setWebViewClient(new WebViewClient() {   
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Returning the handler's result means the WebView loads the URL itself only when
            	// UrlHandler returns false.
            	return UrlHandler.handleUrl(url, WebFragment.this.getSession());
            }
        });
		webView.getSettings().setJavaScriptEnabled(true);
		
        InputStream stream = getResources().openRawResource(R.raw.html_template);
		
		// The \A delimiter makes next() return the whole stream as one token; an empty resource
		// skips loading.
		Scanner scanner = new Scanner(stream, "utf-8").useDelimiter("\\A");
	    if (scanner.hasNext()) {
	    	String html = scanner.next();
	    	
	    	// The template's "%@" marker is replaced with the item text after theme styling, so
	    	// applyFontColor never sees the inserted content.
	    	webView.loadDataWithBaseURL("", getSession().getApp().getTheme().applyFontColor(html).replace("%@", this.html), "text/html", "utf-8", null);
	    }
	    scanner.close();
		
		return v;
	}
}
