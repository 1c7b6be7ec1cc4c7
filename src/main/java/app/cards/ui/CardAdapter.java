/*
 * Feeds a RecyclerView from a JSON array of card descriptions, each drawn by the holder its "kind"
 * string selects. The constructor copies the items into its own array and gives any item without
 * "layoutParamsWidth" the screen width in pixels, so every holder's bind can size itself from that
 * key. getItemViewType turns the kind into a number, and onCreateViewHolder and onBindViewHolder
 * switch on those same numbers, so a new kind needs a case in all three. The styles array and the
 * cell listener are handed to nested list holders, which build child CardAdapters; map holders
 * report their controller to the listener when they are made.
 */
package app.cards.ui;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.contact.ContentFragment;

import app.map.MapController;

public class CardAdapter extends RecyclerView.Adapter {

    private ContentFragment host;
    private CellListener listener;
    /**
     * Positions in this array are the adapter positions; it holds the same JSONObjects that were
     * passed in, not copies.
     */
    private JSONArray items;
    private JSONArray styles;

    /**
     * A JSONException from put is only printed, leaving the items added before it; host must be
     * non-null whenever an item lacks a width.
     */
    public CardAdapter(JSONArray items, JSONArray styles, ContentFragment host, CellListener listener) {
        try {
            this.items = new JSONArray();
            this.host = host;
            this.listener = listener;
            this.styles = styles;

            for (int i=0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Items that already carry a width keep it, such as the cells a nested list sizes
                // before it builds its child adapter.
                if (!item.has("layoutParamsWidth"))
                    item.put("layoutParamsWidth", host.getResources().getDisplayMetrics().widthPixels);

                this.items.put(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * optJSONObject gives null for a position out of range or an element that is not an object.
     */
    private JSONObject itemAt(int position) {
        return items.optJSONObject(position);
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    @Override
    public int getItemViewType(int position) {

        // "cevron" maps to -1 and is only produced by NestedListCardHolder for its chevron cell.
        // Unknown kinds fall through to the default type 0, the spacer's, and show as an empty
        // spacer of no height.
        switch (itemAt(position).optString("kind")) {
            case "s": return SpacerCardHolder.TYPE;
            case "p": return PictureCardHolder.TYPE;
            case "t": return TextCardHolder.TYPE;
            // Banner and map kinds use the literal types 3 and 4, which must stay distinct from
            // the holder TYPE constants 0, 1, 2 and 5 and from -1.
            case "b": return 3;
            case "m": return 4;
            case "r": return NestedListCardHolder.TYPE;
            case "cevron": return -1;
        }

        return super.getItemViewType(position);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        // Returning false makes RecyclerView drop a holder it could not recycle instead of reusing
        // it.
        return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        JSONObject item = itemAt(position);

        // Each cast relies on onCreateViewHolder having built, for the same type number, the
        // holder class used here.
        switch (getItemViewType(position)) {
            case SpacerCardHolder.TYPE:
                ((SpacerCardHolder) holder).bind(item);
                break;
            case PictureCardHolder.TYPE:
                ((PictureCardHolder) holder).bind(item);
                break;
            case TextCardHolder.TYPE:
                ((TextCardHolder) holder).bind(item);
                break;
            case -1:
                ((ChevronCardHolder) holder).bind(item);
                break;
            case 3:
                ((BannerCardHolder) holder).bind(item);
                break;
            case 4:
                ((MapCardHolder) holder).bind(item);
                break;
            case NestedListCardHolder.TYPE:
                ((NestedListCardHolder) holder).bind(item);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case SpacerCardHolder.TYPE:
                return SpacerCardHolder.create(parent, host);
            case PictureCardHolder.TYPE:
                return PictureCardHolder.create(parent, host);
            case TextCardHolder.TYPE:
                return TextCardHolder.create(parent, host);
            case -1:
                return ChevronCardHolder.create(parent, host);
            case 3:
                return BannerCardHolder.create(parent, host);
            case NestedListCardHolder.TYPE:
                return NestedListCardHolder.create(parent, host, styles, listener);
            case 4:
                MapCardHolder holder = MapCardHolder.create(parent, host);
                // The listener hears of each map controller once, when its holder is made and not
                // on each bind, so listener must be non-null whenever a map card appears.
                listener.onCellCreated(holder.getMapController());
                return holder;
        }

        return null;
    }

    /**
     * Nested lists pass the same listener down, so it receives map controllers from this adapter
     * and from every adapter nested inside it.
     */
    public interface CellListener {
        void onCellCreated(MapController controller);
    }

}
