/*
 * Width and height, in pixels, that an image shown in a view should fit; 0 when not known.
 */
package image;

import android.view.ViewGroup;
import android.widget.ImageView;

public class ImageSize {
    private final int width;
    private final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The view's laid-out size, else its layout-params size, else its maximum size, else 0.
     */
    public static ImageSize from(ImageView view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 && params != null) width = params.width;
        if (height <= 0 && params != null) height = params.height;
        if (width <= 0 && view.getMaxWidth() < Integer.MAX_VALUE) width = view.getMaxWidth();
        if (height <= 0 && view.getMaxHeight() < Integer.MAX_VALUE) height = view.getMaxHeight();
        return new ImageSize(Math.max(width, 0), Math.max(height, 0));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
