package util;

import android.graphics.Color;

/**
 * Colour helpers shared by the theme, the categories and the content cards.
 */
public abstract class ColorUtils {

    /**
     * True when dark text reads better on the colour than light text.
     */
    public static boolean isLightColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5;
    }

    /**
     * The colour made fully opaque.
     */
    public static int normalizeColor(int color) {
        return color | 0xFF000000;
    }

    /**
     * Multiplies hue, saturation and value by the given factors; saturation and value are kept
     * within 0..1 and the alpha is left as it was.
     */
    public static int adjustColor(int color, float hue, float saturation, float value) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[0] = (hsv[0] * hue) % 360;
        hsv[1] = Math.min(1f, hsv[1] * saturation);
        hsv[2] = Math.min(1f, hsv[2] * value);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Replaces the alpha with the given fraction (0..1) of 255.
     */
    public static int withAlpha(int color, float alpha) {
        return (color & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
    }

    /**
     * "RRGGBB" without '#'. The alpha is not written, so the value reads back the same however
     * often ThemeColors parses it.
     */
    public static String toHex(int color) {
        return String.format("%06X", color & 0x00FFFFFF);
    }

    /**
     * Black on a light colour, white on a dark one.
     */
    public static int contrastColor(int color) {
        return isLightColor(color) ? Color.BLACK : Color.WHITE;
    }

    /**
     * Color.parseColor, also for a value written without the leading '#'.
     */
    public static int parseColor(String color) {
        return Color.parseColor(color.startsWith("#") ? color : "#" + color);
    }
}
