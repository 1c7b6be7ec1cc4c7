/*
 * Shows a list of items from the fragment's JSON data, each with an optional title, subtitle,
 * right-hand text, thumbnail and link. newInstance filters the "items" array for visibility once.
 * onCreateView inflates the views and shows the empty message when nothing is left, and
 * onViewCreated then styles that message and sets the fragment itself as adapter and click
 * listener. getView fills each row from its JSON object, and tapping a row with a non-empty link
 * passes that link to the session to load.
 */
package app.contact;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import holders.ItemHolder;

import app.client.JsonUtils;
import app.client.CyvibexApi;
import app.client.VisibilityChecker;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.cyvibex.adhoc.enfermeriablog.R;

public class ItemListFragment extends BaseFragment implements ItemFactory.Openable, ListAdapter, AdapterView.OnItemClickListener {

    /**
     * Filtered once at creation and not changed afterwards; newInstance replaces a null result
     * with an empty array.
     */
    private JSONArray items;
    private ListView listView;
    private TextView emptyView;

    /**
     * The host must already be attached to an activity, because the visibility checker is obtained
     * from that activity's application context.
     */
    public static ItemListFragment newInstance(JSONObject data, ContentFragment host)  {
        ItemListFragment newFragment = new ItemListFragment();
        newFragment.setData(data,host);

        // Items realmente existentes
        newFragment.items = VisibilityChecker.getInstance(host.getActivity().getApplicationContext()).filterVisible(newFragment.getData().optJSONArray("items"));
        // A missing "items" array or a null result from the filter becomes an empty array, so
        // later code can read its length.
        if (newFragment.items == null) newFragment.items = new JSONArray();

        return newFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView, so listView and emptyView are already assigned here.
        super.onViewCreated(view, savedInstanceState);

        getSession().getApp().getTheme().styleCommonText(emptyView);

        listView.setAdapter(this);
        listView.setOnItemClickListener(this);

    }


    @Override
    public JSONObject getItem(int pos) {
        // optJSONObject returns null for a position outside the array or for an entry that is not
        // an object.
        return items.optJSONObject(pos);
    }


    @Override
    public Boolean shouldShow() {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // A row is enabled only when its "link" is non-empty. ListView ignores taps on other rows,
        // and getView hides their link icon.
        return !JsonUtils.nullToEmpty(getItem(position).optString("link")).isEmpty();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public int getCount() {
        return this.items != null ? this.items.length() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemHolder holder;
        View root;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            root = inflater.inflate(R.layout.item_list_row, parent, false);

            holder = new ItemHolder();
            holder.root = root;
            holder.imageView = root.findViewById(R.id.IMAGE);
            holder.titleView = root.findViewById(R.id.TITLE);
            holder.rightView = root.findViewById(R.id.RIGHT);
            holder.subtitleView = root.findViewById(R.id.SUBTITLE);
            holder.divider = root.findViewById(R.id.DIVIDER);
            holder.linkIcon = root.findViewById(R.id.LINK_ICON);

            root.setTag(holder);
        } else {
            root = convertView;
            holder = (ItemHolder)root.getTag();
        }
        JSONObject item = getItem(position);

        String subtitle = JsonUtils.nullToEmpty(item.optString("subtitle"));
        // The subtitle is removed from the layout entirely when it is empty.
        holder.subtitleView.setVisibility(subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        holder.subtitleView.setText(subtitle);

        // Right text
        String rightText = JsonUtils.nullToEmpty(item.optString("right"));
        if (!rightText.isEmpty()) {
            holder.rightView.setVisibility(View.VISIBLE);
            holder.rightView.setText(rightText);
        } else {
            holder.rightView.setVisibility(View.GONE);
        }

        // Title text
        String titleText = JsonUtils.nullToEmpty(item.optString("title"));
        // An empty title stays as INVISIBLE space when there is right text, so the right text
        // keeps its place; when both are empty the title is GONE. Example: title "" with right "5"
        // gives INVISIBLE.
        holder.titleView.setVisibility(titleText.isEmpty() ? (rightText.isEmpty() ? View.GONE : View.INVISIBLE) : View.VISIBLE);
        holder.titleView.setText(titleText);


        if (isEnabled(position)) {

            holder.linkIcon.setVisibility(View.VISIBLE);

            // Icon depends on what the link will do
            String link = getItem(position).optString("link");

            // The checks run in the order call, browse, calendar, and the first match picks the
            // icon; a link that matches none gets the generic link icon.
            if (getSession().getApp().linkWillCall(link)) {
                holder.linkIcon.setImageResource(R.drawable.ic_call);
            } else if (getSession().getApp().linkWillBrowse(link)) {
                holder.linkIcon.setImageResource(R.drawable.ic_browse);
            } else if (getSession().getApp().linkWillAddCalendar(link)) {
                holder.linkIcon.setImageResource(R.drawable.ic_calendar);
            } else {
                holder.linkIcon.setImageResource(R.drawable.ic_link);
            }


        } else  {
            // INVISIBLE rather than GONE keeps the icon's space, so disabled rows line up with
            // linked ones.
            holder.linkIcon.setVisibility(View.INVISIBLE);
        }


        // Image
        String imageId = JsonUtils.nullToEmpty(item.optString("image"));

        if (!imageId.isEmpty()) {
            holder.imageView.setVisibility(View.VISIBLE);
            // The thumbnail size is taken from the image view's layout params. If the layout uses
            // match_parent or wrap_content, these hold -1 or -2 rather than pixels. Example: id
            // "abc" at 80 by 60 requests ".../resource/thumbnail_shadow/abc/80/60/" followed by
            // the theme's string form.
            int height = holder.imageView.getLayoutParams().height;
            int width = holder.imageView.getLayoutParams().width;
            ImageLoader.getInstance().displayImage(CyvibexApi.baseUrl+"resource/thumbnail_shadow/"+imageId+"/"+width+"/"+height+"/"+getSession().getApp().getTheme().toString(), holder.imageView);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        // Header
        holder.header = item.optBoolean("header");
        // This block comes after the image, subtitle and link icon are set, so for headers its
        // GONE settings win. Non-header rows show the divider again, which matters when the
        // recycled view was last used as a header.
        if (holder.header) {
            holder.divider.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
            holder.subtitleView.setVisibility(View.GONE);
            holder.linkIcon.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // Tema
        getSession().getApp().getTheme().styleDetailCell(holder);

        return root;

    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }


    // ----------------------------------------------------------------------
    // Ciclo de vida


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_item_list, container, false);
        listView = view.findViewById(R.id.LIST);
        emptyView = view.findViewById(R.id.EMPTY);
        // Shows the empty message only when no visible items remain after filtering.
        this.emptyView.setVisibility((this.items != null && this.items.length() > 0) ? View.GONE : View.VISIBLE);

        return view;
    }

    // ----------------------------------------------------------------------
    // Abrir

    @Override
    public void open(Activity activity) {}

    // ----------------------------------------------------------------------
    // OnClick
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        JSONObject item = getItem(position);
        // Passes the item's link to the session, which decides what to load; only enabled rows
        // reach this point.
        getSession().loadContent(item.optString("link"));

    }
}
