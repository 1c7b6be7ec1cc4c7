/*
 * Resolves a JSON element carrying a "data" object to an Openable. VisibilityChecker.findClosest
 * picks one of its items and that item's link is looked up, otherwise the "default" link is used.
 * Null comes back when "data" is absent or no content is found.
 */
package app.contact;

import org.json.JSONObject;

import app.client.VisibilityChecker;

public abstract class ClosestLinkResolver {

  public static ItemFactory.Openable resolve(JSONObject json, ContentFragment host) {
    if (json.has("data")) {
      JSONObject data = json.optJSONObject("data");
      JSONObject item = VisibilityChecker
          .getInstance(host.getActivity().getApplicationContext())
          .findClosest(data.optJSONArray("items"));

      JSONObject content;

      if (item == null) {
        content = host.getApp().getContent(data.optString("default"), true);
      } else {
        content = host.getApp().getContent(item.optString("link"), true);
      }

      if (content != null) {
        return ItemFactory.create(content, host);
      }
    }

    return null;
  }
}
