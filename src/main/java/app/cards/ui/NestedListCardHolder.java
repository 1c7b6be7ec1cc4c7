/*
 * Renders a card whose "views" are laid out by a nested RecyclerView, horizontally or vertically,
 * following a named style from the shared styles array. bind finds the style by "styleId", divides
 * the card width among the child items by the style's "cells" fractions, may append a chevron
 * item, and builds a new CardAdapter over the result, so each child is drawn by the same holders
 * as top-level cards. The holder registers itself as an item touch listener, and when the card has
 * a link, lifting a finger on the list loads that link through the host fragment.
 */
package app.cards.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvibex.adhoc.enfermeriablog.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.contact.ContentFragment;

import layout.MarginValues;

import util.ColorUtils;

class NestedListCardHolder extends BaseCardHolder implements RecyclerView.OnItemTouchListener {

    static final int TYPE = 5;

    private RecyclerView listView;
    private CardAdapter.CellListener listener;
    /**
     * The whole styles array is kept and handed to child adapters, so lists nested inside this one
     * can resolve their own styles.
     */
    private JSONArray styles;

    private NestedListCardHolder(View v, ContentFragment fragment, JSONArray styles, CardAdapter.CellListener listener) {
        super(v, fragment);
        listView = v.findViewById(R.id.LIST);
        this.styles = styles;
        this.listener = listener;
    }

    static NestedListCardHolder create(ViewGroup parent, ContentFragment fragment, JSONArray styles, CardAdapter.CellListener listener) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nested_list_card, parent, false);
        return new NestedListCardHolder(v, fragment, styles, listener);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        // The tag holds the card's link, set in bind; with no link, touches pass straight through
        // to the children.
        if (listView.getTag() == null) {
            return false;
        } else if (e.getAction() == MotionEvent.ACTION_UP) {

            // Any ACTION_UP on a linked list loads the link, whatever gesture it ended; the event
            // still goes on to handleTouchEvent.
            getFragment().loadContent((String)listView.getTag());

        }

        return handleTouchEvent(rv, e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    public void bind(JSONObject layout) {

        // Set first so the list has the card width even if no style matches and bind returns
        // early; on success the params set at the end replace it.
        listView.setLayoutParams(new LinearLayout.LayoutParams(layout.optInt("layoutParamsWidth"), ViewGroup.LayoutParams.WRAP_CONTENT));
        // find the style named by styleId
        JSONObject style = null;
        try {
            // The search stops at the first style whose name equals styleId; later styles with the
            // same name are ignored.
            for (int i = 0; styles != null && i < styles.length() && style == null; i++)
                if (layout.optString("styleId").equals(styles.optJSONObject(i).optString("name")))
                    style = styles.optJSONObject(i);

            // With no matching style, a reused list keeps the adapter and tag from its earlier
            // bind.
            if (style == null)
                return;

            int totalWidth = layout.optInt("layoutParamsWidth");
            // The chevron shows when the style sets chevronHidden to false, or when the card has a
            // link and the style leaves chevronHidden unset; chevronHidden set to true always
            // hides it.
            boolean chevronHidden = !((layout.has("link") && !style.optBoolean("chevronHidden")) || !style.optBoolean("chevronHidden", true));
            // Orientation defaults to horizontal, and any value other than "h" makes the list
            // vertical; the chevron overlays only for "l".
            boolean horizontal = style.optString("orientation", "h").equals("h");
            boolean chevronOverlay = style.optString("chevronOverlay", "d").equals("l");

            // A chevron that does not overlay a horizontal row takes 20 dp off the width before
            // the cells are sized: 1080 px at density 3.0 leaves 1020 px.
            if (chevronHidden == false && !chevronOverlay && horizontal)
                totalWidth -= 20 * getResources().getDisplayMetrics().density;

            // compute cell width
            JSONArray inItems = layout.optJSONArray("views");
            JSONArray outItems = new JSONArray();
            JSONArray cells = style.optJSONArray("cells");

            for (int i = 0; i < inItems.length(); i++) {

                // In overlay mode the width is cut only when the last cell is reached, by 20 dp
                // for each earlier cell, so only the last cell shrinks: three cells at density 3.0
                // take 120 px off it.
                if (horizontal && chevronHidden == false && chevronOverlay && i == (inItems.length() - 1))
                    totalWidth -= (inItems.length() - 1) * 20 * getResources().getDisplayMetrics().density;

                // The layout's own view objects are changed in place, so each rebind overwrites
                // the widths it set before.
                JSONObject item = inItems.optJSONObject(i);

                if (horizontal) {
                    // Cell i takes the fraction cells[i] of the row: cells [0.25, 0.75] over 1000
                    // px give 250 and 750. The factor is stored too, so map cells scale their
                    // height by it.
                    item.put("layoutParamsWidthFactor", cells.optDouble(i));
                    // The width is stored as a double; holders read it with optInt, which drops
                    // the fraction.
                    item.put("layoutParamsWidth", cells.optDouble(i) * totalWidth);
                } else {
                    item.put("layoutParamsWidth", totalWidth);
                }

                outItems.put(item);
            }

            // A chevron is added only to horizontal rows, so vertical lists never show one.
            if (chevronHidden == false && horizontal) {
                JSONObject chevron = new JSONObject();
                chevron.put("kind", "cevron");

                String link = layout.optString("link");

                // The checks run call, then browse, then calendar, and the first match picks the
                // drawable.
                chevron.put("RESOURCE", getFragment().getApp().linkWillCall(link) ? R.drawable.link_call :
                                        getFragment().getApp().linkWillBrowse(link) ? R.drawable.link_browse :
                                        getFragment().getApp().linkWillAddCalendar(link) ? R.drawable.link_calendar : R.drawable.link_default);
                // When chevronColor is missing, put receives null and removes the key, so the
                // chevron holder finds no COLOR and lets the theme style it.
                chevron.put("COLOR", style.optString("chevronColor", null));

                outItems.put(chevron);
            }

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(horizontal ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL);

            // A new child adapter is built on every bind; its constructor keeps the widths set
            // above because each item already has layoutParamsWidth.
            listView.setAdapter(new CardAdapter(outItems, styles, getFragment(), listener));
            listView.setLayoutManager(layoutManager);
            // Removing the listener first keeps a reused holder from registering itself twice on
            // the same list.
            listView.removeOnItemTouchListener(this);
            listView.addOnItemTouchListener(this);
            // A card without a link stores null, which turns interception off in
            // onInterceptTouchEvent.
            listView.setTag(layout.optString("link", null));

            applyListStyles(listView, style);

            // These params replace the ones set at the top: the full parent width plus the style's
            // margins.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT);

            MarginValues margins = getMargins(style);
            params.setMargins(margins.left, margins.top, margins.right, margins.bottom);
            listView.setLayoutParams(params);

            if (style.has("backgroundColor"))
                listView.setBackgroundColor(ColorUtils.parseColor(style.optString("backgroundColor")));
            else
                listView.setBackgroundColor(Color.TRANSPARENT);
        } catch (Exception e) {
            // Any exception is only printed, and whatever was set before it stays in place.
            e.printStackTrace();
        }
    }
}
