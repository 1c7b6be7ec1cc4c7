/*
 * Loads a JSON color theme from a raw resource, lays any app-specific scheme over it, and colors
 * the activity's status bar and root view with the primary color. Each constructor picks the
 * theme. One uses LightColors or DarkColors, depending on how light a given color is. The other
 * uses an app's theme id, where any name other than those two is parsed as a color and loads the
 * custom file. Styling methods name a value by a dotted path that resolveColor follows through the
 * JSON. getColor, getHexColor and getBoolean turn the result into an int, six-digit hex or a flag.
 */
package app.client;

import screen.ThemedActivity;

import holders.ItemHolder;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvibex.core.model.App;
import com.flaviofaria.kenburnsview.KenBurnsView;

import app.contact.ContactFragment;

import java.io.InputStream;
import java.util.Scanner;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cyvibex.adhoc.enfermeriablog.R;

import util.ColorUtils;

public class ThemeColors {

    private String themeName = null;
    /**
     * Parsed from the raw file and changed in place: resolveColor writes computed array entries
     * back as hex strings.
     */
    private JSONObject theme;
    private int primaryColor;


    public ThemeColors(ThemedActivity context, int color)
    {

        this.applyTheme(context, color, ColorUtils.isLightColor(color) ? "LightColors" : "DarkColors", null);
    }


    public ThemeColors(ThemedActivity context, App app)
    {

        if (app != null) {

            // When the theme id is neither built-in name, applyTheme replaces this logo color with
            // the color parsed from the theme id.
            this.applyTheme(context, Color.parseColor(app.getLogoAverageColor()), app.getThemeId(), app.getThemeScheme());
        } else {

            this.applyTheme(context, Color.WHITE, "LightColors", null);
        }
    }


