/*
 * Adapts an ImageView to the image-loading target: drawables and bitmaps go straight into the
 * view. When the base ViewTarget reports no size, size queries fall back to the view's own maximum
 * width or height.
 */
package target;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import image.ImageSize;
import logging.Logger;

import java.lang.reflect.Field;

public class ImageViewTarget extends ViewTarget
{
    public ImageViewTarget(ImageView imageView)
    {
        super(imageView);
    }

    @Override
    public ImageSize getSize() {
        // The view reference may be empty, for example once the view has been released, and the
        // base size is used instead.
        ImageView imageView = (ImageView) viewRef.get();
        if (imageView != null) {
            return ImageSize.from(imageView);
        }
        return super.getSize();
    }

    @Override
    protected void setDrawable(Drawable drawable, View view)
    {
        ((ImageView) view).setImageDrawable(drawable);
        // Animated placeholders are started so that their frames play.
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    @Override
    protected void showBitmap(Bitmap bitmap, View view)
    {
        ((ImageView) view).setImageBitmap(bitmap);
    }

    @Override
    public int getWidth() {
        // A positive base width wins; otherwise the ImageView's max width is used, e.g. 300 for a
        // 300px limit, or 0 when no limit is set.
        int width = super.getWidth();

        if (width > 0) {
            return width;
        }

        ImageView imageView = (ImageView) viewRef.get();
        if (imageView != null) {
            width = getFieldDimension(imageView, "mMaxWidth");
        }

        return width;
    }

    @Override
    public int getHeight() {
        int height = super.getHeight();

        if (height > 0) {
            return height;
        }

        ImageView imageView = (ImageView) viewRef.get();
        if (imageView != null) {
            height = getFieldDimension(imageView, "mMaxHeight");
        }

        return height;
    }

    // Reads a private ImageView dimension field by reflection; 0 when unset or unreadable
    private static int getFieldDimension(Object instance, String fieldName) {
        int dimension = 0;

        try {
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int maxDimension = (Integer) field.get(instance);

            // Integer.MAX_VALUE counts as no limit and, like zero or negative values, leaves 0.
            if (maxDimension > 0 && maxDimension < Integer.MAX_VALUE) {
                dimension = maxDimension;
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return dimension;
    }

    @Override
    public ImageView getView()
    {
        return (ImageView) super.getView();
    }
}
