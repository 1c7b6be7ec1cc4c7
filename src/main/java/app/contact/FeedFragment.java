/*
 * Shows a feed as a list and acts as its own ListAdapter. newInstance keeps the config's "items"
 * array, onCreateView finds the list and empty views, and onViewCreated attaches this fragment as
 * adapter and click listener. getView fills each row from one item object: it strips HTML from the
 * title and summary, shortens the summary, and shows the date and image according to config flags.
 * Tapping a row that has a "link" builds a content description and hands it to the session, either
 * as a detail view of the item or as a plain link page.
 */
package app.contact;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import adapter.ItemHolder;

import app.client.JsonUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cyvibex.adhoc.enfermeriablog.R;

import util.DateFormatter;

public class FeedFragment extends BaseFragment implements ItemFactory.Openable, ListAdapter, AdapterView.OnItemClickListener {
    private ListView listView;
    private TextView emptyView;
    private JSONArray items;

    /**
     * Cuts the text to "descriptionLength" characters, backs up to the last space so no word is
     * split, and appends " [...]". A limit of 0, a missing key, or a text no longer than the limit
     * returns the text unchanged. Example: limit 10 on "hello brave world" gives "hello brav",
     * which backs up to "hello" and yields "hello [...]". If there is no space, all 10 characters
     * are kept.
     */
    private String truncateDescription(String src) {
        int descriptionLength = getData().optInt("descriptionLength", 0);
        if (descriptionLength > 0 && descriptionLength < src.length()) {
            String trimmed = src.substring(0, descriptionLength);
            int lastSpace = trimmed.lastIndexOf(" ");
            if (lastSpace >= 0) {
                trimmed = trimmed.substring(0, lastSpace);
            }
            return trimmed.trim() + " [...]";
        }

        return src;
    }

    public static FeedFragment newInstance(JSONObject cfg, ContentFragment host) {
        FeedFragment frg = new FeedFragment();
        frg.setData(cfg, host);
        // optJSONArray gives null when "items" is missing or is not an array; getCount and
        // onViewCreated treat that as an empty feed.
        frg.items = frg.getData().optJSONArray("items");
        return frg;
    }

    // Turns <br> and </p> into line breaks and drops all remaining tags.
    private String stripHtml(String src) {
        // <br> is replaced before the catch-all tag pattern runs. Otherwise it would be removed
        // instead of becoming a line break.
        return src.replaceAll("<\\s*[b|B][r|R]\\s*/?\\s*>", "\n").replaceAll("<\\s*/\\s*[p|P]\\s*>", "\n\n")
                .replaceAll("<[^>]*>", "").trim();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty message shows only when there are no items; the list itself is attached either
        // way.
        emptyView.setVisibility(items == null || items.length() <= 0 ? View.VISIBLE : View.GONE);
        getSession().getApp().getTheme().styleCommonText(emptyView);
        // With this fragment as adapter, the list calls getCount, getView and isEnabled on it.
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public JSONObject getItem(int i) {
        // optJSONObject returns null for an index out of range or for an entry that is not an
        // object.
        return items.optJSONObject(i);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder h;
        // Rows are recycled. A new row is inflated, with its child views cached in an ItemHolder
        // tag, only when the list offers no view to reuse; otherwise the cached holder is read
        // back.
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.feed_item, parent, false);
            h = new ItemHolder();
            h.view = convertView;
            h.image = convertView.findViewById(R.id.image);
            h.title = convertView.findViewById(R.id.title);
            h.date = convertView.findViewById(R.id.date);
            h.summary = convertView.findViewById(R.id.summary);
            h.divider = convertView.findViewById(R.id.divider);
            h.icon = convertView.findViewById(R.id.icon);
            convertView.setTag(h);
        } else {
            h = (ItemHolder) convertView.getTag();
        }

