/*
 * Draws a spacer: a coloured bar inside an outer padding frame that is as wide as the card. bind
 * sizes the bar from "height" in half-dp units and from "width" as a fraction of the card width,
 * insets it by horizontal margins, colours it, and aligns it left, right or centre.
 */
package app.cards.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import app.contact.ContentFragment;

import com.cyvibex.adhoc.enfermeriablog.R;

import layout.MarginValues;

import util.ColorUtils;

class SpacerCardHolder extends BaseCardHolder {

    static final int TYPE = 0;

    private FrameLayout paddingContainer;
    private FrameLayout colorContainer;

    private SpacerCardHolder(View v, ContentFragment fragment) {
        super(v, fragment);
        paddingContainer = v.findViewById(R.id.PADDING_CONTAINER);
        colorContainer = v.findViewById(R.id.COLOR_CONTAINER);
    }

    static SpacerCardHolder create(ViewGroup parent, ContentFragment fragment) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.spacer_card, parent, false);
        return new SpacerCardHolder(v, fragment);
    }

    public void bind(JSONObject layout) {

        // Height is halved before the dp conversion: 20 at density 2.0 gives 20 × 0.5 × 2 = 20 px.
        int height = (int)(layout.optInt("height") * 0.5 * getResources().getDisplayMetrics().density);
        int width = layout.optInt("layoutParamsWidth");
        if (layout.has("width"))
            width = (int)(layout.optDouble("width") * layout.optInt("layoutParamsWidth"));

        FrameLayout.LayoutParams params = null;

        if (layout.has("margin")) {
            MarginValues margins = getMargins(layout);


            // Horizontal margins shrink the coloured bar and go on as padding; vertical-only
            // margins are not applied, and the old padding is cleared.
            if (margins.getHorizontal() > 0) {
                // The bar narrows by getHorizontal(), while the frame takes all four margins as
                // padding.
                params = new FrameLayout.LayoutParams(width - margins.getHorizontal(), height);
                paddingContainer.setPadding(margins.left, margins.top, margins.right, margins.bottom);
            }
            else {
                params = new FrameLayout.LayoutParams(width, height);
                paddingContainer.setPadding(0, 0, 0, 0);
            }
        } else {
            params = new FrameLayout.LayoutParams(width, height);
            paddingContainer.setPadding(0, 0, 0, 0);
        }

        if (layout.has("color"))
            colorContainer.setBackgroundColor(ColorUtils.parseColor(layout.optString("color")));
        else
            colorContainer.setBackgroundColor(Color.TRANSPARENT);

        if (layout.has("align")) {
            // An unknown align value leaves the gravity unset, whereas a missing one centres the
            // bar.
            switch (layout.optString("align")) {
                case "c":
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    break;
                case "l":
                    params.gravity = Gravity.LEFT;
                    break;
                case "r":
                    params.gravity = Gravity.RIGHT;
                    break;
            }
        } else {
            params.gravity = Gravity.CENTER_HORIZONTAL;
        }

        colorContainer.setLayoutParams(params);
        // The outer frame always spans the full card width and wraps the bar's height.
        paddingContainer.setLayoutParams(new FrameLayout.LayoutParams(layout.optInt("layoutParamsWidth"), FrameLayout.LayoutParams.WRAP_CONTENT));
    }
}