    /**
     * The file is loaded before the scheme is merged, so scheme values override the file's values.
     */
    private void applyTheme(ThemedActivity context, int color, String themeName, JSONObject themeScheme) {

        this.primaryColor = color;
        this.themeName = themeName;

        switch (this.themeName) {

            case "LightColors":

                this.loadThemeFile((Activity) context, R.raw.light_colors);
                break;

            case "DarkColors":

                this.loadThemeFile((Activity) context, R.raw.dark_colors);
                break;

            default:

                this.loadThemeFile((Activity) context, R.raw.custom_colors);
                // Precondition: a theme name other than the two built-ins must be a string that
                // Color.parseColor accepts; otherwise it throws.
                this.primaryColor = Color.parseColor(this.themeName);
                break;
        }

        if (themeScheme != null) {

            this.theme = JsonUtils.mergeJson(this.theme, themeScheme);
        }

        // Styles
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            // Top bar color
            Window window = ((Activity)context).getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.primaryColor);
        }

        // When the root view is null, only the status bar is colored.
        View view = context.getRootView();
        if (view != null) {

            view.setBackgroundColor(this.primaryColor);
            view.setDrawingCacheBackgroundColor(this.primaryColor);
        }
    }


    private boolean getBoolean(String resource) {

        // True only when the value resolves to the text "true", as a JSON boolean true does.
        return this.resolveColor(resource).equals("true");
    }


    private int getColor(String resource) {

        // resolveColor returns the value without '#', so '#' is added back here. A path that
        // resolves to "" leaves just "#", which Color.parseColor rejects.
        return Color.parseColor("#" + this.resolveColor(resource));
    }


    /**
     * Drops the alpha of eight-digit values. Example: "80FF0000" gives "#FF0000".
     */
    private String getHexColor(String resource) {

        String color = this.resolveColor(resource);
        int beginIndex = 0;
        if (color.length() == 8) {
            beginIndex = 2;
        }
        return "#" + color.substring(beginIndex, beginIndex + 6);
    }


    /**
     * Every token except the last names a nested object; the last names the value. Example:
     * "contents.contactForm.labelFontColor" reads theme.contents.contactForm.labelFontColor. A
     * missing nested object gives "". A missing final key throws, and the catch turns that into
     * "FFFFFF".
     */
    private String resolveColor(String resource) {

        JSONObject theme = this.theme;
        StringTokenizer tokenizer = new StringTokenizer(resource, ".");

        while (theme != null && tokenizer.countTokens() > 1) {

            theme = theme.optJSONObject(tokenizer.nextToken());
        }

        if (theme != null) {

            try {

                String colorName = tokenizer.nextToken();
                Object colorValue = theme.get(colorName);
                if (colorValue instanceof String) {

                    String colorStr = (String) colorValue;
                    // Moves the last two characters of an eight-character string to the front.
                    // Example: "FF000080" becomes "80FF0000", the alpha-first order that
                    // Color.parseColor reads.
                    if (colorStr.length() == 8) {

                        colorStr = colorStr.substring(6, 8) + colorStr.substring(0, 6);
                    }
                    return colorStr.replace("#", "");
                } else if (colorValue instanceof Boolean) {

                    return ((Boolean) colorValue ? "true" : "false");
                } else if (colorValue instanceof JSONArray) {

                    // With 2 or 3 elements, element 1 is another dotted path, resolved through
                    // getColor, and element 2 is an optional brightness. With 4 elements, the
                    // theme name is parsed as a color and adjusted by elements 2, 1 and 0, and
                    // element 3 is the brightness. Element 0 is not read in the shorter forms. Any
                    // other length stays white at brightness 1.0.
                    int color = Color.WHITE;
                    float brightness = 1.0f;
                    JSONArray array = (JSONArray) colorValue;
                    switch (array.length()) {

                        // A two-element array has no brightness and keeps 1.0.
                        case 2:
                        case 3:

                            color = ColorUtils.normalizeColor(this.getColor(array.getString(1)));
                            brightness = (float) array.optDouble(2, brightness);
                            break;

                        case 4:

                            color = ColorUtils.adjustColor(
                                    Color.parseColor(this.themeName),
                                    (float) array.getDouble(2),
                                    (float) array.getDouble(1),
                                    (float) array.getDouble(0)
                            );
                            brightness = (float) array.getDouble(3);
                            break;
                    }
                    color = ColorUtils.withAlpha(color, brightness);

                    String hex = ColorUtils.toHex(color);
                    // The computed hex replaces the array in the theme, so later lookups of this
                    // key take the string branch.
                    theme.put(colorName, hex);
                    return hex;
                } else {

                    // Unknown type: return transparent color to put it out of sight

                    return "00FFFFFF";
                }
            } catch (Exception e) {

                return "FFFFFF";
            }
        }
        return "";
    }


    private void loadThemeFile(Context context, int resource) {

        InputStream is = context.getResources().openRawResource(resource);
        // The "\A" delimiter makes the whole resource one token. An empty resource leaves the
        // theme unchanged; unparseable JSON sets it to null.
        Scanner s = new Scanner(is, "utf-8").useDelimiter("\\A");
        if (s.hasNext()) {

            String theme = s.next();
            try {
                this.theme = new JSONObject(theme);
            } catch (JSONException e) {
                this.theme = null;
            }
        }
        s.close();
    }


    public void styleCheckBox(CheckBox checkBox) {

        int color = this.getColor("contents.contactForm.labelFontColor");
        checkBox.setTextColor(color);

        // API 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The same color is used for the checked and unchecked states. The tint is applied
            // only on API 21 and above.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][] {
                            new int[] { android.R.attr.state_checked },
                            new int[] { -android.R.attr.state_checked }
                    },
                    new int[] { color, color }
            );
            checkBox.setButtonTintList(colorStateList);
        }
    }


    public void styleLabel(TextView label) {

        label.setTextColor(this.getColor("contents.contactForm.labelFontColor"));
        // Index 0 is the start (left) compound drawable, so the label must have one set.
        Drawable drawable = label.getCompoundDrawables()[0];
        drawable.setColorFilter(this.getColor("contents.contactForm.labelFontColor"), PorterDuff.Mode.SRC_ATOP);
    }


    public void styleEditText(EditText editText) {

        Drawable drawable = editText.getBackground();
        drawable.setColorFilter(this.getColor("contents.contactForm.textBoxBorderColor"), PorterDuff.Mode.SRC_ATOP);
        editText.setBackground(drawable);
    }


    public void styleLabelText(TextView label) {

        label.setTextColor(this.getColor("contents.contactForm.labelFontColor"));
    }


    public void styleSeparator(View separator) {

        separator.setBackgroundColor(this.getColor("contents.contactForm.separatorLineColor"));
    }


    public void styleSpinner(Spinner spinner) {

        Drawable drawable = spinner.getBackground();
        drawable.setColorFilter(this.getColor("contents.contactForm.textBoxBorderColor"), PorterDuff.Mode.SRC_ATOP);
        spinner.setBackground(drawable);
    }


    public void styleSubmitButton(Button button) {

        button.setTextColor(this.getColor("contents.contactForm.submitButtonFontColor"));
    }


    public void styleContactHeader(ContactFragment.ContactViewHolder holder) {

        holder.titleView.setTextColor(this.getColor("contents.contact.headTextFontColor"));
        holder.valueView.setTextColor(this.getColor("contents.contact.textFontColor"));
    }


    public void styleTitles(TextView mainTitle, TextView subtitle) {

        mainTitle.setTextColor(this.getColor("contents.contact.titleFontColor"));
        subtitle.setTextColor(this.getColor("contents.contact.subtitleFontColor"));
    }


    public void styleDetailCell(ItemHolder holder) {

        View container = holder.root.findViewById(R.id.cellContainer);
        if (holder.header) {

            // Section header
            holder.root.setBackgroundColor(this.getColor("contents.detailList.header.backgroundColor"));
            holder.titleView.setTextColor(this.getColor("contents.detailList.header.titleFontColor"));
            holder.titleView.setShadowLayer(1.0f, 0.0f, 0.0f, this.getColor("contents.detailList.header.titleFontShadowColor"));
            // setPadding takes pixels; headers get less vertical padding than cells.
            container.setPadding(10, 2, 10, 2);
        } else {

            holder.titleView.setTextColor(this.getColor("contents.detailList.cell.titleFontColor"));
            holder.titleView.setShadowLayer(0.5f, 0.0f, 0.0f, this.getColor("contents.detailList.cell.titleFontShadowColor"));
            int typeface = Typeface.NORMAL;
            if (this.getBoolean("contents.detailList.cell.titleFontBold")) {

                typeface = Typeface.BOLD;
            }
            holder.titleView.setTypeface(holder.titleView.getTypeface(), typeface);

            holder.subtitleView.setTextColor(this.getColor("contents.detailList.cell.subtitleFontColor"));
            holder.subtitleView.setShadowLayer(0.5f, 0.0f, 0.0f, this.getColor("contents.detailList.cell.subtitleFontShadowColor"));

            holder.rightView.setTextColor(this.getColor("contents.detailList.cell.badgeFontColor"));
            holder.rightView.setShadowLayer(0.5f, 0.0f, 0.0f, this.getColor("contents.detailList.cell.badgeBorderColor"));

            // The badge background is tinted with the subtitle font color, and its shadow uses the
            // badge border color.
            Drawable drawable = holder.rightView.getBackground();
            drawable.setColorFilter(this.getColor("contents.detailList.cell.subtitleFontColor"), PorterDuff.Mode.SRC_ATOP);
            holder.rightView.setBackground(drawable);

            holder.divider.setBackgroundColor(this.getColor("contents.detailList.cell.separatorColor"));
            container.setPadding(10, 10, 10, 10);

            ImageView image = holder.linkIcon;
            image.getDrawable().setColorFilter(this.getColor("contents.detailList.cell.chevronTintColor"), PorterDuff.Mode.SRC_ATOP);
            holder.root.setBackgroundColor(this.getColor("contents.detailList.cell.backgroundColor"));
        }
    }


    public void styleHeader(RelativeLayout header, KenBurnsView image) {

        // Shows behind the header image, and alone when there is none
        header.setBackgroundColor(this.primaryColor);
    }


    /**
     * Takes adapter.ItemHolder, a different holder type from the one styleDetailCell uses.
     */
    public void styleFeedItem(adapter.ItemHolder holder) {

        holder.title.setTextColor(this.getColor("contents.detailList.cell.titleFontColor"));
        holder.summary.setTextColor(this.getColor("contents.detailList.cell.subtitleFontColor"));
        holder.date.setTextColor(this.getColor("contents.detailList.cell.subtitleFontColor"));
        holder.divider.setBackgroundColor(this.getColor("contents.detailList.cell.separatorColor"));
        ((ImageView) holder.icon).setColorFilter(this.getColor("contents.detailList.cell.chevronTintColor"), PorterDuff.Mode.SRC_ATOP);
    }


    /**
     * Each theme placeholder is replaced with six-digit hex without alpha. %@(average_color) gets
     * the app's logo color string as it is.
     */
    public String applyFeedTemplate(String template, App app)
    {

        return template.
                replace("%@(linksColor)", this.getHexColor("contents.feedDetail.linksColor")).
                replace("%@(titleColor)", this.getHexColor("contents.feedDetail.titleColor")).
                replace("%@(titleShadowColor)", this.getHexColor("contents.feedDetail.titleShadowColor")).
                replace("%@(dateColor)", this.getHexColor("contents.feedDetail.dateColor")).
                replace("%@(textColor)", this.getHexColor("contents.feedDetail.textColor")).
                replace("%@(average_color)", app.getLogoAverageColor());
    }


    public void styleDetailSeparator(View separator, ImageView image) {

        separator.setBackgroundColor(this.getColor("contents.detailList.cell.separatorColor"));
        image.setBackgroundColor(this.getColor("contents.detailList.cell.separatorColor"));
    }


    public void styleChevron(ImageView image) {

        image.getDrawable().setColorFilter(this.getColor("contents.detailList.cell.chevronTintColor"), PorterDuff.Mode.SRC_ATOP);
    }


    public void styleCommonText(TextView text) {

        text.setTextColor(this.getColor("basics.commonFontColor"));
    }


    public void styleLogoBackground(LinearLayout frame, App app)
    {

        String logoColorStr = app.getLogoAverageColor();
        // An empty color string leaves the frame unchanged; any other value must be parseable by
        // Color.parseColor.
        if (!logoColorStr.isEmpty()) {

            frame.setBackgroundColor(Color.parseColor(logoColorStr));
        }
    }

    public void styleBackground(View background, TextView footer, View frame)
    {

        // Background and footer text
        background.setBackgroundColor(this.getColor("basics.backgroundColor"));
        footer.setTextColor(this.getColor("basics.commonFontColor"));

        frame.setBackgroundColor(this.getColor("basics.backgroundColor"));
    }


    public void styleBackgroundView(View background)
    {

        // Background
        background.setBackgroundColor(this.getColor("basics.backgroundColor"));
    }


    public String applyFontColor(String html)
    {

        return html.replace("%@(fontColor)", this.getHexColor("basics.commonFontColor"));
    }


    @Override
    public String toString()
    {

        // Example: "#3366CC" gives "3366CC"; "LightColors" is returned unchanged.
        return this.themeName.replace("#", "");
    }


    public int getTrackColor(int trackIndex)
    {

        // Indexes below 10 pick their own key, for example 3 picks trackColor3; 10 and above all
        // use trackColor0.
        return this.getColor(trackIndex < 10 ? "contents.map.trackColor" + trackIndex : "contents.map.trackColor0");
    }
}
