/*
 * Draws a picture card: an optional remote background image, a tint or background colour, and the
 * title and subtitle joined in one styled span. When the layout gives the image's original size, a
 * solid placeholder in the image's average colour is shown at the scaled size while a blurred copy
 * loads from the server; otherwise the plain image loads with no placeholder. Both paths use one
 * DisplayImageOptions builder per holder, whose loading image is set or cleared before each build,
 * so the placeholder follows the latest bind. Text placement and common styles are then handed to
 * the shared base holder methods.
 */
package app.cards.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import app.contact.ContentFragment;

import app.client.CyvibexApi;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.cyvibex.adhoc.enfermeriablog.R;

import util.ColorUtils;

class PictureCardHolder extends BaseCardHolder {

    static final int TYPE = 1;

    private RelativeLayout container;
    private TextView titleView;
    private ImageView backgroundView;
    private View tintView;

    /**
     * Kept so it can be recycled when the next bind makes a new placeholder; a holder keeps at
     * most one.
     */
    private Bitmap placeholderBitmap;
    /**
     * One builder per holder with memory and disk caching; only its loading image changes between
     * binds.
     */
    private DisplayImageOptions.Builder imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);

    private PictureCardHolder(View v, ContentFragment fragment) {
        super(v, fragment);
        container = v.findViewById(R.id.CONTAINER);
        titleView = v.findViewById(R.id.TEXT);
        backgroundView = v.findViewById(R.id.BACKGROUND);
        tintView = v.findViewById(R.id.TINT);
    }

    private void clearPlaceholder() {
        imageOptions.showImageOnLoading(null);
    }

    static PictureCardHolder create(ViewGroup parent, ContentFragment fragment) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_card_2, parent, false);
        return new PictureCardHolder(v, fragment);
    }

    private void loadBlurredBackground(int originalWidth, int originalHeight, String background, int backgroundBlurRadius, int width) {
        // Scales the height to the card width and rounds it down to an even number: 1200×800 at
        // width 1080 gives 720, and 1000×667 at width 500 gives 333, then 332.
        int finalOrigImageHeight = width * originalHeight / originalWidth;
        if (finalOrigImageHeight%2 != 0)
            finalOrigImageHeight -= 1;

        String origUrl = CyvibexApi.baseUrl + "resource/image_custom_blur" + "/" + background + "/" + backgroundBlurRadius + "/" +
                width + "/" + finalOrigImageHeight;

        // The built options carry whatever loading image the builder held at this moment, so the
        // placeholder must be set before this call.
        ImageLoader.getInstance().displayImage(origUrl, backgroundView, imageOptions.build());
    }

    private void createColorPlaceholder(int originalWidth, int originalHeight, String backgroundAverageColor, int width) {

        // The previous placeholder's pixels are freed before a new one is made.
        if (placeholderBitmap != null) placeholderBitmap.recycle();

        // The same even-height rule as loadBlurredBackground makes the placeholder the size of the
        // blurred image that replaces it.
        int finalOrigImageHeight = width * originalHeight / originalWidth;
        if (finalOrigImageHeight%2 != 0)
            finalOrigImageHeight -= 1;

        // RGB_565 uses two bytes per pixel, which is enough for one solid colour.
        placeholderBitmap = Bitmap.createBitmap(width, finalOrigImageHeight, Bitmap.Config.RGB_565);
        placeholderBitmap.eraseColor(ColorUtils.parseColor(backgroundAverageColor));
        imageOptions.showImageOnLoading(new BitmapDrawable(getResources(), placeholderBitmap));
    }

    public void bind(JSONObject layout) {

        int width = layout.optInt("layoutParamsWidth");

        // Reset first because holders are reused; the tint branch below may show the view again.
        tintView.setVisibility(View.GONE);

        container.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        backgroundView.setVisibility(layout.has("background") ? View.VISIBLE : View.GONE);

        if (layout.has("background")) {

            container.setBackgroundColor(Color.TRANSPARENT);

            // backgroundHeight fixes the image height in pixels; without it the image fills the
            // container height and backgroundPosition picks the scale type.
            if (layout.has("backgroundHeight"))
                backgroundView.setLayoutParams(new RelativeLayout.LayoutParams(layout.optInt("layoutParamsWidth"), layout.optInt("backgroundHeight")));
            else {

                backgroundView.setLayoutParams(new RelativeLayout.LayoutParams(layout.optInt("layoutParamsWidth"), RelativeLayout.LayoutParams.MATCH_PARENT));
                switch (layout.optString("backgroundPosition", "")) {

                    // "t", "m" and "b" crop the image to fill the view; any other value, or none,
                    // fits the whole image inside and lets the view bounds follow its aspect
                    // ratio.
                    case "t":
                    case "m":
                    case "b":
                        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    default:
                        backgroundView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        backgroundView.setAdjustViewBounds(true);

                        break;
                }
            }

            // Placeholder and load take the same size data and width, so both get the same scaled
            // height.
            if (layout.has("backgroundImageSize")) {
                JSONObject size = layout.optJSONObject("backgroundImageSize");
                createColorPlaceholder(size.optInt("width", 0), size.optInt("height", 0), layout.optString("backgroundAverageColor"), width);
                loadBlurredBackground(size.optInt("width", 0), size.optInt("height", 0), layout.optString("background"), layout.optInt("backgroundBlurRadius", 0), width);
            } else {
                // Without image size data the image loads unblurred, with no placeholder kept from
                // an earlier bind.
                clearPlaceholder();
                ImageLoader.getInstance().displayImage(CyvibexApi.baseUrl + "resource/image/" + layout.optString("background"), backgroundView, imageOptions.build());
            }

        } else {
            if (layout.has("backgroundColor"))
                container.setBackgroundColor(ColorUtils.parseColor(layout.optString("backgroundColor")));
            else
                container.setBackgroundColor(Color.TRANSPARENT);
        }

        // With a background image, the tint colours the container behind it and replaces the
        // transparent colour set above; without one, the separate tint view is shown in that
        // colour.
        if (layout.has("backgroundTintColor")) {
            if (!layout.has("background")) {
                tintView.setVisibility(View.VISIBLE);
                tintView.setBackgroundColor(ColorUtils.parseColor(layout.optString("backgroundTintColor", "#00000000")));
            } else {
                container.setBackgroundColor(ColorUtils.parseColor(layout.optString("backgroundTintColor", "#00000000")));
                tintView.setVisibility(View.GONE);
            }
        } else {
            tintView.setVisibility(View.GONE);
        }

        SpannableString spanString;

        if (layout.has("title") || layout.has("subtitle")) {

            // Title and subtitle share one line, joined by a space, when textInline is true or
            // either is missing; otherwise a newline separates them.
            String separator = layout.optBoolean("textInline", false) == true ||
                    !layout.has("title") ||
                    !layout.has("subtitle") ? " " : "\n";
            spanString = new SpannableString(layout.optString("title") + separator + layout.optString("subtitle"));
            // The title gets 1.4× and bold, and a titleFontSize span stacks on top of that: 2
            // gives 1.4 × 1.2 = 1.68×. With no title these spans cover nothing.
            spanString.setSpan(new RelativeSizeSpan(1.4f), 0, layout.optString("title").length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, layout.optString("title").length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            if (layout.has("title"))
                spanString.setSpan(new RelativeSizeSpan(1.0f + (layout.optInt("titleFontSize", 0)/10.0f)), 0, layout.optString("title").length(),
                                                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            if (layout.has("subtitle"))
                spanString.setSpan(new RelativeSizeSpan(1.0f + (layout.optInt("subtitleFontSize", 0)/10.0f)), layout.optString("title").length() + separator.length(),
                        layout.optString("title").length() + separator.length() + layout.optString("subtitle").length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        } else {
            spanString = new SpannableString("");
        }


        // The text reads the text-prefixed keys and is placed relative to the background view.
        applyStyles(titleView, layout, backgroundView, spanString,
                "textColor", "textBackgroundColor", "textPosition", "textAlign",
                "textMargin", "textPadding", width);

        if (layout.has("hint")) {
            // The hint becomes the container's accessibility description.
            container.setContentDescription(layout.optString("hint"));
        }

        applyCommonStyles(layout, container);
    }

}
