package layout;

/**
 * Four margins in pixels, as read from a card's JSON by BaseCardHolder.getMargins.
 */
public class MarginValues {

    public int left;
    public int top;
    public int right;
    public int bottom;

    public int getHorizontal() {
        return left + right;
    }
}
