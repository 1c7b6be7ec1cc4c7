/*
 * Binds a banner card from its JSON layout. The container, image and title all take the width in
 * "layoutParamsWidth", and the image loads from the API's resource/image path by its "image" name.
 * A tap passes "link" to the host fragment's loadContent.
 */
package app.cards.ui;

import android.graphics.Color;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import app.client.CyvibexApi;
import app.contact.ContentFragment;

import com.cyvibex.adhoc.enfermeriablog.R;

import util.ColorUtils;

/**
 * Card kind "b": a banner image with its title below on a background colour, in the image card's
 * layout; a tap opens its link.
 */
class BannerCardHolder extends BaseCardHolder {

    private BannerCardHolder(View v, ContentFragment fragment) {
        super(v, fragment);
    }

    static BannerCardHolder create(ViewGroup parent, ContentFragment fragment) {
        return new BannerCardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_card_2, parent, false), fragment);
    }

    public void bind(JSONObject layout) {
        // A missing width gives 0, which is used as-is for the container, image and title text.
        int width = layout.optInt("layoutParamsWidth");
        View container = itemView.findViewById(R.id.CONTAINER);
        ImageView image = itemView.findViewById(R.id.BACKGROUND);
        container.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Without "backgroundColor" the container is set transparent, so no colour from an earlier
        // bind stays.
        container.setBackgroundColor(layout.has("backgroundColor") ? ColorUtils.parseColor(layout.optString("backgroundColor")) : Color.TRANSPARENT);
        image.setLayoutParams(new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        image.setAdjustViewBounds(true);
        ImageLoader.getInstance().displayImage(CyvibexApi.baseUrl + "resource/image/" + layout.optString("image"), image);
        // With no "textPosition" the title sits below the image only while both share a parent and
        // the image is visible.
        applyStyles(itemView.findViewById(R.id.TEXT), layout, image, new SpannableString(layout.optString("title")),
                "textColor", "textBackgroundColor", "textPosition", "textAlign", "textMargin", "textPadding", width);
        itemView.setOnClickListener(v -> getFragment().loadContent(layout.optString("link")));
    }
}
