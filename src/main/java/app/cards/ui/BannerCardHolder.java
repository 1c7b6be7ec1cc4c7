package app.cards.ui;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import app.contact.ContentFragment;

/**
 * Card kind "b": an empty view as wide as the card.
 */
class BannerCardHolder extends BaseCardHolder {

    private BannerCardHolder(View v, ContentFragment context) {
        super(v, context);
    }

    static BannerCardHolder create(ViewGroup parent, ContentFragment context) {
        return new BannerCardHolder(new View(parent.getContext()), context);
    }

    public void bind(JSONObject layout) {
        itemView.setLayoutParams(new ViewGroup.LayoutParams(layout.optInt("layoutParamsWidth"), ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
