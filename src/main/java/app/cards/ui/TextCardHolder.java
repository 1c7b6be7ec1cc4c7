/*
 * Shows a text card: the "text" string is HTML-escaped, turned into spans by MarkdownFormatter,
 * scaled by fontSize and placed in one TextView as wide as the card. Alignment, background, text
 * colour and common styles come from the layout, and the app theme styles the text only when no
 * colour is given.
 */
package app.cards.ui;

import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import app.map.MarkdownFormatter;

import app.contact.ContentFragment;

import com.cyvibex.adhoc.enfermeriablog.R;

import util.ColorUtils;

class TextCardHolder extends BaseCardHolder {

    private TextView textView;

    static final int TYPE = 2;

    private TextCardHolder(View v, ContentFragment fragment) {
        super(v, fragment);
        textView = v.findViewById(R.id.TEXT);
    }

    static TextCardHolder create(ViewGroup parent, ContentFragment fragment) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_card, parent, false);
        return new TextCardHolder(v, fragment);
    }

    public void bind(JSONObject layout) {

        textView.setLayoutParams(new RelativeLayout.LayoutParams(layout.optInt("layoutParamsWidth"), ViewGroup.LayoutParams.WRAP_CONTENT));

        // "c" centres both ways and "r" aligns to the end; "l", any other value, or none aligns to
        // the start.
        if (layout.has("align")) {
            switch (layout.optString("align")) {
                case "c":
                    textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    break;
                case "l":
                default:
                    textView.setGravity(Gravity.START);
                    break;
                case "r":
                    textView.setGravity(Gravity.END);
                    break;
            }
        } else {
            textView.setGravity(Gravity.START);
        }

        applyTextBase(textView, layout);

        // escapeHtml encodes characters below space, newline included, as numeric entities, so
        // newlines become a two-character \n first and are turned back after; a literal
        // backslash-n already in the text also becomes a newline.
        String text = Html.escapeHtml(layout.optString("text").replace("\n", "\\n"))
                .replace("\\n", "\n");

        SpannableString spanner = new MarkdownFormatter(text).toSpannable();

        // The span covers the whole formatted text: fontSize 3 gives 1.3×, and none gives 1.0×.
        spanner.setSpan(new RelativeSizeSpan(1.0f + (layout.optInt("fontSize", 0)/10.0f)), 0, spanner.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(spanner);

        if (layout.has("backgroundColor"))
            textView.setBackgroundColor(ColorUtils.parseColor(layout.optString("backgroundColor")));
        else
            textView.setBackgroundColor(Color.TRANSPARENT);

        // The theme styles the text only when no colour is given, so an explicit colour takes
        // precedence over it.
        if (layout.has("color"))
            textView.setTextColor(ColorUtils.parseColor(layout.optString("color")));
        else
            getFragment().getApp().getTheme().styleCommonText(textView);

        applyCommonStyles(layout, textView);
    }
}
