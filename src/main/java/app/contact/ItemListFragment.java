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
import app.client.ServerApi;
import app.client.VisibilityChecker;

import images.ImageLoader;

import res.Drawables;
import res.Ids;
import res.Layouts;

public class ItemListFragment extends BaseFragment implements ItemFactory.Openable, ListAdapter, AdapterView.OnItemClickListener {

    private JSONArray items;
    private ListView listView;
    private TextView emptyView;

    public static ItemListFragment newInstance(JSONObject data, ContentFragment host)  {
        ItemListFragment newFragment = new ItemListFragment();
        newFragment.setData(data,host);

        // Items realmente existentes
        newFragment.items = VisibilityChecker.getInstance(host.r().getApplicationContext()).filterVisible(newFragment.getData().optJSONArray("items"));
        if (newFragment.items == null) newFragment.items = new JSONArray();

        return newFragment;
    }

    @Override
    public void L0(View view, Bundle savedInstanceState) {
        super.L0(view, savedInstanceState);

        getHost().getApp2().getTheme().styleEmptyView(emptyView);

        listView.setAdapter(this);
        listView.setOnItemClickListener(this);

    }


    @Override
    public JSONObject getItem(int pos) {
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
            LayoutInflater inflater = LayoutInflater.from(r());
            root = inflater.inflate(Layouts.ITEM_LIST_ROW, parent, false);

            holder = new ItemHolder();
            holder.root = root;
            holder.imageView = root.findViewById(Ids.IMAGE);
            holder.titleView = root.findViewById(Ids.TITLE);
            holder.rightView = root.findViewById(Ids.RIGHT);
            holder.subtitleView = root.findViewById(Ids.SUBTITLE);
            holder.divider = root.findViewById(Ids.DIVIDER);
            holder.linkIcon = root.findViewById(Ids.LINK_ICON);

            root.setTag(holder);
        } else {
            root = convertView;
            holder = (ItemHolder)root.getTag();
        }
        JSONObject item = getItem(position);

        String subtitle = JsonUtils.nullToEmpty(item.optString("subtitle"));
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
        holder.titleView.setVisibility(titleText.isEmpty() ? (rightText.isEmpty() ? View.GONE : View.INVISIBLE) : View.VISIBLE);
        holder.titleView.setText(titleText);


        if (isEnabled(position)) {

            holder.linkIcon.setVisibility(View.VISIBLE);

            // Icon depends on what the link will do
            String link = getItem(position).optString("link");

            if (getHost().getApp2().linkWillCall(link)) {
                holder.linkIcon.setImageResource(Drawables.IC_CALL);
            } else if (getHost().getApp2().linkWillBrowse(link)) {
                holder.linkIcon.setImageResource(Drawables.IC_BROWSE);
            } else if (getHost().getApp2().linkWillAddCalendar(link)) {
                holder.linkIcon.setImageResource(Drawables.IC_CALENDAR);
            } else {
                holder.linkIcon.setImageResource(Drawables.IC_LINK);
            }


        } else  {
            holder.linkIcon.setVisibility(View.INVISIBLE);
        }


        // Image
        String imageId = JsonUtils.nullToEmpty(item.optString("image"));

        if (!imageId.isEmpty()) {
            holder.imageView.setVisibility(View.VISIBLE);
            int height = holder.imageView.getLayoutParams().height;
            int width = holder.imageView.getLayoutParams().width;
            ImageLoader.getInstance().displayImage(ServerApi.baseUrl+"resource/thumbnail_shadow/"+imageId+"/"+width+"/"+height+"/"+getHost().getApp2().getTheme().toString(), holder.imageView);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        // Header
        holder.header = item.optBoolean("header");
        if (holder.header) {
            holder.divider.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
            holder.subtitleView.setVisibility(View.GONE);
            holder.linkIcon.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // Tema
        getHost().getApp2().getTheme().styleItemRow(holder);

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
    public View q0(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(Layouts.FRAGMENT_ITEM_LIST, container, false);
        listView = view.findViewById(Ids.LIST);
        emptyView = view.findViewById(Ids.EMPTY);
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
        getHost().loadContent(item.optString("link"));

    }
}
