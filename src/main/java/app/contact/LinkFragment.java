package app.contact;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import com.cyvibex.adhoc.enfermeriablog.R;

/**
 * Shows the item's "url" in a WebView with back, forward and reload buttons (hidden by
 * "hideControls"). An "external" link is not shown: it is opened in the browser instead.
 */
public class LinkFragment extends BaseFragment implements ItemFactory.Openable {
	private String url;
	private boolean external;
	private boolean hideControls;

	public static LinkFragment newInstance(JSONObject data, ContentFragment host) {
		LinkFragment fragment = new LinkFragment();
		fragment.setData(data, host);

		fragment.url = fragment.getData().optString("url");
		fragment.external = fragment.getData().optBoolean("external");
		fragment.hideControls = fragment.getData().optBoolean("hideControls");

		return fragment;
	}

	@Override
	public Boolean shouldShow () {
		return !external;
	}

	@Override
	public void open(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.link_fragment, container, false);
		WebView webView = v.findViewById(R.id.webView);
		// Pages followed from the link stay inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		v.findViewById(R.id.linkControls).setVisibility(hideControls ? View.GONE : View.VISIBLE);
		v.findViewById(R.id.linkBack).setOnClickListener(b -> webView.goBack());
		v.findViewById(R.id.linkForward).setOnClickListener(b -> webView.goForward());
		v.findViewById(R.id.linkReload).setOnClickListener(b -> webView.reload());

		webView.loadUrl(url);
		return v;
	}
}
