/*
 * Base for content fragments built from one JSON item. setData stores the raw item and its host,
 * getData lazily takes the nested "data" object, and getTitle uses its "title" field or, failing
 * that, a localized label chosen by the item's "kind". On resume and after view creation the host
 * is asked to show the item's header. On resume the toolbar subtitle is also set, and after view
 * creation the background is styled from the app theme or from a theme built on the configured
 * base color. setData has to run before these callbacks, because they read rawData and host.
 */
package app.contact;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cyvibex.adhoc.enfermeriablog.R;

import org.json.JSONObject;

import screen.ThemedActivity;
import app.client.AppConfig;
import app.client.ThemeColors;

public abstract class BaseFragment extends Fragment {

  private JSONObject rawData;
  private JSONObject data;
  private String title;
  private ContentFragment host;

  /**
   * Reading the title here goes through getData, so rawData must hold a "data" object; otherwise
   * getData returns null and the optString call fails.
   */
  public void setData(JSONObject data, ContentFragment host) {
    this.rawData = data;
    this.host = host;
    this.title = getData().optString("title");
  }

  @Override public void onResume() {
    super.onResume();
    // The subtitle is cleared only when the item's id equals the app's default content id and the
    // app hides that title. A missing session or app also falls to the else branch, because the
    // first checks short-circuit.
    if (getSession() != null && getSession().getApp() != null && !(getSession().getApp().getDefaultContentId().equals(rawData.optString("id")) && getSession().getApp().hiddenTitleMainContent())) {
      ((ThemedActivity)this.getActivity()).getToolbar().setSubtitle(getTitle());
    } else {
      ((ThemedActivity)this.getActivity()).getToolbar().setSubtitle("");
    }

    // Runs on every resume as well as after view creation, so the header is shown again when the
    // fragment comes back.
    if (getSession() != null && rawData != null) {
      this.host.showHeader(this.rawData);
    }
  }

  public ContentFragment getSession() {
    return host;
  }

  public JSONObject getRawData() {
    return rawData;
  }

  public String getContentId() {
    return rawData.optString("id");
  }

  /**
   * The nested object is cached on the first non-null result. While rawData is null this returns
   * null and tries again on the next call.
   */
  public JSONObject getData() {
    if (data == null && rawData != null)
      data = rawData.optJSONObject("data");
    return data;
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (view != null) {
      ThemeColors colors;
      // When the app exists but has no theme, nothing is styled; the base-color fallback is used
      // only when the session or the app is missing.
      if (getSession() != null && getSession().getApp() != null) {
        if (getSession().getApp().getTheme() != null) {
          getSession().getApp().configureTheme((ThemedActivity) this.getActivity());
          colors = getSession().getApp().getTheme();
          colors.styleBackgroundView(view);
        }
      } else {
        colors = new ThemeColors((ThemedActivity) this.getActivity(), AppConfig.get().getBaseColorValue());
        colors.styleBackgroundView(view);
      }
    }

    if (getSession() != null && rawData != null) {
      this.host.showHeader(this.rawData);
    }
  }

  /**
   * A literal "null" string counts as no title. For example, an empty title with kind "vd" gives
   * the video label. An unknown kind returns the stored title, which may be empty or null.
   */
  public String getTitle() {
    if (this.title != null && !this.title.isEmpty() && !this.title.equals("null"))
      return this.title;

    if (rawData == null) return this.title;

    String kind = rawData.optString("kind");
    if (kind.equals("dl")) {
      return getString(R.string.description);
    } else if (kind.equals("im")) {
      return getString(R.string.images);
    } else if (kind.equals("ig")) {
      return getString(R.string.image);
    } else if (kind.equals("lk")) {
      return getString(R.string.links);
    } else if (kind.equals("vd")) {
      return getString(R.string.video);
    } else if (kind.equals("ct")) {
      return getString(R.string.contact_details);
    } else if (kind.equals("tf")) {
      return getString(R.string.text);
    } else if (kind.equals("cf")) {
      return getString(R.string.card);
    } else if (kind.equals("mp")) {
      return getString(R.string.maps);
    }

    return this.title;
  }
}
