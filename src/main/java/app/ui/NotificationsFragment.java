/*
 * Shows the notifications returned for the user id in AppConfig as a list, and opens the linked
 * content when a row is tapped. The adapter reads directly from the notifications field.
 * onNotificationsLoaded replaces that field with the array the API callback delivers and then
 * tells the list to redraw. Loading starts from onAttach when no notifications are held, and again
 * from onCreateView each time the view is built. Only rows whose object has a contentId are
 * enabled, so only those rows reach the click handler, and only those rows show the link icon.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.client.AppConfig;
import app.client.CyvibexApi;
import util.DateFormatter;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.app.MainActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class NotificationsFragment extends Fragment {

    private TextView emptyView;
    /**
     * Starts as an empty array so the adapter reports zero rows until the first load returns; each
     * load replaces it rather than appending to it.
     */
    private JsonArray notifications = new JsonArray();

    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public JsonObject getItem(int position) {
            // The get(index).getAsJsonObject() result is the row item; getItem, isEnabled and click handling all
            // rely on it.
            return notifications.get(position).getAsJsonObject();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each row, which is needed
            // because rows without a contentId are disabled.
            return false;
        }

        @Override
        public int getCount() {
            return notifications.size();
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids change whenever a reload reorders the
            // array.
            return position;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // New rows inflate the layout and cache their child views in a holder stored as the
            // tag; recycled rows reuse that holder and skip the lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.row_notification, parent, false);
                holder = new ItemViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.textViewTitle);
                holder.dateView = (TextView) convertView.findViewById(R.id.textViewDate);
                holder.linkView = (ImageView) convertView.findViewById(R.id.imageViewLink);
                // The link icon is tinted with the configured base color only when a row is
                // inflated; SRC_ATOP paints the color over the drawable's opaque pixels only.
                holder.linkView.getDrawable().setColorFilter(AppConfig.get().getBaseColorValue(), PorterDuff.Mode.SRC_ATOP);
                convertView.setTag(holder);
            } else
                holder = (ItemViewHolder) convertView.getTag();

            JsonObject item = getItem(index);
            // Each item must carry a "text" string and a numeric "date" (passed to DateFormatter
            // as a long); if either key is absent, get returns null and binding the row throws.
            holder.titleView.setText(item.get("text").getAsString());
            holder.dateView.setText(DateFormatter.formatDate(item.get("date").getAsLong()));
            // INVISIBLE rather than GONE keeps the icon's space, so rows with and without a link
            // line up.
            holder.linkView.setVisibility(item.has("contentId") ? View.VISIBLE
                    : View.INVISIBLE);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            JsonObject item = getItem(position);
            // Disabled rows never deliver clicks, which lets onNotificationClicked read contentId
            // without checking for it.
            return item.has("contentId");
        }

        class ItemViewHolder {
            TextView dateView, titleView;
            ImageView linkView;
        }
    };

    private void onNotificationClicked(AdapterView<?> adapterView, View view,
                                       int position, long id) {
        // The host activity is cast to MainActivity to open the content, so the fragment must be
        // attached to one.
        String contentId = ((JsonObject) adapter.getItem(position)).get("contentId")
                .getAsString();
        ((MainActivity) getActivity()).openOwnContent(contentId);
    }

    private void onNotificationsLoaded(Exception ex, JsonArray notifications) {
        // A failed load leaves the previous list and the empty-view state unchanged.
        if (ex == null) {
            // A null array is stored as an empty one so that getCount and getItem never see null.
            this.notifications = notifications != null ? notifications : new JsonArray();

            // Both branches refresh the adapter; they differ only in whether the empty-state text
            // is shown.
            if (notifications != null && notifications.size() > 0) {
                emptyView.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            } else {
                emptyView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadNotifications() {
        CyvibexApi.getInstance().registerNotifications(AppConfig.get().getUserId(), (exception, answers) -> onNotificationsLoaded(exception, (JsonArray) answers));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        activity.setTitle(R.string.notifications_title);

        // Skips the fetch when notifications are already held, for example when the fragment is
        // attached again after a load.
        if (notifications == null || notifications.size() == 0)
            loadNotifications();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notifications, container,
                false);

        emptyView = (TextView) root.findViewById(R.id.textView);

        ListView listView = (ListView) root.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, position, id) -> onNotificationClicked(adapterView, view,
                position, id));

        // Fetches on every view creation, so the list is refreshed when the view is rebuilt even
        // if onAttach skipped its load.
        loadNotifications();

        listView.setBackgroundColor(Color.TRANSPARENT);

        return root;
    }
}