        JSONObject item = getItem(position);
        // The summary comes from "summary" when present, else from "description". Tags are
        // stripped before shortening, so the limit counts plain text characters.
        String summary = stripHtml(JsonUtils.nullToEmpty(item.optString(!item.has("summary") ? "description" : "summary")));
        summary = truncateDescription(summary);
        // An empty summary hides its view so the row keeps no blank space.
        h.summary.setVisibility(summary.isEmpty() ? View.GONE : View.VISIBLE);
        h.summary.setText(summary);

        // pubDate is read as a number and cast to long; a missing value gives NaN, which the cast
        // turns into 0.
        long date = (long) item.optDouble("pubDate");
        if (getData().optBoolean("displayPubDate")) {
            h.date.setVisibility(View.VISIBLE);
            String what = getData().optString("pubDateDisplay");
            // "d" shows only the date, "t" only the time, and any other value, including an empty
            // one, shows both.
            switch (what) {
                case "d":
                    h.date.setText(DateFormatter.formatDate(date));
                    break;
                case "t":
                    h.date.setText(DateFormatter.formatTime(date));
                    break;
                default:
                    h.date.setText(DateFormatter.formatDateTime(date));
                    break;
            }
        } else {
            h.date.setVisibility(View.GONE);
        }

        String title = stripHtml(JsonUtils.nullToEmpty(item.optString("title")));
        // An empty title is GONE when the date is displayed, and INVISIBLE, keeping its space,
        // when it isn't.
        h.title.setVisibility(title.isEmpty() ? getData().optBoolean("displayPubDate") ? View.GONE : View.INVISIBLE : View.VISIBLE);
        h.title.setText(title);
        // The icon marks rows that can be tapped, as decided by isEnabled.
        h.icon.setVisibility(isEnabled(position) ? View.VISIBLE : View.INVISIBLE);
        String imageUrl = JsonUtils.nullToEmpty(item.optString("image"));
        // Images load only when the item has an "image" URL and the config's "displayImages" flag
        // is set. Otherwise the view is hidden, so a recycled row doesn't keep showing an earlier
        // picture.
        if (!imageUrl.isEmpty() && getData().optBoolean("displayImages")) {
            h.image.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(imageUrl, h.image);
        } else {
            h.image.setVisibility(View.GONE);
        }
        h.divider.setVisibility(View.VISIBLE);
        getSession().getApp().getTheme().styleFeedItem(h);
        return convertView;
    }

    @Override
    public int getCount() {
        return items != null ? items.length() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the row positions, which hasStableIds reports as stable.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only items with a non-empty "link" are enabled, so only those react to clicks and show
        // the icon.
        return !JsonUtils.nullToEmpty(getItem(position).optString("link")).isEmpty();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Builds a content description with id, kind and data, the shape ItemFactory.create
        // dispatches on: "fd.Detail" leads to WebViewFragment and "lk" to LinkFragment.
        JSONObject item = getItem(position);
        JSONObject link = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            // The detail view receives the item itself, with the date flag and display mode copied in.
            // Note that put changes the shared items entry. Without the detail view, the link
            // opens as a plain "lk" page.
            if (getData().optBoolean("displayDetailView")) {
                link.put("id", item.optString("link"));
                link.put("kind", "fd.Detail");
                item.put("displayPubDate", getData().optBoolean("displayPubDate"));
                item.put("pubDateDisplay", getData().optString("pubDateDisplay"));
                link.put("data", item);
            } else {
                link.put("id", item.optString("link"));
                link.put("kind", "lk");
                data.put("url", item.optString("link"));
                data.put("external", false);
                data.put("hideControls", false);
                data.put("title", item.optString("title"));
                link.put("data", data);
            }
        } catch (JSONException ignored) { }
        getSession().showContent(link);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feed_fragment, container, false);
        listView = view.findViewById(R.id.listView);
        emptyView = view.findViewById(R.id.emptyView);
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the feed_item layout.
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void open(Activity activity) { }
    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each row, so rows without a link can't be
        // clicked.
        return false;
    }
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public Boolean shouldShow() {
        // True: the feed is shown as a fragment, so open does nothing.
        return true;
    }
}
