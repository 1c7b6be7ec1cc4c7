/*
 * Shows a YouTube or Vimeo video from the item's data, either inline in a WebView or by handing it
 * to the external app or the browser. create sets canPlay, which shouldShow reports. The view
 * loads the video page with JavaScript enabled and exposes this fragment to the page as "Android".
 * The open-external button and open both end in service-specific intents.
 */
package app.contact;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import com.cyvibex.adhoc.enfermeriablog.R;

public class VideoFragment extends BaseFragment implements ItemFactory.Openable {
  private String service;
  private String videoId;
  private Boolean canPlay = false;

  /**
   * getLaunchIntentForPackage returns null when the package is absent or has no launchable
   * activity, so both cases count as not installed.
   */
  private boolean isAppInstalled(String packageName) {
    PackageManager pm = getSession().getActivity().getPackageManager();
    Intent intent = pm.getLaunchIntentForPackage(packageName);
    return (intent != null);
  }

  private boolean isVimeoInstalled() {
    return isAppInstalled("com.vimeo.android.videoapp");
  }

  private boolean isYoutubeInstalled() {
    return isAppInstalled("com.google.android.youtube");
  }

  private void openExternal(View view) {
      this.open(getSession().getActivity());
  }

  public static VideoFragment create(JSONObject data, ContentFragment session) {
    VideoFragment fragment = new VideoFragment();
    fragment.setData(data, session);
    fragment.service = fragment.getData().optString("service");
    fragment.videoId = fragment.getData().optString("video");
    // optString gives "" rather than null, so an unknown service skips both cases and canPlay
    // stays false.
    switch (fragment.service) {
      case "vimeo":
        // For the default content, canPlay is true even with the app installed. Otherwise it is
        // true only when the app is missing. The session and its app must be non-null here.
        fragment.canPlay = (fragment.getSession().getApp().getDefaultContentId().equals(fragment.getContentId()) || !fragment.isVimeoInstalled());
        break;
      case "youtube":
        fragment.canPlay = (fragment.getSession().getApp().getDefaultContentId().equals(fragment.getContentId()) || !fragment.isYoutubeInstalled());
        break;
    }
    return fragment;
  }

  private void openVimeo() {
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://player.vimeo.com/video/" + videoId));
    getSession().getActivity().startActivity(i);
  }

  private void openYoutube() {
    // With the YouTube app installed, the vnd.youtube: URI targets the app; otherwise the watch
    // page opens in a browser.
    Intent i = isYoutubeInstalled() ? new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId)) :
            new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
    getSession().getActivity().startActivity(i);
  }

  @Override public void open(Activity a) {
    // An unknown service does nothing.
    switch (service) {
      case "youtube":
        openYoutube();
        break;
      case "vimeo":
        openVimeo();
        break;
      default:
        break;
    }
  }

  @Override public Boolean shouldShow() {
    return canPlay;
  }

  /**
   * Called by page JavaScript through the "Android" name, on a WebView thread rather than the main
   * thread. It uses the videoId argument, not the field. If no activity can open the link, canPlay
   * becomes true, so shouldShow reports true afterwards.
   */
  @JavascriptInterface
  public void playVimeo(String videoId) {
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://player.vimeo.com/video/" + videoId));
      getSession().getActivity().startActivity(i);
    } catch (ActivityNotFoundException e) {
      // no activity can open the link
      canPlay = true;
    }
  }

  @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_video, container, false);

    WebView webView = view.findViewById(R.id.video);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.setWebViewClient(new WebViewClient());
    webView.setWebChromeClient(new WebChromeClient());
    webView.addJavascriptInterface(this, "Android");

    // For any other service nothing is loaded and the WebView stays blank.
    switch (this.service) {
      case "youtube":
        webView.loadUrl("https://www.youtube.com/watch?v=" + videoId);
        break;
      case "vimeo":
        webView.loadUrl("https://vimeo.com/" + videoId);
        break;
    }

    Button openExternalButton = view.findViewById(R.id.openExternal);
    // The click goes through openExternal to open, using the host's activity.
    openExternalButton.setOnClickListener(this::openExternal);
    return view;
  }
}
