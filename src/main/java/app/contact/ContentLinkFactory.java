/*
 * Follows a link entry to the content it names and builds that content's element through
 * ItemFactory; without a "data" key it yields null.
 */
package app.contact;

import org.json.JSONObject;

public abstract class ContentLinkFactory {
    public static ItemFactory.Openable resolve(JSONObject cfg, ContentFragment host) {
        if (cfg.has("data")) {
            JSONObject data = cfg.optJSONObject("data");
            JSONObject content = host.getApp().getContent(data.optString("link"), true);
            return ItemFactory.create(content, host);
        }

        return null;
    }
}
