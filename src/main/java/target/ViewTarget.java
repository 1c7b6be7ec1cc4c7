/*
 * Image target over a view held weakly: bitmaps and placeholders go to the subclass's showBitmap
 * and setDrawable while the view is still there; the size is the view's laid-out size, else its
 * layout-params size, else 0.
 */
package target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import image.ImageSize;

public abstract class ViewTarget implements ImageTarget
{
    protected Reference<View> viewRef;
    private boolean loaded;

    public ViewTarget(View view)
    {
        viewRef = new WeakReference<>(view);
    }

    protected abstract void setDrawable(Drawable drawable, View view);

    protected abstract void showBitmap(Bitmap bitmap, View view);

    /**
     * False when the view is gone.
     */
    @Override
    public boolean setBitmap(Bitmap bitmap) {
        View view = viewRef.get();
        if (view == null) return false;
        showBitmap(bitmap, view);
        loaded = true;
        return true;
    }

    @Override
    public boolean setPlaceholder(Drawable drawable) {
        View view = viewRef.get();
        if (view == null) return false;
        setDrawable(drawable, view);
        return true;
    }

    /**
     * True once a bitmap has been shown.
     */
    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public ImageSize getSize() {
        return new ImageSize(getWidth(), getHeight());
    }

    /**
     * 1 when both width and height are known, else 0.
     */
    @Override
    public int getSizeState() {
        return getWidth() > 0 && getHeight() > 0 ? 1 : 0;
    }

    @Override
    public int getWidth() {
        View view = viewRef.get();
        if (view == null) return 0;
        int width = view.getWidth();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (width <= 0 && params != null) width = params.width;
        return Math.max(width, 0);
    }

    @Override
    public int getHeight() {
        View view = viewRef.get();
        if (view == null) return 0;
        int height = view.getHeight();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (height <= 0 && params != null) height = params.height;
        return Math.max(height, 0);
    }

    @Override
    public View getView() {
        return viewRef.get();
    }
}
