package app.cards.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import app.contact.ContentFragment;

import layout.MarginValues;

import util.ColorUtils;

/**
 * Base of every card holder: keeps the host fragment and applies the styling keys that several
 * card kinds share. Margins and paddings are objects with "left", "top", "right" and "bottom" in
 * dp.
 */
abstract class BaseCardHolder extends RecyclerView.ViewHolder {

    private ContentFragment fragment;

    BaseCardHolder(View itemView, ContentFragment fragment) {
        super(itemView);
        this.fragment = fragment;
    }

    ContentFragment getFragment() {
        return fragment;
    }

    Context getContext() {
        return itemView.getContext();
    }

    Resources getResources() {
        return itemView.getResources();
    }

    MarginValues getMargins(JSONObject layout) {
        return toPixels(layout.optJSONObject("margin"));
    }

    private MarginValues toPixels(JSONObject values) {
        MarginValues margins = new MarginValues();
        if (values != null) {
            float density = getResources().getDisplayMetrics().density;
            margins.left = (int) (values.optInt("left") * density);
            margins.top = (int) (values.optInt("top") * density);
            margins.right = (int) (values.optInt("right") * density);
            margins.bottom = (int) (values.optInt("bottom") * density);
        }
        return margins;
    }

    void applyTextBase(TextView text, JSONObject layout) {
        // No shared text keys: each card sets its own text attributes.
    }

    void applyCommonStyles(JSONObject layout, View view) {
        // No keys common to every card kind.
    }

    void applyListStyles(RecyclerView list, JSONObject style) {
        // Row styles carry no list keys beyond those NestedListCardHolder reads itself.
    }

    /**
     * Puts the span into the text view and styles it from the named keys. The position key places
     * it at the top ("t"), middle ("m") or bottom ("b") of the card; without one it goes below the
     * anchor when the anchor is a visible sibling. The align key takes "c", "l" or "r".
     */
    void applyStyles(TextView text, JSONObject layout, View anchor, SpannableString span,
                     String colorKey, String bgColorKey, String positionKey, String alignKey,
                     String marginKey, String paddingKey, int width) {
        text.setText(span);

        if (layout.has(colorKey))
            text.setTextColor(ColorUtils.parseColor(layout.optString(colorKey)));

        if (layout.has(bgColorKey))
            text.setBackgroundColor(ColorUtils.parseColor(layout.optString(bgColorKey)));
        else
            text.setBackgroundColor(Color.TRANSPARENT);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (layout.optString(positionKey)) {
            case "t":
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
            case "m":
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            case "b":
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            default:
                if (anchor.getParent() == text.getParent() && anchor.getVisibility() == View.VISIBLE)
                    params.addRule(RelativeLayout.BELOW, anchor.getId());
        }

        MarginValues margins = toPixels(layout.optJSONObject(marginKey));
        params.setMargins(margins.left, margins.top, margins.right, margins.bottom);
        text.setLayoutParams(params);

        MarginValues padding = toPixels(layout.optJSONObject(paddingKey));
        text.setPadding(padding.left, padding.top, padding.right, padding.bottom);

        switch (layout.optString(alignKey)) {
            case "c":
                text.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case "r":
                text.setGravity(Gravity.END);
                break;
            default:
                text.setGravity(Gravity.START);
        }
    }

    /**
     * A linked list keeps receiving its touches (its link opens on ACTION_UP), so nothing is
     * intercepted.
     */
    boolean handleTouchEvent(RecyclerView list, MotionEvent event) {
        return false;
    }
}
