/*
 * Width and height, in pixels, that an image shown in a view should fit; 0 when not known.
 */
package image;

import android.widget.ImageView;

import target.ImageViewTarget;

public class ImageSize {
    private final int width;
    private final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The size an ImageViewTarget over the view reports.
     */
    public static ImageSize from(ImageView view) {
        ImageViewTarget target = new ImageViewTarget(view);
        return new ImageSize(target.getWidth(), target.getHeight());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
